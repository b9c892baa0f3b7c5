package com.garvidex.garvidex.calendar;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.garvidex.garvidex.customException.Android7NotAllowedDNDException;
import com.garvidex.garvidex.customException.DtEndNotValidException;
import com.garvidex.garvidex.customException.InsertNewPlaceException;
import com.garvidex.garvidex.database.EventsContract;
import com.garvidex.garvidex.iCalendar.ICalParser;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.service.ServiceEventsHandler;
import com.garvidex.garvidex.utility.AlarmScheduler;
import com.garvidex.garvidex.utility.AppLogger;
import com.garvidex.garvidex.utility.AppUtils;
import com.garvidex.garvidex.utility.DeviceControl;
import com.garvidex.garvidex.utility.NotificationHelper;
import com.microsoft.graph.models.extensions.DateTimeTimeZone;
import com.microsoft.graph.models.extensions.Event;
import com.microsoft.graph.models.extensions.PatternedRecurrence;
import com.microsoft.graph.models.generated.DayOfWeek;
import com.microsoft.graph.models.generated.FreeBusyStatus;
import com.microsoft.graph.models.generated.RecurrencePatternType;
import com.microsoft.graph.models.generated.RecurrenceRangeType;
import com.microsoft.graph.models.generated.WeekIndex;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

/**
 * The app's copy of an event of a followed phone calendar (CalendarContract) or Office 365
 * calendar: one row of tbCalendario.<br>
 * The raw* fields, recurrenceRule, recurrenceDate, exceptionRule, exceptionDate and duration keep
 * the source's values (all-day values as UTC midnights); dtStart / dtEnd are the occurrence the
 * alarms are set for and lastDate the end of the last one, in local time (0 = none).<br>
 * getStartTime() / getId() is the row id (-1 until stored), getDbId() the row of its place in
 * tbPlaceCalEvent (-1 = none).
 */
public class CalendarEvent2 extends BaseEvent {

    private static final long serialVersionUID = 1L;

    /** Alarm categories read by BroadcastAlarmsHandler. */
    public static final String START_ALARM = "START_ALLARME_CALENDARIO";
    public static final String NEXT_ALARM = "NEXT_ALLARME_CALENDARIO";
    public static final String STOP_ALARM = "STOP_ALLARME_CALENDARIO";

    // Id of the events notification (the one ServiceEventsHandler posts in the foreground).
    private static final int NOTIFICATION_ID = 18189;
    // Dropping occurrences excluded by EXDATE / EXRULE stops after this many in a row.
    private static final int MAX_EXCLUDED = 1000;
    private static final long DAY = 24 * 60 * 60 * 1000L;

    public String eventId;
    public String calendarId;
    public String recurrenceRule;
    public String recurrenceDate;
    public String exceptionRule;
    public String exceptionDate;
    public String duration;
    public String eventTimezone;
    public String accountName;
    public String changeKey;
    public long rawDtStart;
    public long rawDtEnd;
    public long rawLastDate;
    public long dtStart;
    public long dtEnd;
    public long lastDate;
    public boolean allDay;
    public boolean deleted;
    /** True when the event makes its owner busy (availability BUSY / showAs busy). */
    public boolean free;
    /** Place geocoded from the location text; stored by insert / updateInternal. */
    public CalendarEventLocation place;

    private String location;
    // eseguito: the event is started
    private boolean running;
    // sospeso: the event waits in ServiceEventsHandler's queue
    private boolean suspended;
    // inAttesa: the occurrence its alarms are set for may run (not disabled, not over)
    private boolean pending;

    /**
     * An event not yet stored: no row, no place, enabled and pending.
     */
    public CalendarEvent2() {
        this.startTime = -1;
        this.dbId = -1;
        this.enabled = true;
        this.active = false;
        this.pending = true;
    }

    /**
     * Reads a row of tbCalendario queried with every column.
     */
    private CalendarEvent2(Cursor c) {
        this.startTime = c.getLong(c.getColumnIndexOrThrow("_id"));
        this.eventId = c.getString(c.getColumnIndexOrThrow("_idEventoCalSistema"));
        this.calendarId = c.getString(c.getColumnIndexOrThrow("_idCalendario"));
        this.title = c.getString(c.getColumnIndexOrThrow("nomeEvento"));
        this.rawDtStart = c.getLong(c.getColumnIndexOrThrow("dataInizio"));
        this.rawDtEnd = c.getLong(c.getColumnIndexOrThrow("dataFine"));
        this.rawLastDate = c.getLong(c.getColumnIndexOrThrow("utlimaData"));
        this.allDay = c.getInt(c.getColumnIndexOrThrow("tuttoIlGiorno")) == 1;
        this.recurrenceRule = c.getString(c.getColumnIndexOrThrow("rrule"));
        this.recurrenceDate = c.getString(c.getColumnIndexOrThrow("rdate"));
        this.exceptionRule = c.getString(c.getColumnIndexOrThrow("exrule"));
        this.exceptionDate = c.getString(c.getColumnIndexOrThrow("exdate"));
        this.duration = c.getString(c.getColumnIndexOrThrow("duration"));
        this.eventTimezone = c.getString(c.getColumnIndexOrThrow("fusoOrario"));
        this.location = c.getString(c.getColumnIndexOrThrow("nomeLuogo"));
        this.accountName = c.getString(c.getColumnIndexOrThrow("account_name"));
        this.changeKey = c.getString(c.getColumnIndexOrThrow("changeKey"));
        this.deleted = c.getInt(c.getColumnIndexOrThrow("eliminato")) == 1;
        this.free = c.getInt(c.getColumnIndexOrThrow("occupato")) == 1;
        this.dtStart = c.getLong(c.getColumnIndexOrThrow("dataInizioEffettiva"));
        this.dtEnd = c.getLong(c.getColumnIndexOrThrow("dataFineEffettiva"));
        this.lastDate = c.getLong(c.getColumnIndexOrThrow("ultimaDataEffettiva"));
        this.enabled = c.getInt(c.getColumnIndexOrThrow("abilitato")) == 1;
        this.running = c.getInt(c.getColumnIndexOrThrow("eseguito")) == 1;
        this.active = c.getInt(c.getColumnIndexOrThrow("attivo")) == 1;
        this.suspended = c.getInt(c.getColumnIndexOrThrow("sospeso")) == 1;
        this.pending = c.getInt(c.getColumnIndexOrThrow("inAttesa")) == 1;
        long placeId = c.getLong(c.getColumnIndexOrThrow("id_luogo"));
        this.dbId = placeId > 0 ? placeId : -1;
    }

