package com.garvidex.garvidex.preferences;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;

import androidx.preference.PreferenceManager;

import com.garvidex.garvidex.free.R;

/**
 * The app's settings and saved state, in the default SharedPreferences (the file the backup
 * copies); the round widget's state is in the file "widgetGarvidex". A value that a settings
 * screen shows (X50, Z01, A1278, A03, W763, ...) is kept under the preference's own key, so the
 * screen and these methods read and write the same value. Where the code sets a value under one
 * name and reads it under another, both names use one key.
 */
public final class AppPreferences {

    private static final String WIDGET_PREFERENCES = "widgetGarvidex";

    // Settings screens
    private static final String KEY_EMERGENCY_CALLS = "X50";
    private static final String KEY_CALL_CONTACTS_OPTION = "Z01";
    private static final String KEY_CONTACTS_OPTION = "Q01";
    private static final String KEY_BLOCK_HIDDEN = "K010";
    private static final String KEY_BLOCK_UNKNOWN = "WE52";
    private static final String KEY_SPAM_BLOCKER = "A19";
    private static final String KEY_SERVICE_NOTIFICATION = "A1278";
    private static final String KEY_VIBRATION = "A06";
    private static final String KEY_LED = "A03";
    private static final String KEY_RINGTONE_VOLUME = "W763";
    private static final String KEY_CUSTOM_SOUND = "X01";
    private static final String KEY_SOUND = "A486";
    private static final String KEY_MUTE_MUSIC = "A21";
    private static final String KEY_QUICK_START_VIBRATE = "quick_start_vibrate";
    private static final String KEY_STOP_QUICK_START_ON_RINGER = "quick_start_stop_on_ringer_change";
    private static final String KEY_LOCATION_NOTICE = "location_notice";
    private static final String KEY_STORAGE_DIALOG = "DIALOG_EX_STORAGE_PERMISSION";

    // Ringer, volumes and radios saved by DeviceControl
    private static final String KEY_RINGER_STATE_SAVED = "ringer_state_saved";
    private static final String KEY_SAVED_RINGER_MODE = "saved_ringer_mode";
    private static final String KEY_SAVED_INTERRUPTION_FILTER = "saved_interruption_filter";
    private static final String KEY_RING_ALARM_VOLUMES_SAVED = "ring_alarm_volumes_saved";
    private static final String KEY_MUSIC_MUTED = "music_muted";
    private static final String KEY_SAVED_MUSIC_VOLUME = "saved_music_volume";
    private static final String KEY_SAVED_RING_VOLUME = "saved_ring_volume";
    private static final String KEY_SAVED_NOTIFICATION_VOLUME = "saved_notification_volume";
    private static final String KEY_SAVED_ALARM_VOLUME = "saved_alarm_volume";
    private static final String KEY_PREVIEW_ALARM_VOLUME = "preview_alarm_volume";
    private static final String KEY_SAVED_WIFI = "saved_wifi_state";
    private static final String KEY_SAVED_BLUETOOTH = "saved_bluetooth_state";
    private static final String KEY_SAVED_MOBILE_DATA = "saved_mobile_data_state";
    private static final String KEY_RINGTONE_LOOPING = "ringtone_looping";
    private static final String KEY_DND = "dnd_enabled";
    private static final String KEY_DND_MODE = "dnd_mode";

    // Notifications
    private static final String KEY_LED_COLOR = "led_color";
    private static final String KEY_ALARMS_ERROR_NOTIFIED = "alarms_error_notified";
    private static final String KEY_APP_RATED = "app_rated";
    private static final String KEY_RATE_REMINDER_TIME = "rate_reminder_time";
    private static final String KEY_EVENT_NOTIFICATION_REMOVED = "event_notification_removed";
    private static final String KEY_MISSED_CALL_NOTIFICATION = "missed_call_notification";
    private static final String KEY_MISSED_CALL_CANCEL = "missed_call_cancel";
    private static final String KEY_SHOW_UPDATE_NOTIFICATION = "show_update_notification";

    // Quick start and widget
    private static final String KEY_QUICK_START_RUNNING = "quick_start_running";
    private static final String KEY_QUICK_START_DURATION = "quick_start_duration";
    private static final String KEY_QUICK_START_END_TIME = "quick_start_end_time";
    private static final String KEY_QUICK_START_INFINITE = "quick_start_infinite";
    private static final String KEY_QUICK_START_DEVICE_OPTION = "quick_start_device_option";
    private static final String KEY_QUICK_START_EXTRA_OPTION = "quick_start_extra_option";
    private static final String KEY_QUICK_START_SERVICE = "quick_start_service_required";
    private static final String KEY_QUICK_MENU_OPEN = "quick_menu_open";
    private static final String KEY_WIDGET_TIMER_START = "widget_timer_start";
    private static final String KEY_WIDGET_VIBRATE = "widget_vibrate_mode";

