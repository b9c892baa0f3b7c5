package com.garvidex.garvidex.broadCast;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;

import com.garvidex.garvidex.JobSupport;
import com.garvidex.garvidex.calendar.CalendarEvent2;
import com.garvidex.garvidex.database.EventsContract;
import com.garvidex.garvidex.service.PhoneCalendar;

import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The stored events the system-event tests start from, and what they read back: the alarms and
 * the scheduled jobs.
 */
public final class EventRows {

    private EventRows() {
    }

    /**
     * Each test is a new process: no screen-on handled yet, and JobIntentService enqueues to
     * this test's app.
     */
    public static void freshProcess() throws Exception {
        PhoneCalendar.watchSyncs();
        Field handled = BroadcastProviderChanged.PowerKeyReceiver.class.getDeclaredField("screenOnHandled");
        handled.setAccessible(true);
        handled.set(null, false);
    }

    /**
     * An enabled profile from start to end (times of day), started and running when running is
     * set; returns its row id.
     */
    public static long profile(Context context, String name, long start, long end, boolean running) {
        SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.US);
        ContentValues values = new ContentValues();
        values.put("nomeEvento", name);
        values.put("oraInizio", time.format(new Date(start)));
        values.put("oraFine", time.format(new Date(end)));
        values.put("abilitato", 1);
        values.put("eseguito", running ? 1 : 0);
        values.put("attivo", running ? 1 : 0);
        return ContentUris.parseId(context.getContentResolver().insert(EventsContract.CONTENT_URI, values));
    }

    /**
     * A one-off event of a followed phone calendar, with its alarms' occurrence set.
     */
    public static CalendarEvent2 calendarEvent(Context context, String title, long start, long end, boolean running)
            throws Exception {
        CalendarEvent2 event = new CalendarEvent2();
        event.eventId = String.valueOf(start / 1000);
        event.calendarId = "1";
        event.setTitle(title);
        event.rawDtStart = event.dtStart = start;
        event.rawDtEnd = event.dtEnd = event.lastDate = end;
        event.free = true;
        CalendarEvent2.insert(context.getContentResolver(), event);
        if (running) {
            event.setRunning(context.getContentResolver(), true);
            event.setActive(context, true);
        }
        return event;
    }

    /**
     * When the alarm of this category for the event row goes off; -1 when none is set.
     */
    public static long alarm(String category, long rowId) {
        ShadowAlarmManager.ScheduledAlarm alarm = JobSupport.findAlarm(category, rowId);
        return alarm == null ? -1 : alarm.triggerAtTime;
    }

    public static boolean jobPending(Context context, int id) {
        for (JobInfo job : context.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            if (job.getId() == id) {
                return true;
            }
        }
        return false;
    }
}
