/*
 * Runs the calendar sync against PhoneCalendar, an in-memory calendar provider installed before
 * each test with a Work and a Home calendar. Each test fills the phone's calendar, runs one or
 * more syncs through PhoneCalendar.sync, and then checks four things: which events were copied
 * into the app, how their starts and rules were carried over, which START and STOP alarms exist,
 * and what firing those alarms does to the ringer and notifications. Times are offsets from a now
 * cut down to the whole minute.
 */
package com.garvidex.garvidex.service;

import static com.garvidex.garvidex.calendar.CalendarEvent2.START_ALARM;
import static com.garvidex.garvidex.calendar.CalendarEvent2.STOP_ALARM;
import static com.garvidex.garvidex.service.PhoneCalendar.DAY;
import static com.garvidex.garvidex.service.PhoneCalendar.HOUR;
import static com.garvidex.garvidex.service.PhoneCalendar.MINUTE;
import static com.garvidex.garvidex.service.PhoneCalendar.alarm;
import static com.garvidex.garvidex.service.PhoneCalendar.copies;
import static com.garvidex.garvidex.service.PhoneCalendar.copy;
import static com.garvidex.garvidex.service.PhoneCalendar.plainSync;
import static com.garvidex.garvidex.service.PhoneCalendar.sync;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.CalendarContract.Events;

import com.garvidex.garvidex.graph.AuthManager;
import com.garvidex.garvidex.graph.AuthManagerTest;
import com.garvidex.garvidex.graph.GraphClient;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.microsoft.graph.localserver.LocalGraphServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.Collections;
import java.util.TimeZone;