    // Calls
    private static final String KEY_IDLE_STATE = "call_idle_state";
    private static final String KEY_RINGING_EXECUTED = "call_ringing_executed";
    private static final String KEY_OFF_HOOK_EXECUTED = "call_off_hook_executed";
    private static final String KEY_INCOMING_NUMBER = "call_incoming_number";
    private static final String KEY_IN_CALL_EVENT = "call_in_event";
    private static final String KEY_CALL_OPTION = "call_option";
    private static final String KEY_CALL_BLOCKING = "calendar_call_blocking";
    private static final String KEY_CALL_SCREENING = "call_screening";
    private static final String KEY_CALL_SCREENING_LOG = "call_screening_log";
    private static final String KEY_SKIP_RINGER_CHANGE = "skip_ringer_change";
    private static final String KEY_EMERGENCY_CALLS_NUMBER = "emergency_calls_number";
    private static final String KEY_EMERGENCY_CALLS_MINUTES = "emergency_calls_minutes";
    private static final String KEY_EMERGENCY_CALLS_MINUTES_INDEX = "emergency_calls_minutes_index";

    // Calendar
    private static final String KEY_CALENDAR = "calendar_enabled";
    private static final String KEY_CALENDAR_INFO_DIALOG = "calendar_info_dialog";
    private static final String KEY_CALENDAR_VIBRATE = "calendar_vibrate";
    private static final String KEY_CALENDAR_WIFI_OFF = "calendar_wifi_off";
    private static final String KEY_CALENDAR_BLUETOOTH_OFF = "calendar_bluetooth_off";
    private static final String KEY_CALENDAR_DATA_OFF = "calendar_data_off";
    private static final String KEY_EVENT_OFFSET = "calendar_event_offset";
    private static final String KEY_MINUTES_BEFORE_INDEX = "calendar_minutes_before_index";
    private static final String KEY_MINUTES_AFTER_INDEX = "calendar_minutes_after_index";
    private static final String KEY_CALENDAR_LOCATION = "calendar_location";
    private static final String KEY_RADIUS = "calendar_radius";
    private static final String KEY_CALENDAR_SMS = "calendar_sms";
    private static final String KEY_DEFAULT_SMS_TEXT = "default_sms_text";
    private static final String KEY_INCLUDE = "rule_include";
    private static final String KEY_INCLUDE_KEYWORDS = "rule_include_keywords";
    private static final String KEY_EXCLUDE = "rule_exclude";
    private static final String KEY_EXCLUDE_KEYWORDS = "rule_exclude_keywords";
    private static final String KEY_ALL_DAY_EXCLUDED = "rule_all_day_excluded";
    private static final String KEY_ELIGIBLE_ORDER = "eligible_events_order";

    // Lists, location, misc
    private static final String KEY_WHITELIST_ORDER = "whitelist_order";
    private static final String KEY_WHITELIST_CALENDAR_ORDER = "whitelist_calendar_order";
    private static final String KEY_PROFILES_ORDER = "profiles_order";
    private static final String KEY_LOCATION_INTERVAL = "location_interval";
    private static final String KEY_LOCATION_PRIORITY = "location_priority";
    private static final String KEY_EVENT_LIST_RESTORE = "event_list_restore";
    private static final String KEY_TASK_REMOVED = "task_removed";
    private static final String KEY_PENDING_PROFILE_ID = "pending_profile_id";
    private static final String KEY_PRIVACY_ACCEPTED = "privacy_accepted";

    /**
     * The minutes that the calendar offset pickers show, by index.
     */
    private static final int[] OFFSET_MINUTES = {5, 10, 15, 20, 30, 60};

