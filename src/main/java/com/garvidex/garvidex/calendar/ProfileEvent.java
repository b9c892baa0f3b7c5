package com.garvidex.garvidex.calendar;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.text.format.Time;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.garvidex.garvidex.broadCast.BroadcastProviderChanged;
import com.garvidex.garvidex.customException.Android7NotAllowedDNDException;
import com.garvidex.garvidex.customException.DtEndNotValidException;
import com.garvidex.garvidex.database.EventsContract;
import com.garvidex.garvidex.iCalendar.ICalParser;
import com.garvidex.garvidex.iCalendar.RecurrenceText;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.service.ServiceEventsHandler;
import com.garvidex.garvidex.utility.AlarmScheduler;
import com.garvidex.garvidex.utility.AppLogger;
import com.garvidex.garvidex.utility.DeviceControl;
import com.garvidex.garvidex.utility.NotificationHelper;
import com.garvidex.garvidex.utility.TimeUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A profile: one row of tbEventi, read through profiliJoinLuoghi (the row with its place).<br>
 * It runs every day from its start time to its end time (past midnight when the end is not
 * after the start), or on the days of its recurrence rule, counted from its start date. A profile
 * without rule runs once, at the next of its times, and is switched off after it.<br>
 * getStartTime() / getId() is the row id (-1 until stored), getDbId() the row of its place in
 * tbLuoghi (0 = none). The rule is kept in description, so hasDescription() tells a recurring
 * profile.<br>
 * State: enabled (abilitato), active (attivo: started by the events service, also while paused),
 * running (eseguito: its settings are on the device), suspended (sospeso: queued behind another
 * event), and the end of an occurrence turned off from the notification (disattivato, 0 = none).
 * A paused profile is active and not enabled.
 */
public class ProfileEvent extends BaseEvent implements Parcelable {

    private static final long serialVersionUID = 1L;

    /** Alarm categories read by BroadcastAlarmsHandler. */
    public static final String START_ALARM = "START_ALLARME_PROFILO";
    public static final String NEXT_ALARM = "NEXT_ALLARME_PROFILO";
    public static final String STOP_ALARM = "STOP_ALLARME_PROFILO";

    // Id of the events notification (the one ServiceEventsHandler posts in the foreground).
    private static final int NOTIFICATION_ID = 18189;

    public static final Parcelable.Creator<ProfileEvent> CREATOR = new Parcelable.Creator<ProfileEvent>() {
        @Override
        public ProfileEvent createFromParcel(Parcel source) {
            return new ProfileEvent(source);
        }

        @Override
        public ProfileEvent[] newArray(int size) {
            return new ProfileEvent[size];
        }
    };

    /**
     * A time of day, hours and minutes.
     */
    public static class TimeOfDay implements Serializable {

        private static final long serialVersionUID = 1L;

        private int hour;
        private int minute;

        public TimeOfDay(int hour, int minute) {
            set(hour, minute);
        }

        /**
         * Reads "HH:mm".
         */
        static TimeOfDay parse(String hhmm) {
            return new TimeOfDay(Integer.parseInt(TimeUtils.getHourPart(hhmm)),
                    Integer.parseInt(TimeUtils.getMinutePart(hhmm)));
        }

        public void set(int hour, int minute) {
            this.hour = hour;
            this.minute = minute;
        }

        public int getHour() {
            return hour;
        }

        public int getMinute() {
            return minute;
        }

        /**
         * "HH:mm", the form stored in oraInizio / oraFine.
         */
        @Override
        public String toString() {
            return String.format(Locale.US, "%02d:%02d", hour, minute);
        }
    }

    private TimeOfDay startClock;
    private TimeOfDay endClock;
    // Start date of the recurrence (dataInizio), at the start time
    private long startMillis;
    private boolean vibrateOn;
    private boolean wifiOff;
    private boolean bluetoothOff;
    private boolean dataOff;
    private boolean callBlocking;
    private String smsText;
    private boolean running;
    private boolean suspended;
    // End of the occurrence turned off from the notification; 0 = none
    private long disabledUntil;
    // Name of the place, from profiliJoinLuoghi
    private String locationName;

