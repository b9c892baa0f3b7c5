/*
 * Runs GraphClient's calendar requests against a local Graph server loaded from a JSON mailbox.
 * setUp starts the server, points GraphClient at it through a system property and signs in
 * interactively through AuthManager to get an access token. tearDown clears the property and stops
 * the server, so each test starts with its own server. Tests cover an event update read back,
 * paging over a calendar longer than one page, and an update of a deleted event.
 */
package com.garvidex.garvidex.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.microsoft.graph.localserver.LocalGraphServer;
import com.microsoft.graph.models.extensions.Event;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The Graph requests of GraphClient, with a token from AuthManager, against the local Graph
 * server serving src/test/resources/graph/mailbox.json.
 */
@RunWith(RobolectricTestRunner.class)
public class GraphClientTest {

    private LocalGraphServer server;
    private String token;

    @Before
    public void setUp() throws Exception {
        server = LocalGraphServer.start(getClass().getResourceAsStream("/graph/mailbox.json"));
        // GraphClient reads its service root from this property, so its requests go to the local
        // server.
        System.setProperty(GraphClient.SERVICE_ROOT_PROPERTY, server.getRootUrl());

        AuthManager authManager = AuthManager.getInstance(RuntimeEnvironment.getApplication());
        // A plain Activity hosts the interactive sign-in; the Recorder's result is not inspected.
        authManager.acquireTokenInteractive(Robolectric.buildActivity(Activity.class).setup().get(),
                new AuthManagerTest.Recorder());
        // Lets the sign-in callback run on the main looper before the token is read.
        shadowOf(Looper.getMainLooper()).idle();
        token = authManager.acquireToken().getAccessToken();
    }

    @After
    public void tearDown() {
        System.clearProperty(GraphClient.SERVICE_ROOT_PROPERTY);
        server.stop();
    }

    @Test
    public void updateEventMovesItsStart() {
        // 2030-01-15 08:30 in Rome
        assertTrue(GraphClient.getInstance().updateEvent(token, "evt-standup", 1894692600000L, "Europe/Rome"));

        Event event = GraphClient.getInstance().getEvent(token, "evt-standup");
        // The start comes back in the given time zone, formatted with milliseconds, and the
        // subject is untouched.
        assertEquals("2030-01-15T08:30:00.000", event.start.dateTime);
        assertEquals("Europe/Rome", event.start.timeZone);
        assertEquals("Team stand-up", event.subject);
        // The change key differs from the one in the mailbox, so the server recorded the update as
        // a change.
        assertNotEquals("ck-standup-1", event.changeKey);
    }

    @Test
    public void aCalendarOfMoreThanAPageIsReadWhole() throws Exception {
        JsonObject mailbox = JsonParser.parseReader(new InputStreamReader(
                getClass().getResourceAsStream("/graph/mailbox.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        // Adds ten copies of the first calendar's first event, named evt-0 to evt-9, so that
        // calendar holds 12 events.
        JsonArray events = mailbox.getAsJsonArray("calendars").get(0).getAsJsonObject().getAsJsonArray("events");
        for (int i = 0; i < 10; i++) {
            JsonObject copy = events.get(0).getAsJsonObject().deepCopy();
            copy.addProperty("id", "evt-" + i);
            events.add(copy);
        }
        server.stop();
        // The server restarts with the edited JSON, and the property is set again for the new root
        // URL.
        server = LocalGraphServer.start(new ByteArrayInputStream(mailbox.toString().getBytes(StandardCharsets.UTF_8)));
        System.setProperty(GraphClient.SERVICE_ROOT_PROPERTY, server.getRootUrl());

        // All 12 events arrive in the current page, so the whole calendar is read at once; the
        // mailbox still has 2 calendars.
        assertEquals(12, GraphClient.getInstance().getCalendarEvents(token, "cal-work").getCurrentPage().size());
        assertEquals(2, GraphClient.getInstance().getCalendars(token).getCurrentPage().size());
    }

    @Test
    public void updateOfADeletedEventFails() {
        // An update of "evt-deleted" returns false instead of throwing.
        assertFalse(GraphClient.getInstance().updateEvent(token, "evt-deleted", 1894692600000L, "UTC"));
    }
}
