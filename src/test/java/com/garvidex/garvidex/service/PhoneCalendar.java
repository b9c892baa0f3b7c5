package com.garvidex.garvidex.service;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.JobIntentService;

import com.garvidex.garvidex.JobSupport;
import com.garvidex.garvidex.broadCast.BroadcastAlarmsHandler;
import com.garvidex.garvidex.calendar.CalendarEvent2;
import com.garvidex.garvidex.preferences.AppPreferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Test stand-in for the phone's calendar provider ("com.android.calendar"): Calendars, Events and
 * Instances rows in memory, answering CalendarContract URIs (instances/when/begin/end too). It
 * also runs the app's calendar sync work and its alarms as Android would.
 */
public class PhoneCalendar extends ContentProvider {

    public static final long MINUTE = 60 * 1000L;
    public static final long HOUR = 60 * MINUTE;
    public static final long DAY = 24 * HOUR;

    private SQLiteDatabase db;

    public static PhoneCalendar install() {
        return Robolectric.setupContentProvider(PhoneCalendar.class, CalendarContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, name TEXT, account_name TEXT)");
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, dtstart INTEGER,"
                + " dtend INTEGER, allDay INTEGER DEFAULT 0, lastDate INTEGER, deleted INTEGER DEFAULT 0, rrule TEXT,"
                + " rdate TEXT, exrule TEXT, exdate TEXT, duration TEXT, availability INTEGER DEFAULT 0,"
                + " eventStatus INTEGER, eventLocation TEXT, eventTimezone TEXT DEFAULT 'UTC', selfAttendeeStatus INTEGER)");
        db.execSQL("CREATE TABLE instances (event_id INTEGER, begin INTEGER, end INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        List<String> path = uri.getPathSegments();
        if (path.get(0).equals("instances")) {
            // instances/when/<begin>/<end>: the instances overlapping that span
            List<String> all = new ArrayList<>(Arrays.asList(path.get(3), path.get(2)));
            if (args != null) all.addAll(Arrays.asList(args));
            selection = "begin < ? AND end > ?" + (selection == null ? "" : " AND (" + selection + ")");
            args = all.toArray(new String[0]);
        }
        return db.query(path.get(0), projection, selection, args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(0), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(uri.getPathSegments().get(0), values, selection, args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete(uri.getPathSegments().get(0), selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    public long calendar(String name, String account) {
        ContentValues v = new ContentValues();
        v.put(CalendarContract.Calendars.NAME, name);
        v.put(CalendarContract.Calendars.ACCOUNT_NAME, account);
        return ContentUris.parseId(insert(CalendarContract.Calendars.CONTENT_URI, v));
    }

    /**
     * A busy one-off event with its instance, as the phone's calendar stores it.
     */
    public long event(long calendarId, String title, long start, long end) {
        long id = add(calendarId, title, start, Events.DTEND, end, null);
        instance(id, start, end);
        return id;
    }

    /**
     * A busy recurring event: no DTEND nor LAST_DATE for an endless rule, a DURATION instead.
     */
    public long recurring(long calendarId, String title, long start, long length, String rrule) {
        return add(calendarId, title, start, Events.DURATION, "P" + length / 1000 + "S", rrule);
    }

    /**
     * A busy all-day event; days are UTC midnights, as the provider keeps them.
     */
    public long allDay(long calendarId, String title, long utcDay) {
        long id = event(calendarId, title, utcDay, utcDay + DAY);
        set(id, Events.ALL_DAY, 1);
        return id;
    }

    private long add(long calendarId, String title, long start, String endColumn, Object end, String rrule) {
        ContentValues v = new ContentValues();
        v.put(Events.CALENDAR_ID, calendarId);
        v.put(Events.TITLE, title);
        v.put(Events.DTSTART, start);
        v.put(endColumn, end.toString());
        if (rrule == null) v.put(Events.LAST_DATE, (Long) end);
        v.put(Events.RRULE, rrule);
        return ContentUris.parseId(insert(Events.CONTENT_URI, v));
    }

    public void instance(long eventId, long begin, long end) {
        ContentValues v = new ContentValues();
        v.put(CalendarContract.Instances.EVENT_ID, eventId);
        v.put(CalendarContract.Instances.BEGIN, begin);
        v.put(CalendarContract.Instances.END, end);
        db.insert("instances", null, v);
    }

    /**
     * Changes a column of an event, as the user would in the calendar app.
     */
    public void set(long eventId, String column, Object value) {
        ContentValues v = new ContentValues();
        v.put(column, value == null ? null : value.toString());
        update(Events.CONTENT_URI, v, "_id=?", new String[]{String.valueOf(eventId)});
    }

    public void remove(long eventId) {
        delete(Events.CONTENT_URI, "_id=?", new String[]{String.valueOf(eventId)});
        db.delete("instances", "event_id=?", new String[]{String.valueOf(eventId)});
    }

    /**
     * What the user grants: the calendar permissions, the notification access the ringer needs
     * (Do Not Disturb), and calendar mode on.
     */
    public static void allowCalendarMode() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationListenerAccessGranted(new ComponentName(app, ServiceNotificationListener.class), true);
        AppPreferences.setCalendarEnabled(true, app);
    }

    /**
     * The app's copy of a phone (or Graph) event, or null.
     */
    public static CalendarEvent2 copy(Object eventId) {
        return (CalendarEvent2) CalendarEvent2.findTrigger(RuntimeEnvironment.getApplication().getContentResolver(),
                String.valueOf(eventId));
    }

    /**
     * The titles of the app's copies, sorted.
     */
    public static List<String> copies() {
        List<String> titles = new ArrayList<>();
        for (CalendarEvent2 e : CalendarEvent2.queryAll(RuntimeEnvironment.getApplication(), false))
            titles.add(e.getTitle());
        Collections.sort(titles);
        return titles;
    }

    /**
     * Runs work items one after the other on one instance of the sync service, as JobIntentService
     * does with the work enqueued to it.
     */
    public static void sync(Intent... works) {
        ServiceController<ServiceCalendarEventsHandler> service =
                Robolectric.buildService(ServiceCalendarEventsHandler.class).create();
        for (Intent work : works) service.get().onHandleWork(work);
        service.destroy();
    }

    /**
     * From now on syncScheduled sees the work enqueued: JobIntentService keeps one enqueuer per
     * service for the whole process, bound to the JobScheduler of the test that enqueued first.
     */
    public static void watchSyncs() throws ReflectiveOperationException {
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
    }

    public static boolean syncScheduled() {
        JobScheduler jobs = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        return shadowOf(jobs).getPendingJob(1000) != null;
    }

    public static Intent plainSync() {
        return ServiceCalendarEventsHandler.createIntent(RuntimeEnvironment.getApplication());
    }

    /**
     * The alarm set with this category for the app's event row, or null.
     */
    public static PendingIntent alarm(String category, long rowId) {
        ShadowAlarmManager.ScheduledAlarm a = JobSupport.findAlarm(category, rowId);
        return a == null ? null : a.operation;
    }

    /**
     * The alarm goes off: its broadcast reaches the app's receiver.
     */
    public static void fire(PendingIntent alarm) {
        new BroadcastAlarmsHandler().onReceive(RuntimeEnvironment.getApplication(), shadowOf(alarm).getSavedIntent());
    }

    /**
     * The text view under root whose text starts with prefix, or null.
     */
    public static TextView findText(View root, String prefix) {
        return (TextView) JobSupport.find(root, v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix));
    }

}