    private AppPreferences() {
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static SharedPreferences widgetPrefs(Context context) {
        return context.getSharedPreferences(WIDGET_PREFERENCES, Context.MODE_PRIVATE);
    }

    private static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    private static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    private static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    private static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    // ---------------------------------------------------------------------------------------
    // Ringer mode, interruption filter and volumes saved before an event silences the phone

    /**
     * True from the first save of the ringer state until restoreRingerMode clears it.
     */
    public static boolean isRingerStateAlreadySaved(Context context) {
        return prefs(context).getBoolean(KEY_RINGER_STATE_SAVED, false);
    }

    public static void setRingerStateSaved(Context context, boolean saved) {
        putBoolean(context, KEY_RINGER_STATE_SAVED, saved);
    }

    public static void saveRingerMode(int mode, Context context) {
        putInt(context, KEY_SAVED_RINGER_MODE, mode);
    }

    public static int getSavedRingerMode(Context context) {
        return prefs(context).getInt(KEY_SAVED_RINGER_MODE, AudioManager.RINGER_MODE_NORMAL);
    }

    /**
     * True once a ringer mode has been stored. A key of its own: the "state saved" flag is cleared
     * just before restoreRingerMode reads this one.
     */
    public static boolean isRingerModeSaved(Context context) {
        return prefs(context).contains(KEY_SAVED_RINGER_MODE);
    }

    public static void saveInterruptionFilter(int filter, Context context) {
        putInt(context, KEY_SAVED_INTERRUPTION_FILTER, filter);
    }

    public static int getSavedInterruptionFilter(Context context) {
        return prefs(context).getInt(KEY_SAVED_INTERRUPTION_FILTER, NotificationManager.INTERRUPTION_FILTER_ALL);
    }

    public static void setRingAndAlarmVolumesSaved(Context context, boolean saved) {
        putBoolean(context, KEY_RING_ALARM_VOLUMES_SAVED, saved);
    }

    public static boolean areRingAndAlarmVolumesSaved(Context context) {
        return prefs(context).getBoolean(KEY_RING_ALARM_VOLUMES_SAVED, false);
    }

    /**
     * Set when the music stream is muted; the music volume is restored only while it is set.
     */
    public static void setVolumesMuted(Context context, boolean muted) {
        putBoolean(context, KEY_MUSIC_MUTED, muted);
    }

    public static boolean areStreamVolumesSaved(Context context) {
        return prefs(context).getBoolean(KEY_MUSIC_MUTED, false);
    }

    /**
     * The saved stream volumes read -1 when none was saved.
     */
    public static void saveMusicVolume(int volume, Context context) {
        putInt(context, KEY_SAVED_MUSIC_VOLUME, volume);
    }

    public static int getSavedMusicVolume(Context context) {
        return prefs(context).getInt(KEY_SAVED_MUSIC_VOLUME, -1);
    }

    public static void saveRingVolume(int volume, Context context) {
        putInt(context, KEY_SAVED_RING_VOLUME, volume);
    }

    public static int getSavedRingVolume(Context context) {
        return prefs(context).getInt(KEY_SAVED_RING_VOLUME, -1);
    }

    public static void saveNotificationVolume(int volume, Context context) {
        putInt(context, KEY_SAVED_NOTIFICATION_VOLUME, volume);
    }

    public static int getSavedNotificationVolume(Context context) {
        return prefs(context).getInt(KEY_SAVED_NOTIFICATION_VOLUME, -1);
    }

    /**
     * DeviceControl's slot for STREAM_NOTIFICATION. Not the settings preview's alarm volume, which
     * has a key of its own (setSavedAlarmVolume).
     */
    public static void saveAlarmVolume(int volume, Context context) {
        putInt(context, KEY_SAVED_ALARM_VOLUME, volume);
    }

    public static int getSavedAlarmVolume(Context context) {
        return prefs(context).getInt(KEY_SAVED_ALARM_VOLUME, -1);
    }

    /**
     * The STREAM_ALARM volume before the settings screen's ringtone preview.
     */
    public static void setSavedAlarmVolume(int volume, Context context) {
        putInt(context, KEY_PREVIEW_ALARM_VOLUME, volume);
    }

    public static int getSavedVolume(int defaultVolume, Context context) {
        return prefs(context).getInt(KEY_PREVIEW_ALARM_VOLUME, defaultVolume);
    }

    /**
     * Wi-Fi, Bluetooth and mobile data: the state saved before an event switches them off is the
     * one put back when it ends.
     */
    public static void saveWifiState(boolean enabled, Context context) {
        putBoolean(context, KEY_SAVED_WIFI, enabled);
    }

    public static boolean isWifiEnabledForProfile(Context context) {
        return prefs(context).getBoolean(KEY_SAVED_WIFI, true);
    }

    public static void saveBluetoothState(boolean enabled, Context context) {
        putBoolean(context, KEY_SAVED_BLUETOOTH, enabled);
    }

    public static boolean isBluetoothEnabledForProfile(Context context) {
        return prefs(context).getBoolean(KEY_SAVED_BLUETOOTH, true);
    }

    public static void saveMobileDataState(boolean enabled, Context context) {
        putBoolean(context, KEY_SAVED_MOBILE_DATA, enabled);
    }

    public static boolean isMobileDataEnabledForProfile(Context context) {
        return prefs(context).getBoolean(KEY_SAVED_MOBILE_DATA, true);
    }

    /**
     * The volume of the ringtone played for allowed callers, 0-100 (the W763 slider).
     */
    public static int getRingtoneVolume(Context context) {
        return prefs(context).getInt(KEY_RINGTONE_VOLUME, 50);
    }

    public static boolean isRingtoneLooping(Context context) {
        return prefs(context).getBoolean(KEY_RINGTONE_LOOPING, false);
    }

    /**
     * Mute the music stream too when the ringer is silenced (A21).
     */
    public static boolean isMuteMusicEnabled(Context context) {
        return prefs(context).getBoolean(KEY_MUTE_MUSIC, false);
    }

    public static boolean isDndEnabledForProfile(Context context) {
        return prefs(context).getBoolean(KEY_DND, false);
    }

    /**
     * 2 = priority only; any other value = alarms only (or none, through the listener).
     */
    public static int getDndMode(Context context) {
        return prefs(context).getInt(KEY_DND_MODE, 1);
    }

    /**
     * The ringtone URI chosen in the settings (A20-BIS), read by DeviceControl as "X01". Null
     * when never chosen.
     */
    public static String getCustomSoundUri(Context context) {
        return prefs(context).getString(KEY_CUSTOM_SOUND, null);
    }

    public static void setCustomSoundUri(String uri, Context context) {
        putString(context, KEY_CUSTOM_SOUND, uri);
    }

    // ---------------------------------------------------------------------------------------
    // Notifications

    /**
     * The service notification switch (A1278): the events service runs in the foreground.
     */
    public static boolean isForegroundServiceEnabled(Context context) {
        return prefs(context).getBoolean(KEY_SERVICE_NOTIFICATION, true);
    }

    /**
     * The LED switch (A03), under which the LED colour can be chosen.
     */
    public static boolean isLedEnabled(Context context) {
        return prefs(context).getBoolean(KEY_LED, false);
    }

    public static int getLedColor(Context context) {
        return prefs(context).getInt(KEY_LED_COLOR, Color.GREEN);
    }

    public static void setLedColor(int color, Context context) {
        putInt(context, KEY_LED_COLOR, color);
    }

    /**
     * Vibrate when an event ends (A06).
     */
    public static boolean isVibrationEnabled(Context context) {
        return prefs(context).getBoolean(KEY_VIBRATION, false);
    }

    /**
     * Play a sound when an event ends (A486).
     */
    public static boolean isSoundEnabled(Context context) {
        return prefs(context).getBoolean(KEY_SOUND, false);
    }

    public static boolean isAlarmsErrorNotified(Context context) {
        return prefs(context).getBoolean(KEY_ALARMS_ERROR_NOTIFIED, false);
    }

    public static void setAlarmsErrorNotified(Context context, boolean notified) {
        putBoolean(context, KEY_ALARMS_ERROR_NOTIFIED, notified);
    }

    public static void setAppRated(boolean rated, Context context) {
        putBoolean(context, KEY_APP_RATED, rated);
    }

    public static void setRateReminderTime(long time, Context context) {
        putLong(context, KEY_RATE_REMINDER_TIME, time);
    }

    public static void setEventNotificationRemoved(boolean removed, Context context) {
        putBoolean(context, KEY_EVENT_NOTIFICATION_REMOVED, removed);
    }

    public static boolean isMissedCallNotificationEnabled(Context context) {
        return prefs(context).getBoolean(KEY_MISSED_CALL_NOTIFICATION, true);
    }

    public static boolean isMissedCallCancelEnabled(Context context) {
        return prefs(context).getBoolean(KEY_MISSED_CALL_CANCEL, false);
    }

    public static void setShowUpdateNotification(boolean show, Context context) {
        putBoolean(context, KEY_SHOW_UPDATE_NOTIFICATION, show);
    }

    // ---------------------------------------------------------------------------------------
    // Quick start and widgets

    public static boolean isQuickStartRunning(Context context) {
        return prefs(context).getBoolean(KEY_QUICK_START_RUNNING, false);
    }

    public static void setQuickStartRunning(boolean running, Context context) {
        putBoolean(context, KEY_QUICK_START_RUNNING, running);
    }

    /**
     * Same flag as isQuickStartRunning.
     */
    public static boolean isEventsServiceRunning(Context context) {
        return isQuickStartRunning(context);
    }

    /**
     * The quick start is the manual mode: same flag as isQuickStartRunning.
     */
    public static boolean isManualModeActive(Context context) {
        return isQuickStartRunning(context);
    }

    /**
     * Minutes; 0 = until stopped.
     */
    public static int getQuickStartDuration(Context context) {
        return prefs(context).getInt(KEY_QUICK_START_DURATION, 0);
    }

    public static void setQuickStartDuration(int minutes, Context context) {
        putInt(context, KEY_QUICK_START_DURATION, minutes);
    }

    public static long getQuickStartEndTime(Context context) {
        return prefs(context).getLong(KEY_QUICK_START_END_TIME, 0);
    }

    public static void setQuickStartEndTime(long time, Context context) {
        putLong(context, KEY_QUICK_START_END_TIME, time);
    }

    /**
     * Same value as getQuickStartEndTime.
     */
    public static long getSilenceEndTime(Context context) {
        return getQuickStartEndTime(context);
    }

    public static void setQuickStartInfinite(boolean infinite, Context context) {
        putBoolean(context, KEY_QUICK_START_INFINITE, infinite);
    }

    /**
     * True while a quick start without end runs (the flag setQuickStartInfinite writes).
     */
    public static boolean isServiceRunning(Context context) {
        return prefs(context).getBoolean(KEY_QUICK_START_INFINITE, false);
    }

    /**
     * The quick start vibrates instead of silencing; the round widget's audio button sets it.
     */
    public static boolean isQuickStartVibrateEnabled(Context context) {
        return prefs(context).getBoolean(KEY_QUICK_START_VIBRATE, false);
    }

    public static void setVibrateMode(Context context, boolean vibrate) {
        putBoolean(context, KEY_QUICK_START_VIBRATE, vibrate);
    }

    public static boolean isQuickStartDeviceOptionEnabled(Context context) {
        return prefs(context).getBoolean(KEY_QUICK_START_DEVICE_OPTION, false);
    }

    public static boolean isQuickStartExtraOptionEnabled(Context context) {
        return prefs(context).getBoolean(KEY_QUICK_START_EXTRA_OPTION, false);
    }

    public static boolean isQuickStartServiceRequired(Context context) {
        return prefs(context).getBoolean(KEY_QUICK_START_SERVICE, false);
    }

    public static boolean isQuickMenuOpen(Context context) {
        return prefs(context).getBoolean(KEY_QUICK_MENU_OPEN, false);
    }

    public static void setQuickMenuOpen(Boolean open, Context context) {
        putBoolean(context, KEY_QUICK_MENU_OPEN, open);
    }

    /**
     * A ringer change by hand ends the quick start.
     */
    public static boolean isStopQuickStartOnRingerChange(Context context) {
        return prefs(context).getBoolean(KEY_STOP_QUICK_START_ON_RINGER, false);
    }

    /**
     * When the round widget's timer started; 0 = no timer.
     */
    public static long getWidgetTimerStart(Context context) {
        return widgetPrefs(context).getLong(KEY_WIDGET_TIMER_START, 0);
    }

    public static void setWidgetTimerStart(Context context, long time) {
        widgetPrefs(context).edit().putLong(KEY_WIDGET_TIMER_START, time).apply();
    }

    public static boolean isWidgetVibrateMode(Context context) {
        return widgetPrefs(context).getBoolean(KEY_WIDGET_VIBRATE, false);
    }

    public static void setWidgetVibrateMode(Context context, boolean vibrate) {
        widgetPrefs(context).edit().putBoolean(KEY_WIDGET_VIBRATE, vibrate).apply();
    }

    // ---------------------------------------------------------------------------------------
    // Calls: the state of the call in progress, shared by ServiceCallScreening and
    // CallStateListener, and the call settings

    /**
     * True while no incoming call is being handled.
     */
    public static boolean isIdleState(Context context) {
        return prefs(context).getBoolean(KEY_IDLE_STATE, true);
    }

    public static void setIdleState(boolean idle, Context context) {
        putBoolean(context, KEY_IDLE_STATE, idle);
    }

    public static boolean isRingingExecuted(Context context) {
        return prefs(context).getBoolean(KEY_RINGING_EXECUTED, false);
    }

    public static void setRingingExecuted(boolean executed, Context context) {
        putBoolean(context, KEY_RINGING_EXECUTED, executed);
    }

    /**
     * Same flag as setRingingExecuted.
     */
    public static void setCallRinging(boolean ringing, Context context) {
        setRingingExecuted(ringing, context);
    }

    public static boolean isOffHookExecuted(Context context) {
        return prefs(context).getBoolean(KEY_OFF_HOOK_EXECUTED, false);
    }

    public static void setOffHookExecuted(boolean executed, Context context) {
        putBoolean(context, KEY_OFF_HOOK_EXECUTED, executed);
    }

    /**
     * Same flag as setOffHookExecuted.
     */
    public static void setCallAnswered(boolean answered, Context context) {
        setOffHookExecuted(answered, context);
    }

    /**
     * "-1" when no valid number is stored (a null number removes it).
     */
    public static String getIncomingNumber(Context context) {
        return prefs(context).getString(KEY_INCOMING_NUMBER, "-1");
    }

    public static void setIncomingNumber(String number, Context context) {
        putString(context, KEY_INCOMING_NUMBER, number);
    }

    /**
     * Same value as setIncomingNumber.
     */
    public static void setLastIncomingNumber(String number, Context context) {
        setIncomingNumber(number, context);
    }

    public static boolean isInCallEvent(Context context) {
        return prefs(context).getBoolean(KEY_IN_CALL_EVENT, false);
    }

    public static void setCallEventFlag(boolean inEvent, Context context) {
        putBoolean(context, KEY_IN_CALL_EVENT, inEvent);
    }

    /**
     * Blocking of hidden numbers (K010), of numbers not in the contacts (WE52) and of spam (A19).
     */
    public static boolean isBlockHiddenNumbersEnabled(Context context) {
        return prefs(context).getBoolean(KEY_BLOCK_HIDDEN, false);
    }

    public static boolean isBlockUnknownNumbersEnabled(Context context) {
        return prefs(context).getBoolean(KEY_BLOCK_UNKNOWN, false);
    }

    public static boolean isSpamBlockerEnabled(Context context) {
        return prefs(context).getBoolean(KEY_SPAM_BLOCKER, false);
    }

    /**
     * The call option, which needs the phone permissions.
     */
    public static boolean isCallOptionEnabled(Context context) {
        return prefs(context).getBoolean(KEY_CALL_OPTION, false);
    }

    public static void setCallOptionEnabled(boolean enabled, Context context) {
        putBoolean(context, KEY_CALL_OPTION, enabled);
    }

    /**
     * Same flag as isCallOptionEnabled.
     */
    public static boolean requiresPhonePermissions(Context context) {
        return isCallOptionEnabled(context);
    }

    /**
     * The call and contacts option (Z01), which needs the phone and contacts permissions.
     */
    public static boolean isCallContactsOptionEnabled(Context context) {
        return prefs(context).getBoolean(KEY_CALL_CONTACTS_OPTION, false);
    }

    public static void setCallContactsOptionEnabled(boolean enabled, Context context) {
        putBoolean(context, KEY_CALL_CONTACTS_OPTION, enabled);
    }

    /**
     * Same flag as isCallContactsOptionEnabled.
     */
    public static boolean requiresPhoneAndContactsPermissions(Context context) {
        return isCallContactsOptionEnabled(context);
    }

    /**
     * The option that needs the contacts permission (Q01).
     */
    public static void setContactsOptionEnabled(Context context, boolean enabled) {
        putBoolean(context, KEY_CONTACTS_OPTION, enabled);
    }

    /**
     * Call blocking during calendar events.
     */
    public static boolean isCallBlockingEnabled(Context context) {
        return prefs(context).getBoolean(KEY_CALL_BLOCKING, false);
    }

    public static void setCallBlockingEnabled(boolean enabled, Context context) {
        putBoolean(context, KEY_CALL_BLOCKING, enabled);
    }

    /**
     * A calendar event needs the events service for its calls: same flag as isCallBlockingEnabled.
     */
    public static boolean isCalendarServiceEnabled(Context context) {
        return isCallBlockingEnabled(context);
    }

    public static void setCalendarServiceEnabled(boolean enabled, Context context) {
        setCallBlockingEnabled(enabled, context);
    }

    public static void setCallScreeningEnabled(boolean enabled, Context context) {
        putBoolean(context, KEY_CALL_SCREENING, enabled);
    }

    public static void setCallScreeningLogEnabled(boolean enabled, Context context) {
        putBoolean(context, KEY_CALL_SCREENING_LOG, enabled);
    }

    /**
     * Set before the app changes the ringer itself, so the next ringer broadcast is ignored.
     */
    public static boolean isSkipRingerChange(Context context) {
        return prefs(context).getBoolean(KEY_SKIP_RINGER_CHANGE, false);
    }

    public static void setSkipRingerChange(Context context, boolean skip) {
        putBoolean(context, KEY_SKIP_RINGER_CHANGE, skip);
    }

    /**
     * Emergency calls (X50): a number that calls getEmergencyCallsNumber times within
     * getEmergencyCallsMinutes minutes gets through.
     */
    public static boolean isEmergencyCallsEnabled(Context context) {
        return prefs(context).getBoolean(KEY_EMERGENCY_CALLS, false);
    }

    public static void setEmergencyCallsEnabled(boolean enabled, Context context) {
        putBoolean(context, KEY_EMERGENCY_CALLS, enabled);
    }

    public static int getEmergencyCallsNumber(Context context) {
        return prefs(context).getInt(KEY_EMERGENCY_CALLS_NUMBER, 3);
    }

    public static void setEmergencyCallsNumber(int calls, Context context) {
        putInt(context, KEY_EMERGENCY_CALLS_NUMBER, calls);
    }

    public static int getEmergencyCallsMinutes(Context context) {
        return prefs(context).getInt(KEY_EMERGENCY_CALLS_MINUTES, 3);
    }

    public static void setEmergencyCallsMinutes(int minutes, Context context) {
        putInt(context, KEY_EMERGENCY_CALLS_MINUTES, minutes);
    }

    /**
     * The minutes picker's index into 2, 3, 5, 10, 15, 20, 30 (1 = 3 minutes).
     */
    public static int getEmergencyCallsMinutesIndex(Context context) {
        return prefs(context).getInt(KEY_EMERGENCY_CALLS_MINUTES_INDEX, 1);
    }

    public static void setEmergencyCallsMinutesIndex(int index, Context context) {
        putInt(context, KEY_EMERGENCY_CALLS_MINUTES_INDEX, index);
    }

    /**
     * Same value as getEmergencyCallsNumber.
     */
    public static int getRepeatedCallThreshold(Context context) {
        return getEmergencyCallsNumber(context);
    }

    /**
     * Same value as getEmergencyCallsMinutes.
     */
    public static int getRepeatedCallWindowMinutes(Context context) {
        return getEmergencyCallsMinutes(context);
    }

    // ---------------------------------------------------------------------------------------
    // Calendar

    public static boolean isCalendarEnabled(Context context) {
        return prefs(context).getBoolean(KEY_CALENDAR, false);
    }

    public static void setCalendarEnabled(boolean enabled, Context context) {
        putBoolean(context, KEY_CALENDAR, enabled);
    }

    /**
     * Same flag as isCalendarEnabled.
     */
    public static boolean isCalendarEventsEnabled(Context context) {
        return isCalendarEnabled(context);
    }

    /**
     * The calendars are synchronised while the calendar is enabled: same flag as
     * isCalendarEnabled.
     */
    public static boolean isSyncEnabled(Context context) {
        return isCalendarEnabled(context);
    }

    public static boolean isCalendarInfoDialogEnabled(Context context) {
        return prefs(context).getBoolean(KEY_CALENDAR_INFO_DIALOG, true);
    }

    public static void setCalendarInfoDialogEnabled(Context context, boolean enabled) {
        putBoolean(context, KEY_CALENDAR_INFO_DIALOG, enabled);
    }

    public static boolean isCalendarVibrate(Context context) {
        return prefs(context).getBoolean(KEY_CALENDAR_VIBRATE, false);
    }

    public static void setCalendarVibrate(boolean vibrate, Context context) {
        putBoolean(context, KEY_CALENDAR_VIBRATE, vibrate);
    }

    /**
     * The vibrate argument of DeviceControl's ringer mode for calendar events: same flag as
     * isCalendarVibrate.
     */
    public static boolean getCalendarRingerMode(Context context) {
        return isCalendarVibrate(context);
    }

    public static boolean isCalendarWifiOff(Context context) {
        return prefs(context).getBoolean(KEY_CALENDAR_WIFI_OFF, false);
    }

    public static void setCalendarWifiOff(boolean off, Context context) {
        putBoolean(context, KEY_CALENDAR_WIFI_OFF, off);
    }

    public static boolean isCalendarBluetoothOff(Context context) {
        return prefs(context).getBoolean(KEY_CALENDAR_BLUETOOTH_OFF, false);
    }

    public static void setCalendarBluetoothOff(boolean off, Context context) {
        putBoolean(context, KEY_CALENDAR_BLUETOOTH_OFF, off);
    }

    public static boolean isCalendarDataOff(Context context) {
        return prefs(context).getBoolean(KEY_CALENDAR_DATA_OFF, false);
    }

    public static void setCalendarDataOff(boolean off, Context context) {
        putBoolean(context, KEY_CALENDAR_DATA_OFF, off);
    }

    public static boolean isEventOffsetEnabled(Context context) {
        return prefs(context).getBoolean(KEY_EVENT_OFFSET, false);
    }

    public static void setEventOffsetEnabled(boolean enabled, Context context) {
        putBoolean(context, KEY_EVENT_OFFSET, enabled);
    }

    /**
     * The offsets are stored as the pickers' index (0-5); the minutes are 5, 10, 15, 20, 30, 60.
     */
    public static int getMinutesBeforeIndex(Context context) {
        return prefs(context).getInt(KEY_MINUTES_BEFORE_INDEX, 0);
    }

    public static void setMinutesBeforeIndex(int index, Context context) {
        putInt(context, KEY_MINUTES_BEFORE_INDEX, index);
    }

    public static int getMinutesAfterIndex(Context context) {
        return prefs(context).getInt(KEY_MINUTES_AFTER_INDEX, 0);
    }

    public static void setMinutesAfterIndex(int index, Context context) {
        putInt(context, KEY_MINUTES_AFTER_INDEX, index);
    }

    public static int getMinutesBefore(Context context) {
        return OFFSET_MINUTES[getMinutesBeforeIndex(context)];
    }

    public static int getMinutesAfter(Context context) {
        return OFFSET_MINUTES[getMinutesAfterIndex(context)];
    }

    public static boolean isLocationEnabled(Context context) {
        return prefs(context).getBoolean(KEY_CALENDAR_LOCATION, false);
    }

    public static void setLocationEnabled(boolean enabled, Context context) {
        putBoolean(context, KEY_CALENDAR_LOCATION, enabled);
    }

    /**
     * The radius in metres of a calendar event's place, one of array_radius_value.
     */
    public static int getRadius(Context context) {
        return prefs(context).getInt(KEY_RADIUS, 100);
    }

    public static void setRadius(int radius, Context context) {
        putInt(context, KEY_RADIUS, radius);
    }

    /**
     * Same value as getRadius.
     */
    public static int getGeofenceRadius(Context context) {
        return getRadius(context);
    }

    public static void setSmsEnabled(boolean enabled, Context context) {
        putBoolean(context, KEY_CALENDAR_SMS, enabled);
    }

    /**
     * The default SMS text.
     */
    public static String getDefaultValue(Context context) {
        return prefs(context).getString(KEY_DEFAULT_SMS_TEXT, context.getString(R.string.prefs_default_sms_text));
    }

    /**
     * Eligible events: only events whose title holds one of the include keywords (separated by
     * spaces), none of the exclude keywords, and no all-day events. The synchronisation reads the
     * same rules as white list, black list and skipped recurrences.
     */
    public static boolean isIncludeEnabled(Context context) {
        return prefs(context).getBoolean(KEY_INCLUDE, false);
    }

    public static void setIncludeEnabled(boolean enabled, Context context) {
        putBoolean(context, KEY_INCLUDE, enabled);
    }

    public static boolean isWhiteListEnabled(Context context) {
        return isIncludeEnabled(context);
    }

    public static String getIncludeKey(Context context) {
        return prefs(context).getString(KEY_INCLUDE_KEYWORDS, "");
    }

    public static void setIncludeKey(String keywords, Context context) {
        putString(context, KEY_INCLUDE_KEYWORDS, keywords);
    }

    public static String getWhiteListKeywords(Context context) {
        return getIncludeKey(context);
    }

    public static boolean isExcludeEnabled(Context context) {
        return prefs(context).getBoolean(KEY_EXCLUDE, false);
    }

    public static void setExcludeEnabled(boolean enabled, Context context) {
        putBoolean(context, KEY_EXCLUDE, enabled);
    }

    public static boolean isBlackListEnabled(Context context) {
        return isExcludeEnabled(context);
    }

    public static String getExcludeKey(Context context) {
        return prefs(context).getString(KEY_EXCLUDE_KEYWORDS, "");
    }

    public static void setExcludeKey(String keywords, Context context) {
        putString(context, KEY_EXCLUDE_KEYWORDS, keywords);
    }

    public static String getBlackListKeywords(Context context) {
        return getExcludeKey(context);
    }

    public static boolean isAllDayExcluded(Context context) {
        return prefs(context).getBoolean(KEY_ALL_DAY_EXCLUDED, false);
    }

    public static void setAllDayExcluded(boolean excluded, Context context) {
        putBoolean(context, KEY_ALL_DAY_EXCLUDED, excluded);
    }

    public static boolean isRecurrenceSkipped(Context context) {
        return isAllDayExcluded(context);
    }

    /**
     * The column the eligible events are sorted by.
     */
    public static String getOrderBy(Context context) {
        return prefs(context).getString(KEY_ELIGIBLE_ORDER, "dataInizioEffettiva");
    }

    public static void setOrderBy(String column, Context context) {
        putString(context, KEY_ELIGIBLE_ORDER, column);
    }

    // ---------------------------------------------------------------------------------------
    // Lists, notices and the rest

    /**
     * The column the profiles' white list is sorted by.
     */
    public static String getWhitelistOrder(Context context) {
        return prefs(context).getString(KEY_WHITELIST_ORDER, "persona");
    }

    public static void setWhitelistOrder(String column, Context context) {
        putString(context, KEY_WHITELIST_ORDER, column);
    }

    /**
     * The column the calendar's white list is sorted by.
     */
    public static String getWhitelistCalendarOrder(Context context) {
        return prefs(context).getString(KEY_WHITELIST_CALENDAR_ORDER, "persona");
    }

    public static void setWhitelistCalendarOrder(String column, Context context) {
        putString(context, KEY_WHITELIST_CALENDAR_ORDER, column);
    }

    /**
     * The column the profiles are sorted by.
     */
    public static String getSortOrder(Context context) {
        return prefs(context).getString(KEY_PROFILES_ORDER, "oraInizio");
    }

    public static void setSortOrder(String column, Context context) {
        putString(context, KEY_PROFILES_ORDER, column);
    }

    /**
     * Whether the storage permission is explained before it is asked
     * ("DIALOG_EX_STORAGE_PERMISSION"). The three pairs of names below are one flag.
     */
    public static boolean shouldShowStoragePermissionDialog(Context context) {
        return prefs(context).getBoolean(KEY_STORAGE_DIALOG, true);
    }

    public static void setShowStoragePermissionDialog(Context context, boolean show) {
        putBoolean(context, KEY_STORAGE_DIALOG, show);
    }

    public static boolean shouldAskStoragePermission(Context context) {
        return shouldShowStoragePermissionDialog(context);
    }

    public static void setAskStoragePermission(Context context, boolean ask) {
        setShowStoragePermissionDialog(context, ask);
    }

    public static boolean isExternalStorageDialogEnabled(Context context) {
        return shouldShowStoragePermissionDialog(context);
    }

    public static void setExternalStorageDialogEnabled(Context context, boolean enabled) {
        setShowStoragePermissionDialog(context, enabled);
    }

    /**
     * Whether the notice about places is shown before a place is added. The two pairs of names
     * are one flag.
     */
    public static boolean isLocationNoticeEnabled(Context context) {
        return prefs(context).getBoolean(KEY_LOCATION_NOTICE, true);
    }

    public static void setLocationNoticeEnabled(Context context, boolean enabled) {
        putBoolean(context, KEY_LOCATION_NOTICE, enabled);
    }

    public static boolean shouldShowLocationHint(Context context) {
        return isLocationNoticeEnabled(context);
    }

    public static void setLocationHintShown(Context context, boolean show) {
        setLocationNoticeEnabled(context, show);
    }

    /**
     * Minutes between location updates, as text.
     */
    public static String getInterval(Context context) {
        return prefs(context).getString(KEY_LOCATION_INTERVAL, "5");
    }

    /**
     * The location request's priority, as text (102 = balanced power and accuracy).
     */
    public static String getPriority(Context context) {
        return prefs(context).getString(KEY_LOCATION_PRIORITY, "102");
    }

    public static boolean isEventListRestoreEnabled(Context context) {
        return prefs(context).getBoolean(KEY_EVENT_LIST_RESTORE, false);
    }

    public static void setTaskRemoved(Context context, boolean removed) {
        putBoolean(context, KEY_TASK_REMOVED, removed);
    }

    /**
     * The profile whose action waits for a permission.
     */
    public static void savePendingProfileId(long profileId, Context context) {
        putLong(context, KEY_PENDING_PROFILE_ID, profileId);
    }

    public static long getPendingProfileId(Context context) {
        return prefs(context).getLong(KEY_PENDING_PROFILE_ID, -1);
    }

    public static void setPrivacyAccepted(Context context, boolean accepted) {
        putBoolean(context, KEY_PRIVACY_ACCEPTED, accepted);
    }

    public static boolean isPrivacyAccepted(Context context) {
        return prefs(context).getBoolean(KEY_PRIVACY_ACCEPTED, false);
    }
}
