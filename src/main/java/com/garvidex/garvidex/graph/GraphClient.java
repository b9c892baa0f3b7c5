package com.garvidex.garvidex.graph;

import com.microsoft.graph.concurrency.ICallback;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.models.extensions.DateTimeTimeZone;
import com.microsoft.graph.models.extensions.Event;
import com.microsoft.graph.models.extensions.IGraphServiceClient;
import com.microsoft.graph.models.extensions.User;
import com.microsoft.graph.requests.extensions.CalendarCollectionPage;
import com.microsoft.graph.requests.extensions.CalendarCollectionResponse;
import com.microsoft.graph.requests.extensions.EventCollectionPage;
import com.microsoft.graph.requests.extensions.EventCollectionResponse;
import com.microsoft.graph.requests.extensions.GraphServiceClient;
import com.microsoft.graph.requests.extensions.ICalendarCollectionPage;
import com.microsoft.graph.requests.extensions.IEventCollectionPage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Microsoft Graph requests of the Office 365 account, each made with the access token that
 * {@link AuthManager} handed out.
 */
public class GraphClient {

    /**
     * System property holding the Graph service root; runs and tests set it to a local server.
     */
    public static final String SERVICE_ROOT_PROPERTY = "garvidex.graph.serviceRoot";
    private static final String DEFAULT_SERVICE_ROOT = "https://graph.microsoft.com/v1.0";

    private static GraphClient instance;

    private IGraphServiceClient client;
    private String clientToken;

    private GraphClient() {
    }

    public static synchronized GraphClient getInstance() {
        if (instance == null) instance = new GraphClient();
        return instance;
    }

    /**
     * The Graph client that signs every request with the given token; a new token gets a new
     * client.
     */
    private synchronized IGraphServiceClient getClient(String accessToken) {
        if (client == null || !accessToken.equals(clientToken)) {
            client = GraphServiceClient.builder()
                    .authenticationProvider(request -> request.addHeader("Authorization", "Bearer " + accessToken))
                    .buildClient();
            clientToken = accessToken;
        }
        client.setServiceRoot(System.getProperty(SERVICE_ROOT_PROPERTY, DEFAULT_SERVICE_ROOT));
        return client;
    }

    /**
     * Reads the signed-in user (GET /me); the callback runs on a background thread.
     */
    public void fetchUser(String accessToken, ICallback<User> callback) {
        getClient(accessToken).me().buildRequest().get(callback);
    }

    /**
     * Every calendar: Graph answers in pages, and the further ones are joined to the first.
     */
    public ICalendarCollectionPage getCalendars(String accessToken) throws ClientException {
        ICalendarCollectionPage page = getClient(accessToken).me().calendars().buildRequest().get();
        CalendarCollectionResponse all = new CalendarCollectionResponse();
        all.value = new ArrayList<>(page.getCurrentPage());
        while (page.getNextPage() != null) {
            page = page.getNextPage().buildRequest().get();
            all.value.addAll(page.getCurrentPage());
        }
        return new CalendarCollectionPage(all, null);
    }

    /**
     * Every event of the calendar, its pages joined as in getCalendars.
     */
    public IEventCollectionPage getCalendarEvents(String accessToken, String calendarId) throws ClientException {
        IEventCollectionPage page = getClient(accessToken).me().calendars(calendarId).events().buildRequest().get();
        EventCollectionResponse all = new EventCollectionResponse();
        all.value = new ArrayList<>(page.getCurrentPage());
        while (page.getNextPage() != null) {
            page = page.getNextPage().buildRequest().get();
            all.value.addAll(page.getCurrentPage());
        }
        return new EventCollectionPage(all, null);
    }

    /**
     * Throws a GraphServiceException with the code ErrorItemNotFound when the event is gone.
     */
    public Event getEvent(String accessToken, String eventId) throws ClientException {
        return getClient(accessToken).me().events(eventId).buildRequest().get();
    }

    /**
     * Moves the start of the event to dtStart, written as a local time of timeZone.
     *
     * @return false when the server refuses the change or can't be reached
     */
    public boolean updateEvent(String accessToken, String eventId, long dtStart, String timeZone) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(timeZone));
        Event changes = new Event();
        changes.start = new DateTimeTimeZone();
        changes.start.dateTime = format.format(new Date(dtStart));
        changes.start.timeZone = timeZone;
        try {
            getClient(accessToken).me().events(eventId).buildRequest().patch(changes);
            return true;
        } catch (ClientException e) {
            return false;
        }
    }
}
