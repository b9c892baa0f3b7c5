/*
 * Drives the sync that copies phone calendar events into the app and opens a popup for each new
 * event, then taps "Disable" in that popup. The full rebuild copies events silently, while a plain
 * sync started for an added event opens exactly one popup. Disabling marks the phone event free,
 * finishes the popup, schedules a sync and removes the event's start alarm. A later sync still
 * leaves it out while copying the newly added event.
 */
package com.garvidex.garvidex.activity;

import static com.garvidex.garvidex.calendar.CalendarEvent2.START_ALARM;
import static com.garvidex.garvidex.service.PhoneCalendar.DAY;
import static com.garvidex.garvidex.service.PhoneCalendar.HOUR;
import static com.garvidex.garvidex.service.PhoneCalendar.MINUTE;
import static com.garvidex.garvidex.service.PhoneCalendar.alarm;
import static com.garvidex.garvidex.service.PhoneCalendar.copies;
import static com.garvidex.garvidex.service.PhoneCalendar.copy;
import static com.garvidex.garvidex.service.PhoneCalendar.plainSync;
import static com.garvidex.garvidex.service.PhoneCalendar.sync;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CalendarContract.Events;
import android.view.View;
import android.widget.TextView;

import com.garvidex.garvidex.free.R;
import com.garvidex.garvidex.service.PhoneCalendar;
import com.garvidex.garvidex.service.ServiceCalendarEventsHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * The new-event popup, opened by the sync for a new phone event: "Disable" takes the event out
 * of the calendar sync.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityNewCalendarEventTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Truncated to a whole minute so event times fall on minute boundaries; e.g. 12:34:56.789
     * becomes 12:34:00.000.
     */
    private final long now = System.currentTimeMillis() / MINUTE * MINUTE;

    @Test
    public void disableTakesTheEventOutOfTheSyncEvenWhenAnotherArrivesMeanwhile() throws Exception {
        // Calendar mode is allowed and syncs are watched before the first sync runs, so
        // `syncScheduled` can report the sync that "Disable" requests later.
        PhoneCalendar.allowCalendarMode();
        PhoneCalendar.watchSyncs();
        PhoneCalendar phone = PhoneCalendar.install();
        long work = phone.calendar("Work", "anna@example.com");
        // calendar mode switched on: the full rebuild copies the events there and opens no popup
        phone.event(work, "Lunch", now + 2 * HOUR, now + 3 * HOUR);
        // The recreate-alarms intent is the full rebuild; the null check proves it started no
        // activity at all.
        sync(ServiceCalendarEventsHandler.createRecreateAlarmsIntent(app));
        assertNull(shadowOf(app).getNextStartedActivity());

        // an event added later: the sync opens its popup
        long review = phone.event(work, "Review", now + DAY, now + DAY + HOUR);
        sync(plainSync());
        // The app-side row id of the copy is kept now, because after disabling the copy is gone
        // and only this id can look up its alarm.
        long reviewRow = copy(review).getId();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityNewCalendarEvent.class.getName(), started.getComponent().getClassName());
        // Exactly one popup: a second `getNextStartedActivity` finds nothing, so Lunch did not get
        // one on this sync.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Built from the started intent so the popup receives the event extras the sync put in it.
        ActivityNewCalendarEvent popup = Robolectric.buildActivity(ActivityNewCalendarEvent.class, started).setup().get();
        assertEquals("Review", ((TextView) popup.findViewById(R.id.evento)).getText().toString());
        // The ad view shows because this is the free build.
        assertEquals(View.VISIBLE, popup.findViewById(R.id.adView).getVisibility());

        popup.findViewById(R.id.actDisEven_BtDisabilita).performClick();
        assertTrue(popup.isFinishing());
        // Looks up the phone's own event row by its id; disabling has set its availability to
        // free.
        try (Cursor c = app.getContentResolver().query(Events.CONTENT_URI, new String[]{Events.AVAILABILITY},
                Events._ID + "=?", new String[]{String.valueOf(review)}, null)) {
            c.moveToFirst();
            assertEquals(Events.AVAILABILITY_FREE, c.getInt(0));
        }
        assertTrue(PhoneCalendar.syncScheduled());

        // Dinner arrives after the disable and before the next sync; that sync must copy Dinner
        // and still leave Review out.
        phone.event(work, "Dinner", now + 5 * HOUR, now + 6 * HOUR);
        sync(plainSync());

        // Lunch from the rebuild and Dinner from this sync remain, and Review is absent.
        assertEquals(Arrays.asList("Dinner", "Lunch"), copies());
        assertNull(alarm(START_ALARM, reviewRow));
    }
}