    /**
     * Every column but _id; a missing place is stored as 0.
     */
    private ContentValues toContentValues() {
        ContentValues v = new ContentValues();
        v.put("_idEventoCalSistema", eventId);
        v.put("_idCalendario", calendarId);
        v.put("nomeEvento", title);
        v.put("dataInizio", rawDtStart);
        v.put("dataFine", rawDtEnd);
        v.put("utlimaData", rawLastDate);
        v.put("tuttoIlGiorno", allDay ? 1 : 0);
        v.put("rrule", recurrenceRule);
        v.put("rdate", recurrenceDate);
        v.put("exrule", exceptionRule);
        v.put("exdate", exceptionDate);
        v.put("duration", duration);
        v.put("fusoOrario", eventTimezone);
        v.put("nomeLuogo", location);
        v.put("account_name", accountName);
        v.put("changeKey", changeKey);
        v.put("eliminato", deleted ? 1 : 0);
        v.put("occupato", free ? 1 : 0);
        v.put("dataInizioEffettiva", dtStart);
        v.put("dataFineEffettiva", dtEnd);
        v.put("ultimaDataEffettiva", lastDate);
        v.put("id_luogo", dbId > 0 ? dbId : 0);
        putState(v);
        return v;
    }

    private void putState(ContentValues v) {
        v.put("abilitato", enabled ? 1 : 0);
        v.put("eseguito", running ? 1 : 0);
        v.put("attivo", active != null && active ? 1 : 0);
        v.put("sospeso", suspended ? 1 : 0);
        v.put("inAttesa", pending ? 1 : 0);
    }

    // Writes some columns of this event's row; nothing when it is not stored.
    private void store(ContentResolver contentResolver, ContentValues values) {
        if (getId() <= 0) return;
        contentResolver.update(EventsContract.CALENDAR_EVENTS_URI, values, "_id=?",
                new String[]{String.valueOf(getId())});
    }

    /*
     * Queries
     * *********************************************************************************************
     */

    /**
     * The events of tbCalendario matching the selection, in row order.
     */
    public static List<CalendarEvent2> query(ContentResolver contentResolver, String where, String[] args) {
        return query(contentResolver, where, args, null);
    }

    private static List<CalendarEvent2> query(ContentResolver contentResolver, String where, String[] args, String order) {
        List<CalendarEvent2> events = new LinkedList<>();
        Cursor cursor = contentResolver.query(EventsContract.CALENDAR_EVENTS_URI, null, where, args, order);
        if (cursor == null) return events;
        try {
            while (cursor.moveToNext()) {
                events.add(new CalendarEvent2(cursor));
            }
        } finally {
            cursor.close();
        }
        return events;
    }

    private static CalendarEvent2 first(List<CalendarEvent2> events) {
        return events.isEmpty() ? null : events.get(0);
    }