    /**
     * A new profile, not stored: switched off, from the next full hour for one hour.
     */
    public ProfileEvent(Context context) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.HOUR_OF_DAY, 1);
        this.startTime = -1;
        this.dbId = 0;
        this.enabled = false;
        this.active = false;
        this.title = "";
        this.startClock = new TimeOfDay(c.get(Calendar.HOUR_OF_DAY), 0);
        this.endClock = new TimeOfDay((c.get(Calendar.HOUR_OF_DAY) + 1) % 24, 0);
        this.smsText = AppPreferences.getDefaultValue(context);
    }

    public ProfileEvent(ProfileEvent other) {
        this.startTime = other.startTime;
        this.dbId = other.dbId;
        this.enabled = other.enabled;
        this.title = other.title;
        this.description = other.description;
        this.active = other.active;
        this.extra = other.extra;
        this.startClock = new TimeOfDay(other.startClock.hour, other.startClock.minute);
        this.endClock = new TimeOfDay(other.endClock.hour, other.endClock.minute);
        this.startMillis = other.startMillis;
        this.vibrateOn = other.vibrateOn;
        this.wifiOff = other.wifiOff;
        this.bluetoothOff = other.bluetoothOff;
        this.dataOff = other.dataOff;
        this.callBlocking = other.callBlocking;
        this.smsText = other.smsText;
        this.running = other.running;
        this.suspended = other.suspended;
        this.disabledUntil = other.disabledUntil;
        this.locationName = other.locationName;
    }

    /**
     * Reads a row of tbEventi or profiliJoinLuoghi by column name (any projection holding the
     * profile's columns).
     */
    public ProfileEvent(Cursor cursor) {
        this.startTime = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        this.title = cursor.getString(cursor.getColumnIndexOrThrow("nomeEvento"));
        this.startClock = TimeOfDay.parse(cursor.getString(cursor.getColumnIndexOrThrow("oraInizio")));
        this.endClock = TimeOfDay.parse(cursor.getString(cursor.getColumnIndexOrThrow("oraFine")));
        this.description = cursor.getString(cursor.getColumnIndexOrThrow("rrule"));
        this.startMillis = cursor.getLong(cursor.getColumnIndexOrThrow("dataInizio"));
        this.enabled = cursor.getInt(cursor.getColumnIndexOrThrow("abilitato")) == 1;
        this.vibrateOn = cursor.getInt(cursor.getColumnIndexOrThrow("vibrazione")) == 1;
        this.wifiOff = cursor.getInt(cursor.getColumnIndexOrThrow("wifiOff")) == 1;
        this.bluetoothOff = cursor.getInt(cursor.getColumnIndexOrThrow("bluetoothOff")) == 1;
        this.dataOff = cursor.getInt(cursor.getColumnIndexOrThrow("datiOff")) == 1;
        this.callBlocking = cursor.getInt(cursor.getColumnIndexOrThrow("bloccoChiamate")) == 1;
        this.smsText = cursor.getString(cursor.getColumnIndexOrThrow("testoSms"));
        this.dbId = cursor.getLong(cursor.getColumnIndexOrThrow("id_luogo"));
        this.running = cursor.getInt(cursor.getColumnIndexOrThrow("eseguito")) == 1;
        this.active = cursor.getInt(cursor.getColumnIndexOrThrow("attivo")) == 1;
        this.suspended = cursor.getInt(cursor.getColumnIndexOrThrow("sospeso")) == 1;
        this.disabledUntil = cursor.getLong(cursor.getColumnIndexOrThrow("disattivato"));
        int nameColumn = cursor.getColumnIndex("nomeLuogo");
        this.locationName = nameColumn >= 0 ? cursor.getString(nameColumn) : null;
        if (this.title == null) {
            this.title = "";
        }
    }

    /**
     * Must read the fields in exactly the order writeToParcel writes them.
     */
    private ProfileEvent(Parcel in) {
        this.startTime = in.readLong();
        this.dbId = in.readLong();
        this.enabled = in.readInt() != 0;
        this.title = in.readString();
        this.description = in.readString();
        this.active = in.readInt() != 0;
        this.extra = in.readString();
        this.startClock = new TimeOfDay(in.readInt(), in.readInt());
        this.endClock = new TimeOfDay(in.readInt(), in.readInt());
        this.startMillis = in.readLong();
        this.vibrateOn = in.readInt() != 0;
        this.wifiOff = in.readInt() != 0;
        this.bluetoothOff = in.readInt() != 0;
        this.dataOff = in.readInt() != 0;
        this.callBlocking = in.readInt() != 0;
        this.smsText = in.readString();
        this.running = in.readInt() != 0;
        this.suspended = in.readInt() != 0;
        this.disabledUntil = in.readLong();
        this.locationName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(startTime);
        dest.writeLong(dbId);
        dest.writeInt(enabled ? 1 : 0);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeInt(isActive() ? 1 : 0);
        dest.writeString(extra);
        dest.writeInt(startClock.hour);
        dest.writeInt(startClock.minute);
        dest.writeInt(endClock.hour);
        dest.writeInt(endClock.minute);
        dest.writeLong(startMillis);
        dest.writeInt(vibrateOn ? 1 : 0);
        dest.writeInt(wifiOff ? 1 : 0);
        dest.writeInt(bluetoothOff ? 1 : 0);
        dest.writeInt(dataOff ? 1 : 0);
        dest.writeInt(callBlocking ? 1 : 0);
        dest.writeString(smsText);
        dest.writeInt(running ? 1 : 0);
        dest.writeInt(suspended ? 1 : 0);
        dest.writeLong(disabledUntil);
        dest.writeString(locationName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /*
     * Queries
     * *********************************************************************************************
     */

    public static Uri getContentUri(long id) {
        return ContentUris.withAppendedId(EventsContract.CONTENT_URI, id);
    }

    private static List<ProfileEvent> query(ContentResolver contentResolver, String where, String[] whereArgs) {
        List<ProfileEvent> profiles = new ArrayList<>();
        Cursor cursor = contentResolver.query(EventsContract.ALIAS_CONTENT_URI, null, where, whereArgs, null);
        if (cursor == null) {
            return profiles;
        }
        try {
            while (cursor.moveToNext()) {
                profiles.add(new ProfileEvent(cursor));
            }
        } finally {
            cursor.close();
        }
        return profiles;
    }

    private static ProfileEvent queryFirst(ContentResolver contentResolver, String where, String[] whereArgs) {
        List<ProfileEvent> profiles = query(contentResolver, where, whereArgs);
        return profiles.isEmpty() ? null : profiles.get(0);
    }

    private static int count(ContentResolver contentResolver, String where, String[] whereArgs) {
        Cursor cursor = contentResolver.query(EventsContract.CONTENT_URI, new String[]{"_id"}, where, whereArgs, null);
        if (cursor == null) {
            return 0;
        }
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /**
     * The profile with this row id, or null.
     */
    public static ProfileEvent findById(ContentResolver contentResolver, long id) {
        return queryFirst(contentResolver, "_id=?", new String[]{String.valueOf(id)});
    }

    /**
     * The profile whose item Uri (getContentUri) this is, or null.
     */
    public static ProfileEvent getByUri(ContentResolver contentResolver, Uri uri) {
        return findById(contentResolver, ContentUris.parseId(uri));
    }

    /**
     * Every profile; with scheduledOnly only those enabled or started (see hasScheduled).
     */
    public static List<EventTrigger> queryAll(Context context, boolean scheduledOnly) {
        return new ArrayList<EventTrigger>(scheduledOnly
                ? query(context.getContentResolver(), "abilitato=? OR attivo=?", new String[]{"1", "1"})
                : getProfileEvents(context));
    }

    public static List<ProfileEvent> getProfileEvents(Context context) {
        return query(context.getContentResolver(), null, null);
    }

    /**
     * The profiles matching a selection on profiliJoinLuoghi.
     */
    public static List<EventTrigger> queryWhere(ContentResolver contentResolver, String where) {
        return new ArrayList<EventTrigger>(query(contentResolver, where, null));
    }

    /**
     * The enabled profiles with an occurrence in progress; with pendingOnly, only those not
     * turned off for it.
     */
    public static List<EventTrigger> getEnabledCurrent(Context context, boolean pendingOnly) {
        List<EventTrigger> current = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (ProfileEvent profile : query(context.getContentResolver(), "abilitato=?", new String[]{"1"})) {
            if (profile.currentStart(now) != 0 && (!pendingOnly || !profile.isDisabled())) {
                current.add(profile);
            }
        }
        return current;
    }

    /**
     * The profile started by the events service (also while paused), or null.
     */
    public static ProfileEvent getActiveProfile(ContentResolver contentResolver) {
        return queryFirst(contentResolver, "attivo=?", new String[]{"1"});
    }

    public static boolean hasActiveProfile(ContentResolver contentResolver) {
        return count(contentResolver, "attivo=?", new String[]{"1"}) > 0;
    }

    /**
     * The profile whose settings are on the device, or null.
     */
    public static ProfileEvent getRunningProfile(ContentResolver contentResolver) {
        return queryFirst(contentResolver, "eseguito=?", new String[]{"1"});
    }

    public static boolean hasRunning(ContentResolver contentResolver) {
        return count(contentResolver, "eseguito=?", new String[]{"1"}) > 0;
    }

    /**
     * True when some profile is enabled or started.
     */
    public static boolean hasScheduled(ContentResolver contentResolver) {
        return count(contentResolver, "abilitato=? OR attivo=?", new String[]{"1", "1"}) > 0;
    }

    public static boolean hasEvents(ContentResolver contentResolver) {
        return count(contentResolver, null, null) > 0;
    }

    /**
     * True when an enabled or started profile blocks calls, which needs the phone permissions.
     */
    public static boolean hasCallRules(ContentResolver contentResolver) {
        return count(contentResolver, "bloccoChiamate=? AND (abilitato=? OR attivo=?)",
                new String[]{"1", "1", "1"}) > 0;
    }

    /**
     * The profiles for the list, sorted by the column chosen there (start time by default).
     */
    public static Loader<Cursor> getProfilesCursorLoader(Context context) {
        return new CursorLoader(context, EventsContract.ALIAS_CONTENT_URI, null, null, null,
                AppPreferences.getSortOrder(context));
    }

    /*
     * Writes
     * *********************************************************************************************
     */

    /**
     * The columns the user edits; the state columns have their own setters.
     */
    private static ContentValues toContentValues(ProfileEvent profile) {
        ContentValues values = new ContentValues(13);
        values.put("nomeEvento", profile.title == null ? "" : profile.title);
        values.put("oraInizio", profile.startClock.toString());
        values.put("oraFine", profile.endClock.toString());
        values.put("rrule", profile.description);
        values.put("dataInizio", profile.startMillis);
        values.put("abilitato", profile.enabled ? 1 : 0);
        values.put("vibrazione", profile.vibrateOn ? 1 : 0);
        values.put("wifiOff", profile.wifiOff ? 1 : 0);
        values.put("bluetoothOff", profile.bluetoothOff ? 1 : 0);
        values.put("datiOff", profile.dataOff ? 1 : 0);
        values.put("bloccoChiamate", profile.callBlocking ? 1 : 0);
        values.put("testoSms", profile.smsText);
        values.put("id_luogo", profile.dbId);
        return values;
    }

    /**
     * Stores a new profile and sets its id (-1 when the insert fails).
     */
    public static void addProfile(ContentResolver contentResolver, ProfileEvent profile) {
        Uri resultUri = contentResolver.insert(EventsContract.CONTENT_URI, toContentValues(profile));
        if (resultUri == null || resultUri.toString().equals("SQLiteConstraintException")) {
            profile.startTime = -1;
        } else {
            profile.startTime = ContentUris.parseId(resultUri);
        }
    }

    /**
     * Stores the profile's settings.
     *
     * @return true when its row changed
     */
    public static boolean update(ContentResolver contentResolver, ProfileEvent profile) {
        if (profile.startTime <= 0) {
            return false;
        }
        return contentResolver.update(getContentUri(profile.startTime), toContentValues(profile), null, null) == 1;
    }

    /**
     * Deletes the profile's row.
     *
     * @return true when it was deleted
     */
    public static boolean deleteProfile(ContentResolver contentResolver, ProfileEvent profile) {
        if (profile.startTime <= 0) {
            return false;
        }
        return contentResolver.delete(getContentUri(profile.startTime), null, null) == 1;
    }

    /**
     * Stores the profile after an edit and sets its alarms again. A profile switched off while
     * it runs is stopped; switching a paused profile on or off ends the pause.
     *
     * @return the start of its occurrence in progress or next, 0 when none
     */
    public static long getNextRunTime(Context context, ProfileEvent profile) {
        ContentResolver contentResolver = context.getContentResolver();
        // The object may come from an older cursor: the state is read again from the row.
        ProfileEvent stored = findById(contentResolver, profile.startTime);
        if (stored == null) {
            return 0;
        }
        profile.active = stored.active;
        profile.running = stored.running;
        profile.suspended = stored.suspended;
        profile.disabledUntil = stored.disabledUntil;
        update(contentResolver, profile);
        if (profile.running && !profile.enabled) {
            profile.run(context);
        } else if (profile.isActive() && !profile.running && stored.enabled != profile.enabled) {
            profile.active = false;
            profile.store(contentResolver, "attivo", 0);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        }
        return profile.computeNextRun(context);
    }

    private void store(ContentResolver contentResolver, String column, long value) {
        ContentValues values = new ContentValues(1);
        values.put(column, value);
        contentResolver.update(getContentUri(startTime), values, null, null);
    }

    /*
     * Every profile at once
     * *********************************************************************************************
     */

    /**
     * Switches every profile off and ends its occurrence, giving the device back first.
     */
    public static void disableAll(Context context) {
        for (ProfileEvent profile : getProfileEvents(context)) {
            if (profile.running) {
                profile.enableServices(context);
            }
            profile.disable(context);
        }
    }

    /**
     * Switches off the profiles that have a place (location tracking is no longer allowed).
     */
    public static void disableProfiles(Context context) {
        for (ProfileEvent profile : query(context.getContentResolver(), "id_luogo>?", new String[]{"0"})) {
            if (profile.running) {
                profile.enableServices(context);
            }
            if (profile.enabled || profile.isActive()) {
                profile.disable(context);
            }
        }
    }

    /**
     * Turns call blocking off in every profile.
     */
    public static void resetCallBlocking(ContentResolver contentResolver) {
        ContentValues values = new ContentValues(1);
        values.put("bloccoChiamate", 0);
        contentResolver.update(EventsContract.CONTENT_URI, values, "bloccoChiamate=?", new String[]{"1"});
    }

    /**
     * Clears every profile's state (started, running, queued, turned off) and sets the alarms
     * again.
     */
    public static void resetAll(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        for (ProfileEvent profile : getProfileEvents(context)) {
            profile.setActive(contentResolver, false);
            profile.setRunning(contentResolver, false);
            profile.saveSuspendedState(contentResolver, false);
            profile.saveDisabledState(contentResolver, false);
        }
        resyncAlarms(context);
    }

    /**
     * Sets the alarms of every profile: an occurrence in progress starts at once.
     */
    public static void resyncAlarms(Context context) {
        for (ProfileEvent profile : getProfileEvents(context)) {
            profile.computeNextRun(context);
        }
    }

    /**
     * Tells the profile list and the listeners that the profiles changed.
     */
    public static void updateProfiles(Context context) {
        context.getContentResolver().notifyChange(EventsContract.CONTENT_URI, null);
        BroadcastProviderChanged.updateListeners(context);
    }

    /**
     * At shutdown: the running profile gives the device back, a pause ends, and no profile stays
     * started; restoreAfterShutdown starts again the ones still current.
     */
    public static void disableForShutdown(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        for (ProfileEvent profile : getProfileEvents(context)) {
            if (profile.running) {
                profile.enableServices(context);
            }
            if (profile.running || profile.isActive() || profile.suspended) {
                profile.setActive(contentResolver, false);
                profile.setRunning(contentResolver, false);
                profile.saveSuspendedState(contentResolver, false);
            }
        }
    }

    /**
     * At boot: the alarms are set again, as the system drops them.
     */
    public static void restoreAfterShutdown(Context context) {
        resyncAlarms(context);
    }

    /**
     * After a profile stops: the device gets back what the running profile switched off.
     */
    public static void onProfileStopped(Context context) {
        ProfileEvent profile = getRunningProfile(context.getContentResolver());
        if (profile != null) {
            profile.enableServices(context);
        }
    }

    /*
     * Occurrences
     * *********************************************************************************************
     */

    /**
     * The recurrence's first start: the start date at the start time.
     */
    private long getDtStart() {
        Calendar c = Calendar.getInstance();
        if (startMillis > 0) {
            c.setTimeInMillis(startMillis);
        }
        c.set(Calendar.HOUR_OF_DAY, startClock.hour);
        c.set(Calendar.MINUTE, startClock.minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * Start of the first occurrence at or after the given time, 0 when none.
     */
    private long nextStart(long after) {
        if (isRecurring()) {
            try {
                ICalParser parser = new ICalParser();
                parser.parse(getRrule());
                return parser.nextOccurrence(getDtStart(), after, TimeZone.getDefault());
            } catch (Exception e) {
                return 0;
            }
        }
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(after);
        c.set(Calendar.HOUR_OF_DAY, startClock.hour);
        c.set(Calendar.MINUTE, startClock.minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (c.getTimeInMillis() < after) {
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        return c.getTimeInMillis();
    }

    /**
     * End of the occurrence starting at start: the end time on that day, or on the next day when
     * it is not after the start time.
     */
    private long endOf(long start) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(start);
        c.set(Calendar.HOUR_OF_DAY, endClock.hour);
        c.set(Calendar.MINUTE, endClock.minute);
        if (c.getTimeInMillis() <= start) {
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        return c.getTimeInMillis();
    }

    /**
     * Start of the occurrence in progress at now, 0 when none. An occurrence lasts one day at
     * most, so only those starting in the last day are looked at.
     */
    private long currentStart(long now) {
        long start = nextStart(now - DateUtils.DAY_IN_MILLIS);
        while (start != 0 && start <= now) {
            if (endOf(start) > now) {
                return start;
            }
            start = nextStart(start + 1);
        }
        return 0;
    }

    private boolean isCurrent() {
        return currentStart(System.currentTimeMillis()) != 0;
    }

    /*
     * Alarms
     * *********************************************************************************************
     */

    /**
     * Sets the profile's alarms: the start one (startCategory) at the start of its occurrence in
     * progress (at once, unless it already runs or is turned off) or of its next one (the next to
     * start when skipCurrent), the stop one at its end. A switched-off profile gets no alarm; a
     * started one whose occurrence is over is stopped at once.
     *
     * @return the start of the occurrence, 0 when none
     */
    private long schedule(Context context, boolean skipCurrent, String startCategory) {
        cancel(context);
        long now = System.currentTimeMillis();
        long current = currentStart(now);
        if (current != 0 && !skipCurrent && (isActive() || running || !isDisabled())) {
            if (!running && !isActive()) {
                AlarmScheduler.setEventAlarm(context, startCategory, startTime, now);
            }
            AlarmScheduler.setEventAlarm(context, STOP_ALARM, startTime, endOf(current));
            return current;
        }
        if (current == 0 && !skipCurrent && isActive()) {
            AlarmScheduler.setEventAlarm(context, STOP_ALARM, startTime, now);
            return 0;
        }
        if (!enabled) {
            return 0;
        }
        long next = nextStart(current != 0 ? current + 1 : now);
        if (next == 0) {
            return 0;
        }
        AlarmScheduler.setEventAlarm(context, startCategory, startTime, next);
        AlarmScheduler.setEventAlarm(context, STOP_ALARM, startTime, endOf(next));
        return next;
    }

    @Override
    public long computeNextRun(Context context) {
        return schedule(context, false, NEXT_ALARM);
    }

    @Override
    public void reschedule(Context context, boolean forceRecreate) {
        schedule(context, false, START_ALARM);
    }

    /**
     * The profile may run again in its occurrence in progress: no longer turned off, alarms set.
     */
    @Override
    public void activate(Context context) {
        saveDisabledState(context.getContentResolver(), false);
        computeNextRun(context);
    }

    /**
     * Ends the profile's occurrence: not started, running or queued (a pause ends), and the
     * notification of a started one goes. Its alarms are cancelled either way (cancelAlarm or not):
     * a profile without rule is then switched off, any other gets the alarms of its next occurrence.
     */
    @Override
    public void deactivate(Context context, boolean cancelAlarm) {
        ContentResolver contentResolver = context.getContentResolver();
        boolean wasActive = isActive();
        setActive(contentResolver, false);
        setRunning(contentResolver, false);
        saveSuspendedState(contentResolver, false);
        suspended = false;
        // The events service's own notification stays: a foreground one is not cancelled.
        if (wasActive) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        }
        if (!isRecurring()) {
            updateEnabled(contentResolver, false);
            cancel(context);
            return;
        }
        schedule(context, true, NEXT_ALARM);
    }

    @Override
    public void cancel(Context context) {
        AlarmScheduler.cancelEventAlarm(context, START_ALARM, startTime);
        AlarmScheduler.cancelEventAlarm(context, NEXT_ALARM, startTime);
        AlarmScheduler.cancelEventAlarm(context, STOP_ALARM, startTime);
    }

    /**
     * Stops the profile if it runs, cancels its alarms and deletes its row.
     */
    @Override
    public void delete(Context context) {
        if (running) {
            run(context);
        }
        cancel(context);
        deleteProfile(context.getContentResolver(), this);
    }

    /*
     * State
     * *********************************************************************************************
     */

    @Override
    public TriggerType getType() {
        return TriggerType.INTERNAL_PROFILE_SCHEDULER;
    }

    /**
     * True when the profile should run now: an occurrence is in progress and the profile is not
     * disabled.
     */
    @Override
    public boolean isPending() {
        return !isDisabled() && isCurrent();
    }

    /**
     * True when the profile is switched off, or turned off for its occurrence.
     */
    @Override
    public boolean isDisabled() {
        return !enabled || disabledUntil > System.currentTimeMillis();
    }

    /**
     * True when the profile has no occurrence in progress that may run.
     */
    @Override
    public boolean isValid() {
        return !isPending();
    }

    /**
     * True when an occurrence is in progress.
     */
    @Override
    public boolean start(Context context, boolean calConByFileButton) {
        return isCurrent();
    }

    /**
     * True when no occurrence is in progress.
     */
    @Override
    public boolean stop(Context context, boolean calConByFileButton) {
        return !isCurrent();
    }

    /**
     * @throws DtEndNotValidException when the profile runs but its occurrence is over, or has no
     *                                occurrence in progress or to come
     */
    @Override
    public void validateDtEnd(Context context) throws DtEndNotValidException {
        long now = System.currentTimeMillis();
        long current = currentStart(now);
        if (running && current == 0) {
            throw new DtEndNotValidException("Profile " + startTime + ": runs after the end of its occurrence");
        }
        if (current == 0 && nextStart(now) == 0) {
            throw new DtEndNotValidException("Profile " + startTime + ": no occurrence left for rule " + getRrule());
        }
    }

    /**
     * True when the profile has a place, so it runs through location tracking.
     */
    @Override
    public boolean hasPlace(Context context) {
        return isSaved();
    }

    /**
     * The profile's place, or null.
     */
    @Override
    public LocationData loadPlace(ContentResolver contentResolver) {
        if (!isSaved()) {
            return null;
        }
        return LocationStore.findById(contentResolver, dbId);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void setRunning(ContentResolver contentResolver, boolean running) {
        this.running = running;
        store(contentResolver, "eseguito", running ? 1 : 0);
    }

    /**
     * Stores the active flag. A paused profile that stops being active is no longer paused: it
     * is enabled again.
     */
    public void setActive(ContentResolver contentResolver, boolean active) {
        if (!active && isPaused() && !running) {
            updateEnabled(contentResolver, true);
        }
        this.active = active;
        store(contentResolver, "attivo", active ? 1 : 0);
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    /**
     * Stores whether the profile waits in ServiceEventsHandler's queue.
     */
    public void saveSuspendedState(ContentResolver contentResolver, boolean suspended) {
        store(contentResolver, "sospeso", suspended ? 1 : 0);
    }

    /**
     * Turns the profile off (or on again) for its occurrence in progress, or the next one.
     */
    public void setDisabled(boolean disabled) {
        if (!disabled) {
            disabledUntil = 0;
            return;
        }
        long now = System.currentTimeMillis();
        long current = currentStart(now);
        long start = current != 0 ? current : nextStart(now);
        disabledUntil = start != 0 ? endOf(start) : 0;
    }

    /**
     * setDisabled, stored.
     */
    public void saveDisabledState(ContentResolver contentResolver, boolean disabled) {
        setDisabled(disabled);
        store(contentResolver, "disattivato", disabledUntil);
    }

    /**
     * Stores the enabled flag; a started profile that is not enabled is paused.
     */
    @Override
    public void updateEnabled(ContentResolver contentResolver, boolean enabled) {
        this.enabled = enabled;
        store(contentResolver, "abilitato", enabled ? 1 : 0);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The profile starts: stored as running, and its settings applied (saveState keeps the
     * device's state for when it stops).
     */
    public void markStarted(Context context, boolean saveState) {
        disableServices(context, saveState);
        setRunning(context.getContentResolver(), true);
    }

    /**
     * The profile has stopped: stored as not running, and its notification goes (the events
     * service's foreground one is not cancelled here).
     */
    public void markStopped(Context context) {
        setRunning(context.getContentResolver(), false);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }

    /**
     * Starts the profile now: stored as started and running, its settings applied; with
     * showInStatusbar its notification is posted.
     */
    @Override
    public void apply(Context context, boolean showInStatusbar) {
        setActive(context.getContentResolver(), true);
        markStarted(context, true);
        if (showInStatusbar) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .notify(NOTIFICATION_ID, buildNotification(context, false));
        }
    }

    /**
     * After a pause: the device comes back, the profile no longer runs, and the notification
     * shows it paused with its resume button.
     */
    public void handleProfilePaused(Context context) {
        enableServices(context);
        setRunning(context.getContentResolver(), false);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(NOTIFICATION_ID, buildNotification(context, false));
    }

    /**
     * Stops the profile now if it is started or queued, and the events service with it.
     */
    @Override
    public void run(Context context) {
        if (ServiceEventsHandler.handleProfileEvent(context, false, this, true, true)) {
            ServiceEventsHandler.stopEventsService(context);
        }
    }

    /**
     * Ringer silent or vibrate (saveState: the ringer's state is kept for enableServices), and
     * Wi-Fi, Bluetooth and mobile data off when the profile says so.
     */
    @Override
    public void disableServices(Context context, boolean saveState) {
        try {
            DeviceControl.setRingerMode(context, vibrateOn, saveState);
        } catch (Android7NotAllowedDNDException e) {
            AppLogger.logInfo(context, "ProfileEvent", "disableServices() => " + e.getMessage());
        }
        if (wifiOff) DeviceControl.setWifiEnabled(context, false);
        if (bluetoothOff) DeviceControl.setBluetoothEnabled(context, false);
        if (dataOff) DeviceControl.setMobileDataEnabled(context, false);
    }

    /**
     * Brings back the ringer and the Wi-Fi, Bluetooth and mobile data the profile switched off.
     */
    @Override
    public void enableServices(Context context) {
        try {
            DeviceControl.restoreRingerMode(context);
        } catch (Android7NotAllowedDNDException e) {
            AppLogger.logInfo(context, "ProfileEvent", "enableServices() => " + e.getMessage());
        }
        if (wifiOff) DeviceControl.setWifiEnabled(context, true);
        if (bluetoothOff) DeviceControl.setBluetoothEnabled(context, true);
        if (dataOff) DeviceControl.setMobileDataEnabled(context, true);
    }

    /**
     * True while the profile runs with its call blocking on, so calls go through the call
     * screening (the profile's counterpart of the calendar's call blocking switch).
     */
    public boolean requiresService() {
        return running && callBlocking;
    }

    /**
     * The ringer mode the profile sets: vibrate (true) or silent.
     */
    public Boolean getRingerMode() {
        return vibrateOn;
    }

    /**
     * The profile's notification; isTimeout lets it vibrate and sound, and a paused profile
     * shows its resume button.
     */
    @Override
    public Notification buildNotification(Context context, boolean isTimeout) {
        long now = System.currentTimeMillis();
        long start = currentStart(now);
        if (start == 0) {
            start = nextStart(now);
        }
        if (start == 0) {
            start = getDtStart();
        }
        return NotificationHelper.buildEventNotification(context, title == null ? "" : title,
                TimeUtils.formatTime(context, start), TimeUtils.formatTime(context, endOf(start)),
                startTime, false, false, isPaused(), isTimeout, isSaved() ? locationName : null);
    }

    /**
     * The time span, e.g. "09:00 - 10:00".
     */
    @Override
    public String getSubText() {
        return startClock + " - " + endClock;
    }

    /*
     * Fields shown and edited in the profile list
     * *********************************************************************************************
     */

    public TimeOfDay getStartClock() {
        return startClock;
    }

    public TimeOfDay getEndClock() {
        return endClock;
    }

    public String getRrule() {
        return description;
    }

    /**
     * The recurrence rule (RFC 5545 RRULE); null for a profile that runs once.
     */
    public void setRrule(String rrule) {
        this.description = rrule;
    }

    @Override
    public boolean isRecurring() {
        return hasDescription();
    }

    public long getStartMillis() {
        return startMillis;
    }

    public void setStartMillis(long startMillis) {
        this.startMillis = startMillis;
    }

    /**
     * The rule in words, e.g. "Weekly on Monday"; empty for a profile that runs once.
     */
    public CharSequence getRecurrenceText(Context context) {
        if (!isRecurring()) {
            return "";
        }
        try {
            ICalParser parser = new ICalParser();
            parser.parse(getRrule());
            long dtStart = getDtStart();
            parser.startDate = new Time();
            parser.startDate.set(dtStart);
            return RecurrenceText.describeRecurrence(context, context.getResources(), parser, true, dtStart);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * When a profile without rule runs: "NOW" while its occurrence is in progress, "TODAY" when
     * it starts later today, "TOMORROW" otherwise.
     */
    public String getTimeLabel() {
        long now = System.currentTimeMillis();
        if (currentStart(now) != 0) {
            return "NOW";
        }
        return DateUtils.isToday(nextStart(now)) ? "TODAY" : "TOMORROW";
    }

    /**
     * True while the profile is started.
     */
    public boolean isHighlighted() {
        return isActive();
    }

    public String getSmsText() {
        return smsText;
    }

    public void setSmsText(String smsText) {
        this.smsText = smsText;
    }

    public boolean isCallBlocking() {
        return callBlocking;
    }

    public void setCallBlocking(boolean callBlocking) {
        this.callBlocking = callBlocking;
    }

    public boolean isVibrateOn() {
        return vibrateOn;
    }

    public void setVibrateOn(boolean vibrateOn) {
        this.vibrateOn = vibrateOn;
    }

    public boolean isWifiOff() {
        return wifiOff;
    }

    public void setWifiOff(boolean wifiOff) {
        this.wifiOff = wifiOff;
    }

    public boolean isBluetoothOff() {
        return bluetoothOff;
    }

    public void setBluetoothOff(boolean bluetoothOff) {
        this.bluetoothOff = bluetoothOff;
    }

    public boolean isDataOff() {
        return dataOff;
    }

    public void setDataOff(boolean dataOff) {
        this.dataOff = dataOff;
    }

    /**
     * Name of the profile's place, as read from profiliJoinLuoghi.
     */
    public String getLocationName() {
        return locationName;
    }

    @Override
    public String toString() {
        return "ProfileEvent{id=" + startTime + ", title=" + title + ", " + getSubText()
                + (isRecurring() ? ", rrule=" + getRrule() : "") + ", place=" + dbId + "}";
    }
}
