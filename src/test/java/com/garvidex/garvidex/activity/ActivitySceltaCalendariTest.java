/*
 * Checks that tapping a calendar in the calendar-choice list unfollows it at once, with no save
 * step. The flag is written to the followed-calendar store, the start alarms of that calendar's
 * events are cancelled immediately and a sync is scheduled. A full rebuild afterwards keeps copies
 * only from the still-followed calendar. The events are first copied by a full rebuild so the Gym
 * occurrence has an alarm to lose.
 */
package com.garvidex.garvidex.activity;

import static com.garvidex.garvidex.calendar.CalendarEvent2.START_ALARM;
import static com.garvidex.garvidex.service.PhoneCalendar.DAY;
import static com.garvidex.garvidex.service.PhoneCalendar.HOUR;
import static com.garvidex.garvidex.service.PhoneCalendar.MINUTE;
import static com.garvidex.garvidex.service.PhoneCalendar.alarm;
import static com.garvidex.garvidex.service.PhoneCalendar.copies;
import static com.garvidex.garvidex.service.PhoneCalendar.copy;
import static com.garvidex.garvidex.service.PhoneCalendar.sync;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.CheckedTextView;
import android.widget.CursorAdapter;
import android.widget.ListView;

import com.garvidex.garvidex.JobSupport;
import com.garvidex.garvidex.calendar.CalendarToFollow;
import com.garvidex.garvidex.free.R;
import com.garvidex.garvidex.service.PhoneCalendar;
import com.garvidex.garvidex.service.ServiceCalendarEventsHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/**
 * Choosing the followed calendars: each tap is stored at once and the alarms follow.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivitySceltaCalendariTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Rounded down to the minute so the recurring event's occurrences line up with the alarm
     * times.
     */
    private final long now = System.currentTimeMillis() / MINUTE * MINUTE;

    @Test
    public void unfollowingACalendarIsStoredAtOnceAndItsEventsLeaveWithTheirAlarms() throws Exception {
        PhoneCalendar.allowCalendarMode();
        PhoneCalendar.watchSyncs();
        PhoneCalendar phone = PhoneCalendar.install();
        long work = phone.calendar("Work", "anna@example.com");
        long home = phone.calendar("Home", "anna@example.com");
        phone.event(work, "Review", now + DAY, now + DAY + HOUR);
        // Weekly Gym first held 21 days ago, 2 hours after `now`; weekly occurrences fall at +7,
        // +14 and +21 days, so one lands at `now` + 2 h, still ahead, and gets a start alarm.
        long gym = phone.recurring(home, "Gym", now - 21 * DAY + 2 * HOUR, HOUR, "FREQ=WEEKLY");
        sync(ServiceCalendarEventsHandler.createRecreateAlarmsIntent(app));
        long gymRow = copy(gym).getId();
        assertNotNull(alarm(START_ALARM, gymRow));

        ActivitySceltaCalendari screen = Robolectric.buildActivity(ActivitySceltaCalendari.class).setup().get();
        ListView list = screen.findViewById(R.id.ListView_Scelta_Cal);
        // The adapter and its cursor are filled asynchronously, so the list is polled until both
        // exist before any row is read.
        JobSupport.waitFor(() -> list.getAdapter() != null && ((CursorAdapter) list.getAdapter()).getCursor() != null);
        assertEquals(2, list.getAdapter().getCount());
        // Home is row 0 although it was created after Work.
        android.view.View homeRow = list.getAdapter().getView(0, null, list);
        CheckedTextView name = homeRow.findViewById(R.id.text1);
        assertEquals("Home", name.getText().toString());
        // Both calendars start out followed.
        assertTrue(name.isChecked());

        // A single tap both unchecks the row and writes the change; nothing else is pressed before
        // the stored values are read.
        list.performItemClick(homeRow, 0, list.getAdapter().getItemId(0));

        assertFalse(name.isChecked());
        assertFalse(CalendarToFollow.findByCalendarId(app.getContentResolver(), String.valueOf(home)).visible);
        assertTrue(CalendarToFollow.findByCalendarId(app.getContentResolver(), String.valueOf(work)).visible);
        // The Gym alarm is already gone before any sync runs; the scheduled sync is checked next.
        assertNull(alarm(START_ALARM, gymRow));
        assertTrue(PhoneCalendar.syncScheduled());

        // After the rebuild, only Review from the still-followed Work calendar is copied.
        sync(ServiceCalendarEventsHandler.createRecreateAlarmsIntent(app));
        assertEquals(Collections.singletonList("Review"), copies());
    }
}