    private static int count(ContentResolver contentResolver, String where, String[] args) {
        Cursor cursor = contentResolver.query(EventsContract.CALENDAR_EVENTS_URI, new String[]{"_id"}, where, args, null);
        if (cursor == null) return 0;
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /**
     * The event stored with this row id, or null.
     */
    public static CalendarEvent2 findById(ContentResolver contentResolver, long id) {
        return first(query(contentResolver, "_id=?", new String[]{String.valueOf(id)}));
    }

    /**
     * The stored event copied from this provider / Graph event id, or null.
     */
    public static EventTrigger findTrigger(ContentResolver contentResolver, String eventId) {
        return first(query(contentResolver, "_idEventoCalSistema=?", new String[]{eventId}));
    }

    public static boolean exists(ContentResolver contentResolver, String eventId) {
        return count(contentResolver, "_idEventoCalSistema=?", new String[]{eventId}) > 0;
    }

    /**
     * The scheduled event whose occurrence starts first among those not yet over, or null.
     */
    public static CalendarEvent2 findFirst(ContentResolver contentResolver) {
        return first(query(contentResolver, "inAttesa=1 AND dataFineEffettiva>?",
                new String[]{String.valueOf(System.currentTimeMillis())}, "dataInizioEffettiva"));
    }

    /**
     * All stored events, or only the scheduled ones (inAttesa).
     */
    public static List<CalendarEvent2> queryAll(Context context, boolean scheduledOnly) {
        return query(context.getContentResolver(), scheduledOnly ? "inAttesa=1" : null, null);
    }

    /**
     * The events copied from the phone's calendars: their ids are CalendarContract row numbers.
     */
    public static List<CalendarEvent2> findGoogleEvents(Context context) {
        List<CalendarEvent2> events = new LinkedList<>();
        for (CalendarEvent2 e : queryAll(context, false)) {
            if (isAndroidEvent(e)) events.add(e);
        }
        return events;
    }

    /**
     * The events copied from Office 365 calendars (Graph ids, not numbers).
     */
    public static List<CalendarEvent2> findMicrosoftEvents(Context context) {
        List<CalendarEvent2> events = new LinkedList<>();
        for (CalendarEvent2 e : queryAll(context, false)) {
            if (!isAndroidEvent(e)) events.add(e);
        }
        return events;
    }

    private static boolean isAndroidEvent(CalendarEvent2 e) {
        return e.eventId != null && !e.eventId.isEmpty() && TextUtils.isDigitsOnly(e.eventId);
    }

    public static boolean hasEvents(ContentResolver contentResolver) {
        return count(contentResolver, null, null) > 0;
    }

    /**
     * True when some event has alarms set for an occurrence that may run.
     */
    public static boolean hasScheduled(ContentResolver contentResolver) {
        return count(contentResolver, "inAttesa=1", null) > 0;
    }

    /**
     * The started event, unless paused; null when none.
     */
    public static CalendarEvent2 getActiveEvent(ContentResolver contentResolver) {
        return first(query(contentResolver, "eseguito=1 AND abilitato=1", null));
    }

    public static boolean hasRunning(ContentResolver contentResolver) {
        return count(contentResolver, "eseguito=1 AND abilitato=1", null) > 0;
    }

    public static Uri getContentUri(long id) {
        return ContentUris.withAppendedId(EventsContract.CALENDAR_EVENTS_URI, id);
    }

    public static long getIdFromUri(Uri uri) {
        return ContentUris.parseId(uri);
    }

    /*
     * Writes
     * *********************************************************************************************
     */

    /**
     * Stores a new event and then its place, if it has one. The event gets its row id (-1 when the
     * insert fails) and the place's id.
     *
     * @throws SQLiteConstraintException when the event id is already stored
     * @throws InsertNewPlaceException   when the place cannot be stored; the event stays stored
     */
    public static void insert(ContentResolver contentResolver, CalendarEvent2 event) throws InsertNewPlaceException {
        Uri uri = contentResolver.insert(EventsContract.CALENDAR_EVENTS_URI, event.toContentValues());
        if (uri == null) {
            event.startTime = -1;
            return;
        }
        if (uri.toString().equals("SQLiteConstraintException")) {
            event.startTime = -1;
            throw new SQLiteConstraintException("Existing key");
        }
        event.startTime = ContentUris.parseId(uri);
        if (event.place != null) {
            event.place.calendarEventId = event.getId();
            try {
                CalendarEventLocation.insert(contentResolver, event.place);
            } catch (SQLiteConstraintException e) {
                throw new InsertNewPlaceException("CalendarEvent2.insert -> place: " + e.getMessage());
            }
            event.setDbId(event.place.id);
            ContentValues v = new ContentValues();
            v.put("id_luogo", event.place.id);
            event.store(contentResolver, v);
        }
    }

    /**
     * Writes the whole event to its row, and its place when it holds one (stored when new).
     */
    public static void updateInternal(ContentResolver contentResolver, CalendarEvent2 event) throws InsertNewPlaceException {
        if (event.place != null) {
            if (event.place.id > 0) {
                CalendarEventLocation.update(contentResolver, event.place);
            } else {
                event.place.calendarEventId = event.getId();
                try {
                    CalendarEventLocation.insert(contentResolver, event.place);
                } catch (SQLiteConstraintException e) {
                    throw new InsertNewPlaceException("CalendarEvent2.updateInternal -> place: " + e.getMessage());
                }
            }
            event.setDbId(event.place.id);
        }
        event.store(contentResolver, event.toContentValues());
    }

    /**
     * Deletes the event's row, its place and its alarms.
     */
    public static void deleteById(Context context, long id) {
        CalendarEvent2 event = findById(context.getContentResolver(), id);
        if (event == null) return;
        event.cancel(context);
        if (event.isSaved()) CalendarEventLocation.delete(context.getContentResolver(), event.getDbId());
        context.getContentResolver().delete(EventsContract.CALENDAR_EVENTS_URI, "_id=?",
                new String[]{String.valueOf(id)});
    }

    /**
     * Stops the running event and deletes every event with its place and alarms.
     */
    public static void deleteAll(Context context) {
        for (CalendarEvent2 e : queryAll(context, false)) {
            if (e.isRunning()) e.run(context);
            deleteById(context, e.getId());
        }
    }

    /**
     * Stops the running event, then switches every event off (not enabled, not pending, no
     * alarms) and stores it so; scheduling sets no alarm for a switched-off event.
     */
    public static void disableAll(Context context) {
        for (CalendarEvent2 e : queryAll(context, false)) {
            if (e.isRunning()) e.run(context);
            e.enabled = false;
            e.disable(context, true);
        }
    }

    /**
     * At shutdown: the running event gives the device back, and no event is started, queued or
     * active any more. The alarms go with the shutdown and are set again by the sync at boot.
     */
    public static void disableForShutdown(Context context) {
        CalendarEvent2 running = getActiveEvent(context.getContentResolver());
        if (running != null) running.enableServices(context);
        ContentValues v = new ContentValues();
        v.put("eseguito", 0);
        v.put("attivo", 0);
        v.put("sospeso", 0);
        context.getContentResolver().update(EventsContract.CALENDAR_EVENTS_URI, v, null, null);
    }

    /**
     * Stops the running event and clears the alarms and state of every event.
     */
    public static void resetAll(Context context) {
        reset(context, queryAll(context, false));
    }

    /**
     * Stops the running event and clears the alarms and state of the events of one calendar.
     */
    public static void resetCalendarEventFlags(Context context, String calendarId) {
        reset(context, query(context.getContentResolver(), "_idCalendario=?", new String[]{calendarId}));
    }

    private static void reset(Context context, List<CalendarEvent2> events) {
        for (CalendarEvent2 e : events) {
            if (e.isRunning()) e.run(context);
            e.cancel(context);
            e.running = false;
            e.active = false;
            e.suspended = false;
            e.pending = false;
            e.updateState(context);
        }
    }

    /**
     * Cancels the alarms of every stored event.
     */
    public static void cancelSchedule(Context context) {
        for (CalendarEvent2 e : queryAll(context, false)) {
            e.cancel(context);
        }
    }

    /**
     * Sets the alarms of every event again from its current or next occurrence.
     */
    public static void rescheduleAll(Context context) {
        for (CalendarEvent2 e : queryAll(context, false)) {
            e.reschedule(context, true);
        }
    }

    /*
     * Rules
     * *********************************************************************************************
     */

    /**
     * True when the rule is a recurrence rule the app can expand.
     */
    public static boolean isRecurring(Context context, String rrule) {
        return parseRule(rrule) != null;
    }

    private static ICalParser parseRule(String rule) {
        if (rule == null || rule.isEmpty()) return null;
        try {
            ICalParser p = new ICalParser();
            p.parse(rule);
            return p;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Start of an occurrence of the event, from its raw start, rules, dates and duration, in local
     * time (all-day events too); 0 when there is none.
     *
     * @param last        the last occurrence (0 for an endless rule); otherwise the one in
     *                    progress or the next
     * @param skipCurrent with last false: skip the occurrence in progress, take the next to start
     */
    public static long resolveStart(CalendarEvent2 event, boolean last, boolean skipCurrent) {
        Occurrences o = new Occurrences(event);
        long start = last ? o.last() : o.next(skipCurrent);
        if (start == 0) return 0;
        return event.allDay ? AppUtils.fromAllDayMillis(start) : start;
    }

    /**
     * start plus an RFC 5545 duration (e.g. "P3600S", "PT1H30M", "P1D", "P2W"); 0 when either is
     * missing or the duration is malformed.
     */
    public static long computeEnd(String duration, long start) {
        if (duration == null || start == 0) return 0;
        String d = duration.trim().toUpperCase(Locale.US);
        int i = 0;
        int sign = 1;
        if (d.startsWith("+") || d.startsWith("-")) {
            sign = d.startsWith("-") ? -1 : 1;
            i = 1;
        }
        if (i >= d.length() || d.charAt(i) != 'P') return 0;
        long seconds = 0;
        long number = -1;
        boolean any = false;
        for (i = i + 1; i < d.length(); i++) {
            char c = d.charAt(i);
            if (Character.isDigit(c)) {
                number = (number < 0 ? 0 : number * 10) + (c - '0');
                continue;
            }
            if (c == 'T' && number < 0) continue;
            if (number < 0) return 0;
            switch (c) {
                case 'W':
                    seconds += number * 7 * 86400;
                    break;
                case 'D':
                    seconds += number * 86400;
                    break;
                case 'H':
                    seconds += number * 3600;
                    break;
                case 'M':
                    seconds += number * 60;
                    break;
                case 'S':
                    seconds += number;
                    break;
                default:
                    return 0;
            }
            number = -1;
            any = true;
        }
        if (!any || number >= 0) return 0;
        return start + sign * seconds * 1000;
    }

    /**
     * {start, end} of the occurrence in progress (or of the next one when skipCurrent), in local
     * time; null when there is none.
     */
    private static long[] occurrence(CalendarEvent2 event, boolean skipCurrent) {
        Occurrences o = new Occurrences(event);
        long start = o.next(skipCurrent);
        if (start == 0) return null;
        long end = start + o.length;
        if (event.allDay) return new long[]{AppUtils.fromAllDayMillis(start), AppUtils.fromAllDayMillis(end)};
        return new long[]{start, end};
    }

    /**
     * The occurrences of an event in its own frame: UTC midnights for all-day events, instants
     * otherwise.
     */
    private static class Occurrences {
        final ICalParser rule;
        final ICalParser exRule;
        final List<Long> rDates;
        final List<Long> exDates;
        final long base;
        final long length;
        final TimeZone zone;
        final boolean allDay;

        Occurrences(CalendarEvent2 e) {
            allDay = e.allDay;
            zone = allDay ? TimeZone.getTimeZone("UTC")
                    : (e.eventTimezone != null ? TimeZone.getTimeZone(e.eventTimezone) : TimeZone.getDefault());
            base = e.rawDtStart;
            rule = parseRule(e.recurrenceRule);
            exRule = parseRule(e.exceptionRule);
            rDates = parseDates(e.recurrenceDate, zone);
            exDates = parseDates(e.exceptionDate, zone);
            long end = computeEnd(e.duration, base);
            if (end > base) length = end - base;
            else length = e.rawDtEnd > base ? e.rawDtEnd - base : 0;
        }

        // Now in this frame.
        long now() {
            long now = System.currentTimeMillis();
            return allDay ? AppUtils.toAllDayMillis(now) : now;
        }

        boolean excluded(long t) {
            return exDates.contains(t) || (exRule != null && exRule.nextOccurrence(base, t, zone) == t);
        }

        // First occurrence starting at or after the given time, 0 when none.
        long from(long after) {
            if (base == 0) return 0;
            long t = rule != null ? rule.nextOccurrence(base, after, zone) : (base >= after ? base : 0);
            for (int n = 0; t != 0 && excluded(t); n++) {
                t = n < MAX_EXCLUDED && rule != null ? rule.nextOccurrence(base, t + 1, zone) : 0;
            }
            long r = 0;
            for (long d : rDates) {
                if (d >= after && !excluded(d) && (r == 0 || d < r)) r = d;
            }
            if (t == 0) return r;
            return r == 0 ? t : Math.min(t, r);
        }

        // The occurrence in progress (it ends after now) or the next; the next to start when
        // skipCurrent.
        long next(boolean skipCurrent) {
            long now = now();
            return from(skipCurrent ? now + 1 : now - length + 1);
        }

        // The last occurrence, 0 for an endless rule: the latest time from which one is left.
        long last() {
            if (rule != null && rule.count == 0 && rule.until == null) return 0;
            long low = from(base);
            if (low == 0) return 0;
            long high = new GregorianCalendar(10000, 0, 1).getTimeInMillis();
            while (low < high) {
                long mid = low + (high - low + 1) / 2;
                if (from(mid) != 0) low = mid;
                else high = mid - 1;
            }
            return low;
        }
    }

    /**
     * Dates of an RDATE / EXDATE value: lines of comma-separated yyyyMMdd, yyyyMMdd'T'HHmmss or
     * with a trailing Z, optionally after "TZID;" (e.g. "Europe/Rome;20240105T100000").
     */
    private static List<Long> parseDates(String value, TimeZone zone) {
        List<Long> dates = new ArrayList<>();
        if (value == null) return dates;
        for (String line : value.split("\n")) {
            TimeZone lineZone = zone;
            int semicolon = line.lastIndexOf(';');
            if (semicolon >= 0) {
                String prefix = line.substring(0, semicolon);
                if (prefix.startsWith("TZID=")) lineZone = TimeZone.getTimeZone(prefix.substring(5));
                else if (!prefix.contains("=")) lineZone = TimeZone.getTimeZone(prefix);
                line = line.substring(semicolon + 1);
            }
            for (String item : line.split(",")) {
                item = item.trim();
                if (!item.matches("\\d{8}(T\\d{6}Z?)?")) continue;
                GregorianCalendar c = new GregorianCalendar(item.endsWith("Z") ? TimeZone.getTimeZone("UTC") : lineZone);
                c.clear();
                c.set(Integer.parseInt(item.substring(0, 4)), Integer.parseInt(item.substring(4, 6)) - 1,
                        Integer.parseInt(item.substring(6, 8)));
                if (item.length() > 8) {
                    c.set(GregorianCalendar.HOUR_OF_DAY, Integer.parseInt(item.substring(9, 11)));
                    c.set(GregorianCalendar.MINUTE, Integer.parseInt(item.substring(11, 13)));
                    c.set(GregorianCalendar.SECOND, Integer.parseInt(item.substring(13, 15)));
                }
                dates.add(c.getTimeInMillis());
            }
        }
        return dates;
    }

    /**
     * True unless the phone's calendar marks the event cancelled or the user declined it.
     */
    public static boolean isAllowedForSync(Context context, CalendarEvent2 event) {
        Cursor cursor = context.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[]{CalendarContract.Events.STATUS, CalendarContract.Events.SELF_ATTENDEE_STATUS},
                CalendarContract.Events._ID + "=?", new String[]{event.eventId}, null);
        if (cursor == null) return false;
        try {
            if (!cursor.moveToFirst()) return false;
            return cursor.getInt(0) != CalendarContract.Events.STATUS_CANCELED
                    && cursor.getInt(1) != CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED;
        } finally {
            cursor.close();
        }
    }

    /**
     * True when calendar events are switched on and the event, not deleted, has an occurrence in
     * progress or to come.
     */
    public static boolean checkAvailable(Context context, CalendarEvent2 event) {
        return AppPreferences.isCalendarEnabled(context) && !event.deleted
                && resolveStart(event, false, false) != 0;
    }

    /**
     * True when an occurrence of the event is in progress.
     */
    public static boolean isCurrent(Context context, CalendarEvent2 event) {
        long[] o = occurrence(event, false);
        long now = System.currentTimeMillis();
        return o != null && o[0] <= now && now < o[1];
    }

    /**
     * True when the phone's calendar still has an instance of the event from a day before its
     * occurrence to 400 days after. Office 365 events are not in the phone's calendar: the sync
     * checks them against Graph, so they count as present.
     */
    public static boolean isInInstances(Context context, CalendarEvent2 event) {
        if (!isAndroidEvent(event)) return true;
        long now = System.currentTimeMillis();
        return !instances(context, event, Math.min(now, event.dtStart) - DAY,
                Math.max(now, event.dtEnd) + 400 * DAY).isEmpty();
    }

    /**
     * True when the phone's calendar has the instance the alarms are set for: the one starting at
     * dtStart or one in progress. Office 365 events count as present (see isInInstances).
     */
    public static boolean hasInstance(Context context, CalendarEvent2 event) {
        if (!isAndroidEvent(event)) return true;
        long now = System.currentTimeMillis();
        for (long[] i : instances(context, event, Math.min(now, event.dtStart) - DAY, Math.max(now, event.dtStart) + DAY)) {
            if (i[0] == event.dtStart || (i[0] <= now && now < i[1])) return true;
        }
        return false;
    }

    // {begin, end} in local time of the instances of the event between two times.
    private static List<long[]> instances(Context context, CalendarEvent2 event, long begin, long end) {
        List<long[]> list = new ArrayList<>();
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(builder, begin);
        ContentUris.appendId(builder, end);
        Cursor cursor = context.getContentResolver().query(builder.build(),
                new String[]{CalendarContract.Instances.BEGIN, CalendarContract.Instances.END},
                CalendarContract.Instances.EVENT_ID + "=?", new String[]{event.eventId}, null);
        if (cursor == null) return list;
        try {
            while (cursor.moveToNext()) {
                long b = cursor.getLong(0);
                long e = cursor.getLong(1);
                list.add(event.allDay ? new long[]{AppUtils.fromAllDayMillis(b), AppUtils.fromAllDayMillis(e)} : new long[]{b, e});
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /*
     * Office 365
     * *********************************************************************************************
     */

    /**
     * Copies a Graph event (its calendar filled in by the caller) into target, keeping target's
     * row id and place id: ids, title, times, recurrence, location (geocoded into target.place),
     * cancelled, busy and changeKey.
     */
    public static void fillFromGraph(Context context, Event event, CalendarEvent2 target) {
        target.eventId = event.id;
        if (event.calendar != null) {
            target.calendarId = event.calendar.id;
            if (event.calendar.owner != null) target.accountName = event.calendar.owner.address;
        }
        target.setTitle(event.subject);
        target.changeKey = event.changeKey;
        target.deleted = Boolean.TRUE.equals(event.isCancelled);
        target.free = event.showAs == FreeBusyStatus.BUSY;
        target.allDay = Boolean.TRUE.equals(event.isAllDay);
        target.eventTimezone = target.allDay ? "UTC" : (event.start != null ? event.start.timeZone : null);

        long start = graphMillis(event.start, target.allDay);
        long end = graphMillis(event.end, target.allDay);
        target.rawDtStart = start;
        target.recurrenceRule = toRule(event.recurrence);
        target.recurrenceDate = null;
        target.exceptionRule = null;
        target.exceptionDate = null;
        target.duration = end > start ? "P" + ((end - start) / 1000) + "S" : null;
        if (target.recurrenceRule == null) {
            target.rawDtEnd = end;
            target.rawLastDate = end;
        } else {
            target.rawDtEnd = 0;
            long lastStart = new Occurrences(target).last();
            target.rawLastDate = lastStart == 0 ? 0 : lastStart + (end - start);
        }
        target.lastDate = target.rawLastDate == 0 ? 0
                : (target.allDay ? AppUtils.fromAllDayMillis(target.rawLastDate) : target.rawLastDate);
        long[] o = occurrence(target, false);
        target.dtStart = o != null ? o[0] : 0;
        target.dtEnd = o != null ? o[1] : 0;

        String text = event.location != null ? event.location.displayName : null;
        target.setLocation(text);
        target.place = null;
        EventLocation coordinate = null;
        if (text != null && !text.isEmpty()) {
            try {
                coordinate = EventLocation.geocode(context, text);
            } catch (Exception e) {
                AppLogger.logError(context, "CalendarEvent2", "fillFromGraph() => geocode", e, true);
            }
        }
        if (coordinate != null) {
            target.place = new CalendarEventLocation();
            target.place.latitude = coordinate.getLatitude();
            target.place.longitude = coordinate.getLongitude();
            target.place.radius = coordinate.getRadius();
            target.place.address = text;
            target.place.id = target.getDbId();
        } else if (target.isSaved()) {
            CalendarEventLocation.delete(context.getContentResolver(), target.getDbId());
            target.setDbId(-1);
        }
    }

    // A Graph date-time ("2024-01-05T09:00:00.0000000" in its zone) in millis; all-day values as
    // the UTC midnight of their date.
    private static long graphMillis(DateTimeTimeZone value, boolean allDay) {
        if (value == null || value.dateTime == null || value.dateTime.length() < 19) return 0;
        String s = value.dateTime;
        TimeZone zone = allDay || value.timeZone == null ? TimeZone.getTimeZone("UTC") : TimeZone.getTimeZone(value.timeZone);
        GregorianCalendar c = new GregorianCalendar(zone);
        c.clear();
        c.set(Integer.parseInt(s.substring(0, 4)), Integer.parseInt(s.substring(5, 7)) - 1, Integer.parseInt(s.substring(8, 10)));
        if (!allDay) {
            c.set(GregorianCalendar.HOUR_OF_DAY, Integer.parseInt(s.substring(11, 13)));
            c.set(GregorianCalendar.MINUTE, Integer.parseInt(s.substring(14, 16)));
            c.set(GregorianCalendar.SECOND, Integer.parseInt(s.substring(17, 19)));
        }
        return c.getTimeInMillis();
    }

    // A Graph recurrence as an RRULE value; null when there is none.
    private static String toRule(PatternedRecurrence recurrence) {
        if (recurrence == null || recurrence.pattern == null || recurrence.pattern.type == null) return null;
        RecurrencePatternType type = recurrence.pattern.type;
        StringBuilder rule = new StringBuilder("FREQ=");
        if (type == RecurrencePatternType.DAILY) rule.append("DAILY");
        else if (type == RecurrencePatternType.WEEKLY) rule.append("WEEKLY");
        else if (type == RecurrencePatternType.ABSOLUTE_MONTHLY || type == RecurrencePatternType.RELATIVE_MONTHLY)
            rule.append("MONTHLY");
        else if (type == RecurrencePatternType.ABSOLUTE_YEARLY || type == RecurrencePatternType.RELATIVE_YEARLY)
            rule.append("YEARLY");
        else return null;
        if (recurrence.pattern.interval != null && recurrence.pattern.interval > 1)
            rule.append(";INTERVAL=").append(recurrence.pattern.interval);
        if ((type == RecurrencePatternType.ABSOLUTE_YEARLY || type == RecurrencePatternType.RELATIVE_YEARLY)
                && recurrence.pattern.month != null && recurrence.pattern.month > 0)
            rule.append(";BYMONTH=").append(recurrence.pattern.month);
        if ((type == RecurrencePatternType.ABSOLUTE_MONTHLY || type == RecurrencePatternType.ABSOLUTE_YEARLY)
                && recurrence.pattern.dayOfMonth != null && recurrence.pattern.dayOfMonth > 0)
            rule.append(";BYMONTHDAY=").append(recurrence.pattern.dayOfMonth);
        if ((type == RecurrencePatternType.WEEKLY || type == RecurrencePatternType.RELATIVE_MONTHLY
                || type == RecurrencePatternType.RELATIVE_YEARLY)
                && recurrence.pattern.daysOfWeek != null && !recurrence.pattern.daysOfWeek.isEmpty()) {
            rule.append(";BYDAY=");
            for (int i = 0; i < recurrence.pattern.daysOfWeek.size(); i++) {
                if (i > 0) rule.append(',');
                rule.append(dayName(recurrence.pattern.daysOfWeek.get(i)));
            }
            // Relative patterns pick the index-th of those days in the month / year.
            if (type != RecurrencePatternType.WEEKLY) {
                WeekIndex index = recurrence.pattern.index;
                int position = index == WeekIndex.SECOND ? 2 : index == WeekIndex.THIRD ? 3
                        : index == WeekIndex.FOURTH ? 4 : index == WeekIndex.LAST ? -1 : 1;
                rule.append(";BYSETPOS=").append(position);
            }
        }
        if (type == RecurrencePatternType.WEEKLY && recurrence.pattern.firstDayOfWeek != null)
            rule.append(";WKST=").append(dayName(recurrence.pattern.firstDayOfWeek));
        if (recurrence.range != null) {
            if (recurrence.range.type == RecurrenceRangeType.NUMBERED && recurrence.range.numberOfOccurrences != null)
                rule.append(";COUNT=").append(recurrence.range.numberOfOccurrences);
            else if (recurrence.range.type == RecurrenceRangeType.END_DATE && recurrence.range.endDate != null)
                rule.append(String.format(Locale.US, ";UNTIL=%04d%02d%02d", recurrence.range.endDate.getYear(),
                        recurrence.range.endDate.getMonth(), recurrence.range.endDate.getDay()));
        }
        String value = rule.toString();
        return parseRule(value) != null ? value : null;
    }

    private static String dayName(DayOfWeek day) {
        if (day == DayOfWeek.SUNDAY) return "SU";
        if (day == DayOfWeek.MONDAY) return "MO";
        if (day == DayOfWeek.TUESDAY) return "TU";
        if (day == DayOfWeek.WEDNESDAY) return "WE";
        if (day == DayOfWeek.THURSDAY) return "TH";
        if (day == DayOfWeek.FRIDAY) return "FR";
        return "SA";
    }

    /*
     * State of one event
     * *********************************************************************************************
     */

    @Override
    public TriggerType getType() {
        return TriggerType.CALENDAR_EVENT;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * True while the event is started (also while paused).
     */
    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void setRunning(ContentResolver contentResolver, boolean running) {
        this.running = running;
        ContentValues v = new ContentValues();
        v.put("eseguito", running ? 1 : 0);
        store(contentResolver, v);
    }

    /**
     * True when the event must not run now: disabled for its occurrence or without one left, or
     * switched off (not enabled and not started).
     */
    @Override
    public boolean isDisabled() {
        return !pending || (!enabled && !running);
    }

    /**
     * True when the occurrence its alarms are set for may run: not disabled, not over.
     */
    @Override
    public boolean isPending() {
        return pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    /**
     * True when the event has no occurrence left to run: disabled for the one its alarms are set
     * for, or over. The opposite of isPending.
     */
    @Override
    public boolean isValid() {
        return !pending;
    }

    /**
     * True when no occurrence ends after now.
     */
    public boolean isFinished() {
        return occurrence(this, false) == null;
    }

    @Override
    public boolean isRecurring() {
        return isRecurring(null, recurrenceRule);
    }

    /**
     * True for an event without recurrence: its one occurrence has no next one to move on to.
     */
    public boolean isPersistent() {
        return !isRecurring();
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    /**
     * Stores whether the event waits in ServiceEventsHandler's queue.
     */
    public void saveSuspendedState(Context context, boolean suspended) {
        ContentValues v = new ContentValues();
        v.put("sospeso", suspended ? 1 : 0);
        store(context.getContentResolver(), v);
    }

    public void setActive(Context context, boolean active) {
        this.active = active;
        ContentValues v = new ContentValues();
        v.put("attivo", active ? 1 : 0);
        store(context.getContentResolver(), v);
    }

    /**
     * Stores the event as disabled (its alarms cancelled) or not for the occurrence its alarms
     * are set for.
     */
    public void storeDisabled(Context context, boolean disabled) {
        if (disabled) cancel(context);
        this.pending = !disabled;
        ContentValues v = new ContentValues();
        v.put("inAttesa", pending ? 1 : 0);
        store(context.getContentResolver(), v);
    }

    /**
     * Stores the enabled flag; a started event that is not enabled is paused.
     */
    @Override
    public void updateEnabled(ContentResolver contentResolver, boolean enabled) {
        this.enabled = enabled;
        ContentValues v = new ContentValues();
        v.put("abilitato", enabled ? 1 : 0);
        store(contentResolver, v);
    }

    /**
     * Stores every state flag of the object (enabled, started, active, queued, pending).
     */
    public void updateState(Context context) {
        ContentValues v = new ContentValues();
        putState(v);
        store(context.getContentResolver(), v);
    }

    /**
     * The event starts: stored as started, and its device settings applied.
     */
    public void markStarted(Context context, boolean showInStatusbar) {
        setRunning(context.getContentResolver(), true);
        apply(context, showInStatusbar);
    }

    /**
     * The event has stopped: stored as not started; a pause ends with it.
     */
    public void markStopped(Context context) {
        running = false;
        enabled = true;
        ContentValues v = new ContentValues();
        v.put("eseguito", 0);
        v.put("abilitato", 1);
        store(context.getContentResolver(), v);
    }

    /**
     * Applies the calendar settings to the device (disableServices); with showInStatusbar, also
     * posts the event's notification.
     */
    @Override
    public void apply(Context context, boolean showInStatusbar) {
        disableServices(context, true);
        if (showInStatusbar) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(NOTIFICATION_ID, buildNotification(context, false));
        }
    }

    /**
     * Ringer silent or vibrate (saveState: the ringer's state is kept for enableServices), and
     * Wi-Fi, mobile data and Bluetooth off when the calendar settings say so.
     */
    @Override
    public void disableServices(Context context, boolean saveState) {
        try {
            DeviceControl.setRingerMode(context, AppPreferences.isCalendarVibrate(context), saveState);
        } catch (Android7NotAllowedDNDException e) {
            AppLogger.logInfo(context, "CalendarEvent2", "disableServices() => " + e.getMessage());
        }
        if (AppPreferences.isCalendarWifiOff(context)) DeviceControl.setWifiEnabled(context, false);
        if (AppPreferences.isCalendarDataOff(context)) DeviceControl.setMobileDataEnabled(context, false);
        if (AppPreferences.isCalendarBluetoothOff(context)) DeviceControl.setBluetoothEnabled(context, false);
    }

    /**
     * Brings back the ringer and the Wi-Fi, mobile data and Bluetooth the event switched off.
     */
    @Override
    public void enableServices(Context context) {
        try {
            DeviceControl.restoreRingerMode(context);
        } catch (Android7NotAllowedDNDException e) {
            AppLogger.logInfo(context, "CalendarEvent2", "enableServices() => " + e.getMessage());
        }
        if (AppPreferences.isCalendarWifiOff(context)) DeviceControl.setWifiEnabled(context, true);
        if (AppPreferences.isCalendarDataOff(context)) DeviceControl.setMobileDataEnabled(context, true);
        if (AppPreferences.isCalendarBluetoothOff(context)) DeviceControl.setBluetoothEnabled(context, true);
    }

    /**
     * After the event stops: the device comes back and its notification goes.
     */
    public void onStopped(Context context) {
        enableServices(context);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }

    /**
     * After a pause: the device comes back and the notification shows the paused event with its
     * resume button.
     */
    public void handlePaused(Context context) {
        enableServices(context);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(NOTIFICATION_ID, buildNotification(context, false));
    }

    /**
     * Stops the event now if it is started or queued, and the events service with it.
     */
    @Override
    public void run(Context context) {
        if (ServiceEventsHandler.handleCalendarEvent(context, this, false, true)) {
            ServiceEventsHandler.stopEventsService(context);
        }
    }

    /**
     * True when the event has a stored place, so it runs through location tracking.
     */
    @Override
    public boolean hasPlace(Context context) {
        return loadPlace(context.getContentResolver()) != null;
    }

    /**
     * The event's place, or null.
     */
    @Override
    public LocationData loadPlace(ContentResolver contentResolver) {
        if (!isSaved()) return null;
        return CalendarEventLocation.findById(contentResolver, getDbId());
    }

    /**
     * @throws DtEndNotValidException when the occurrence has no end after its start and after now
     */
    @Override
    public void validateDtEnd(Context context) throws DtEndNotValidException {
        long now = System.currentTimeMillis();
        if (dtEnd <= dtStart || dtEnd <= now) {
            throw new DtEndNotValidException("Calendar event " + getId() + ": end " + dtEnd
                    + " not after start " + dtStart + " and now " + now);
        }
    }

    /**
     * The event's notification; notificationFlag lets it vibrate and sound, and a paused event
     * shows its resume button.
     */
    @Override
    public Notification buildNotification(Context context, boolean notificationFlag) {
        return NotificationHelper.buildEventNotification(context, title == null ? "" : title,
                DateUtils.formatDateTime(context, dtStart, DateUtils.FORMAT_SHOW_TIME),
                DateUtils.formatDateTime(context, dtEnd, DateUtils.FORMAT_SHOW_TIME),
                getId(), true, allDay, running && !enabled, notificationFlag,
                isSaved() ? location : null);
    }

    /**
     * A line for the log: title, ids and the occurrence.
     */
    public String getDescription(Context context) {
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME;
        return String.format(Locale.US, "%s (id %d, event %s, calendar %s) %s - %s%s", title, getId(), eventId,
                calendarId, DateUtils.formatDateTime(context, dtStart, flags),
                DateUtils.formatDateTime(context, dtEnd, flags), recurrenceRule != null ? " " + recurrenceRule : "");
    }

    /**
     * The occurrence's time span, e.g. "09:00 - 10:00"; its first and last day for an all-day event.
     */
    @Override
    public String getSubText() {
        DateFormat format = allDay ? DateFormat.getDateInstance(DateFormat.SHORT)
                : DateFormat.getTimeInstance(DateFormat.SHORT);
        // An all-day occurrence ends at the midnight after its last day.
        return format.format(new Date(dtStart)) + " - " + format.format(new Date(allDay ? dtEnd - 1 : dtEnd));
    }

    /*
     * Alarms
     * *********************************************************************************************
     */

    /**
     * Moves the event to its occurrence in progress or next (the next to start when skipCurrent),
     * stores it and sets its alarms: the start one (startCategory) at its start, or at once when
     * it is in progress and not started, unless it is disabled; the stop one at its end. A
     * switched-off event (not enabled, not started) gets no alarm. With no occurrence left the
     * alarms are cancelled and the event stays not pending.
     *
     * @return the occurrence's start, 0 when none
     */
    private long schedule(Context context, boolean skipCurrent, String startCategory) {
        long[] o = occurrence(this, skipCurrent);
        cancel(context);
        long now = System.currentTimeMillis();
        if (o == null) {
            pending = false;
        } else {
            dtStart = o[0];
            dtEnd = o[1];
            boolean switchedOff = !enabled && !running;
            // A disabled occurrence stays disabled; a later one may run.
            if (dtStart > now && !switchedOff) pending = true;
            if (!running && pending && !switchedOff)
                AlarmScheduler.setEventAlarm(context, startCategory, getId(), Math.max(dtStart, now));
            if (dtEnd > dtStart && !switchedOff)
                AlarmScheduler.setEventAlarm(context, STOP_ALARM, getId(), dtEnd);
        }
        ContentValues v = new ContentValues();
        v.put("dataInizioEffettiva", dtStart);
        v.put("dataFineEffettiva", dtEnd);
        v.put("inAttesa", pending ? 1 : 0);
        store(context.getContentResolver(), v);
        return o == null ? 0 : dtStart;
    }

    /**
     * Schedules the event: it may run again, and its alarms are set for its occurrence in
     * progress or next.
     */
    public void start(Context context) {
        pending = true;
        schedule(context, false, START_ALARM);
    }

    /**
     * True when an occurrence is in progress.
     */
    @Override
    public boolean start(Context context, boolean calConByFileButton) {
        return isCurrent(context, this);
    }

    /**
     * True when no occurrence is in progress.
     */
    @Override
    public boolean stop(Context context, boolean calConByFileButton) {
        return !isCurrent(context, this);
    }

    /**
     * Sets the alarms for the occurrence in progress or next; returns its start, 0 when none.
     */
    @Override
    public long computeNextRun(Context context) {
        return schedule(context, false, NEXT_ALARM);
    }

    /**
     * Sets the alarms again for the occurrence in progress or next; the set ones are always
     * cancelled first, forceRecreate or not.
     */
    @Override
    public void reschedule(Context context, boolean forceRecreate) {
        schedule(context, false, START_ALARM);
    }

    /**
     * The event may run again: enabled, not disabled, and stored so.
     */
    @Override
    public void activate(Context context) {
        enabled = true;
        pending = true;
        updateState(context);
    }

    /**
     * Ends the event's occurrence: not started nor active; its alarms are cancelled (cancelAlarm
     * or not) and set for the next occurrence to start, if any.
     */
    @Override
    public void deactivate(Context context, boolean cancelAlarm) {
        active = false;
        running = false;
        updateState(context);
        schedule(context, true, NEXT_ALARM);
    }

    /**
     * Marks the event pending (store: also in its row) and sets its alarms.
     */
    public void enable(Context context, boolean store) {
        pending = true;
        if (store) updateState(context);
        schedule(context, false, START_ALARM);
    }

    /**
     * Cancels the event's alarms and marks it not pending (store: also in its row).
     */
    public void disable(Context context, boolean store) {
        cancel(context);
        pending = false;
        if (store) updateState(context);
    }

    /**
     * Cancels the start, next and stop alarms of the event.
     */
    @Override
    public void cancel(Context context) {
        AlarmScheduler.cancelEventAlarm(context, START_ALARM, getId());
        AlarmScheduler.cancelEventAlarm(context, NEXT_ALARM, getId());
        AlarmScheduler.cancelEventAlarm(context, STOP_ALARM, getId());
    }

    /**
     * Cancels the event's alarms (before it is updated or deleted).
     */
    public void removeTrigger(Context context) {
        cancel(context);
    }

    @Override
    public void delete(Context context) {
        deleteById(context, getId());
    }

    /**
     * Equal when both are calendar events with the same provider / Graph event id (for events
     * without one, the same row id).
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof CalendarEvent2)) return false;
        CalendarEvent2 that = (CalendarEvent2) obj;
        if (eventId != null || that.eventId != null) return Objects.equals(eventId, that.eventId);
        return getId() == that.getId();
    }

    @Override
    public int hashCode() {
        return eventId != null ? Objects.hash(getType(), eventId) : Objects.hash(getType(), getId());
    }
}