/**
 * The calendar sync of the phone's calendars (two calendars, one weekly event, one all-day
 * event), the alarms it sets and what they do when they go off.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceCalendarEventsHandlerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Cutting to the whole minute turns, say, 12:34:56.789 into 12:34:00.000. Expected values such
     * as now + 2 * HOUR then fall on whole minutes too, and are compared exactly.
     */
    private final long now = System.currentTimeMillis() / MINUTE * MINUTE;
    private PhoneCalendar phone;
    private long work;
    private long home;

    @Before
    public void setUp() {
        // This grants the calendar permissions and notification-listener access, and turns
        // calendar mode on, before any event exists.
        PhoneCalendar.allowCalendarMode();
        // The provider is registered under CalendarContract.AUTHORITY, so the app's
        // CalendarContract queries reach the in-memory tables.
        phone = PhoneCalendar.install();
        work = phone.calendar("Work", "anna@example.com");
        home = phone.calendar("Home", "anna@example.com");
    }

    @Test
    public void busyEventsStillToComeAreCopiedAndTheirAlarmsSilenceThePhone() {
        // Meeting began 10 minutes ago and ends in 50. It is running at sync time and is still
        // copied.
        long meeting = phone.event(work, "Meeting", now - 10 * MINUTE, now + 50 * MINUTE);
        phone.event(work, "Review", now + DAY, now + DAY + HOUR);
        long lunch = phone.event(work, "Lunch", now + 2 * HOUR, now + 3 * HOUR);
        // Lunch is marked free and does not appear among the copies below.
        phone.set(lunch, Events.AVAILABILITY, Events.AVAILABILITY_FREE);
        // Old ended a day ago and is not copied.
        phone.event(work, "Old", now - DAY, now - DAY + HOUR);
        // Gym first ran exactly three weeks ago plus two hours and repeats weekly. Its next
        // occurrence is therefore now + 2 hours.
        long gym = phone.recurring(home, "Gym", now - 21 * DAY + 2 * HOUR, HOUR, "FREQ=WEEKLY");
        // now / DAY * DAY is today's UTC midnight, and adding 2 * DAY gives the midnight two days
        // ahead.
        long holiday = phone.allDay(home, "Holiday", now / DAY * DAY + 2 * DAY);

        sync(ServiceCalendarEventsHandler.createRecreateAlarmsIntent(app));

        // The titles are sorted. Lunch (free) and Old (over) are missing.
        assertEquals(Arrays.asList("Gym", "Holiday", "Meeting", "Review"), copies());
        // The copy's start moves from the first occurrence three weeks back to the next one, which
        // is now + 2 * HOUR.
        assertEquals("the next weekly occurrence", now + 2 * HOUR, copy(gym).dtStart);
        assertNotNull(alarm(START_ALARM, copy(gym).getId()));
        assertNotNull(alarm(START_ALARM, copy(holiday).getId()));

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        long row = copy(meeting).getId();
        // The START alarm's saved intent is handed straight to BroadcastAlarmsHandler. After that
        // the ringer is silent, the copy is running, and a notification titled Meeting is shown.
        PhoneCalendar.fire(alarm(START_ALARM, row));
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertTrue(copy(meeting).isRunning());
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertTrue(shadowOf(shown).getContentTitle().toString().startsWith("Meeting"));

        // The STOP alarm of the same row restores the normal ringer and removes the notification.
        PhoneCalendar.fire(alarm(STOP_ALARM, row));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void changedAndDeletedPhoneEventsFollowTheNextSync() {
        long review = phone.event(work, "Review", now + DAY, now + DAY + HOUR);
        long holiday = phone.allDay(home, "Holiday", now / DAY * DAY + 2 * DAY);
        sync(plainSync());
        // The row id is kept now because the holiday's copy is gone after the next sync, while its
        // alarm still has to be looked up.
        long holidayRow = copy(holiday).getId();

        phone.set(review, Events.TITLE, "Budget review");
        phone.remove(holiday);
        sync(plainSync());

        assertEquals(Collections.singletonList("Budget review"), copies());
        // Removing the phone event removes its copy's START alarm as well.
        assertNull(alarm(START_ALARM, holidayRow));
    }

    @Test
    public void aLaterSyncLeavesAnUnchangedRecurringEventAndItsAlarmsAlone() {
        long gym = phone.recurring(home, "Gym", now - 21 * DAY + 2 * HOUR, HOUR, "FREQ=WEEKLY");
        sync(plainSync());
        // The PendingIntent is kept from the first sync so the second sync can be checked against
        // it.
        PendingIntent start = alarm(START_ALARM, copy(gym).getId());

        sync(plainSync());

        // The event has not changed, so the second sync leaves the same PendingIntent in place and
        // does not cancel it.
        assertFalse("not taken for a changed event", shadowOf(start).isCanceled());
    }

    @Test
    public void localUntilMovesToTheNextMidnightAndTheRuleKeepsItsOtherParts() {
        TimeZone zone = TimeZone.getDefault();
        // A UNTIL without Z is read in the default zone, so New York is set here. The finally
        // block puts the zone back for the other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            long choir = phone.recurring(home, "Choir", now - 3 * DAY + HOUR, HOUR,
                    "FREQ=DAILY;UNTIL=20991231T100000;INTERVAL=2");
            sync(plainSync());

            // the next local midnight, written in UTC
            assertEquals("FREQ=DAILY;UNTIL=21000101T050000Z;INTERVAL=2", copy(choir).recurrenceRule);
            // The event started three days ago plus an hour and repeats every two days. Its
            // occurrences fall at -3d+1h, -1d+1h and +1d+1h, so the next one starts at now + DAY +
            // HOUR.
            assertEquals("every other day", now + DAY + HOUR, copy(choir).dtStart);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void keywordAndAllDayRulesPickThePhoneEvents() {
        // premium rules, set as the premium build would store them; an empty include keyword
        // leaves the busy events
        AppPreferences.setIncludeEnabled(true, app);
        AppPreferences.setIncludeKey(" ", app);
        AppPreferences.setExcludeEnabled(true, app);
        // Meeting is left out by this keyword even though the case differs.
        AppPreferences.setExcludeKey("MEET", app);
        // Holiday is dropped because all-day events are excluded, and Lunch because it is free.
        // Only Review remains.
        AppPreferences.setAllDayExcluded(true, app);
        phone.event(work, "Meeting", now + HOUR, now + 2 * HOUR);
        phone.event(work, "Review", now + DAY, now + DAY + HOUR);
        long lunch = phone.event(work, "Lunch", now + 2 * HOUR, now + 3 * HOUR);
        phone.set(lunch, Events.AVAILABILITY, Events.AVAILABILITY_FREE);
        phone.allDay(home, "Holiday", now / DAY * DAY + 2 * DAY);

        sync(plainSync());

        assertEquals(Collections.singletonList("Review"), copies());
    }

    @Test
    public void office365EventsFollowTheKeywordRulesOfThePhoneEvents() throws Exception {
        AppPreferences.setIncludeEnabled(true, app);
        AppPreferences.setIncludeKey("", app);
        AppPreferences.setExcludeEnabled(true, app);
        AppPreferences.setExcludeKey("REVIEW", app);
        // The local server answers with the mailbox read from the test resource, and the system
        // property points GraphClient at it.
        LocalGraphServer server = LocalGraphServer.start(getClass().getResourceAsStream("/graph/mailbox.json"));
        System.setProperty(GraphClient.SERVICE_ROOT_PROPERTY, server.getRootUrl());
        AuthManager.getInstance(app).acquireTokenInteractive(Robolectric.buildActivity(Activity.class).setup().get(),
                new AuthManagerTest.Recorder());
        // This runs the tasks the sign-in posted to the main thread before the sync starts.
        shadowOf(Looper.getMainLooper()).idle();
        // The finally block signs out, clears the property and stops the server, even when the
        // sync throws.
        try {
            sync(plainSync());
        } finally {
            AuthManager.getInstance(app).signOut();
            System.clearProperty(GraphClient.SERVICE_ROOT_PROPERTY);
            server.stop();
        }

        // as on the phone: no keyword leaves the busy events, and case does not matter
        assertEquals(Collections.singletonList("Team stand-up"), copies());
    }

    @Test
    public void aFreeEventAdmittedByAnIncludeKeywordKeepsItsCopyAcrossSyncs() {
        AppPreferences.setIncludeEnabled(true, app);
        // The keyword is lowercase and the title is "Standup". Standup is free but admitted by the
        // keyword, while the busy Meeting, without the keyword, is not copied.
        AppPreferences.setIncludeKey("standup", app);
        long standup = phone.event(work, "Standup", now + HOUR, now + 2 * HOUR);
        phone.set(standup, Events.AVAILABILITY, Events.AVAILABILITY_FREE);
        phone.event(work, "Meeting", now + HOUR, now + 2 * HOUR);
        sync(plainSync());
        assertEquals(Collections.singletonList("Standup"), copies());
        long row = copy(standup).getId();

        sync(plainSync());

        // The row id is the same after the second sync, so the copy was kept rather than deleted
        // and inserted again.
        assertEquals(row, copy(standup).getId());
    }

    @Test
    public void aPlainSyncAfterAScreenOnUpdateLeavesTheEventsServiceAlone() {
        phone.event(work, "Review", now + DAY, now + DAY + HOUR);
        ServiceController<ServiceCalendarEventsHandler> service =
                Robolectric.buildService(ServiceCalendarEventsHandler.class).create();
        // The update-alarms intent starts the events service. getNextStartedService consumes that
        // start, so the later check sees only services started after it.
        service.get().onHandleWork(ServiceCalendarEventsHandler.createUpdateAlarmsIntent(app));
        assertNotNull(shadowOf(app).getNextStartedService());

        service.get().onHandleWork(plainSync());

        // The plain sync that follows starts no service.
        assertNull(shadowOf(app).getNextStartedService());
        service.destroy();
    }
}
