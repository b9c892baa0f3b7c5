package com.garvidex.garvidex.utility;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

import com.garvidex.garvidex.calendar.CalendarEvent2;
import com.garvidex.garvidex.calendar.ProfileEvent;
import com.garvidex.garvidex.database.EventsContract;
import com.garvidex.garvidex.free.R;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers shared by the whole app.
 */
public final class AppUtils {

    /** _idGruppo of a whitelist row that lets every call through. */
    private static final String ALL_CALLS = "allCalls";
    /** _idEvento / _idEventoCalendario of a whitelist row that applies to every event. */
    private static final String ALL_EVENTS = "tutti";
    /** Rows that name a contact or a contacts group (not the all-calls row). */
    private static final String CONTACT_ROWS = "attivato = 1 AND (_idGruppo IS NULL OR _idGruppo != ?)";
    private static final long FAB_ANIMATION_MS = 200;
    /** Size of a mini floating action button, used while the button has not been laid out. */
    private static final int MINI_FAB_SIZE_DP = 40;

    private AppUtils() {
    }

    // SDK levels
    // ////////////////////////////////////////////////////////////////////////

    /**
     * Heads-up notifications (shown with a high priority) exist from Lollipop.
     */
    public static boolean supportsHeadsUp() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * On Lollipop the interruption filter can be set only through the notification listener.
     */
    public static boolean needsListenerForFilter() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    /**
     * NotificationManager.setInterruptionFilter exists from Marshmallow.
     */
    public static boolean canSetFilterDirectly() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Runtime permissions exist from Marshmallow.
     */
    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isAtLeastNougat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * NotificationListenerService.requestRebind exists from Nougat.
     */
    public static boolean isRebindSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * From Oreo, receivers declared in the manifest no longer get the implicit broadcasts the app
     * listens to, so content-triggered jobs and registered receivers take their place.
     */
    public static boolean useJobServices() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isPieOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /**
     * From Pie, calls are screened by the call screening service, which needs the app to be the
     * default dialer (or, from Q, to hold the call screening role).
     */
    public static boolean isDialerApiAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    public static boolean isAtLeastQ() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * RoleManager exists from Q.
     */
    public static boolean isRoleApiAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * ACCESS_BACKGROUND_LOCATION is a separate permission from Q.
     */
    public static boolean isBackgroundLocationRequired() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * From Q, WifiManager.setWifiEnabled fails for apps targeting Q or later (this app targets
     * 30), so the Wi-Fi option cannot work.
     */
    public static boolean isWifiToggleUnsupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * From KitKat only the default SMS app can stop an incoming SMS.
     */
    public static boolean isSmsBlockingUnavailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * From Nougat a ringer change to silent also switches Do Not Disturb, so one change of the
     * user arrives twice: as RINGER_MODE_CHANGED and as the forwarded filter change.
     */
    public static boolean needsRingerDebounce() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * The interruption filters the app sets (from Lollipop) silence an allowed caller as well.
     */
    public static boolean needsDndCallWorkaround() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * The ringer receiver also listens to the filter changes forwarded by the notification
     * listener, which has that callback from Lollipop; below that it is not registered.
     */
    public static boolean isRingerModeReceiverDisabled() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * NotificationListenerService's onNotificationPosted / onNotificationRemoved have a body
     * (instead of being abstract) from Lollipop.
     */
    public static boolean shouldForwardNotificationEvents() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * From Marshmallow a change of the interruption filter no longer changes the ringer mode, so
     * the ringer receiver hears of it only through the app's own broadcast.
     */
    public static boolean shouldNotifyFilterChange() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    // Free build
    // ////////////////////////////////////////////////////////////////////////

    /**
     * The free build is the package whose name ends in ".free"; premium features stay locked in
     * it.
     */
    public static boolean isFreeVersion(Context context) {
        return context.getPackageName().endsWith(".free");
    }

    // Resources and views
    // ////////////////////////////////////////////////////////////////////////

    public static int getColor(int colorRes, Context context) {
        return ContextCompat.getColor(context, colorRes);
    }

    public static Drawable getDrawable(int drawableRes, Context context) {
        return ContextCompat.getDrawable(context, drawableRes);
    }

    /**
     * The title text with any styling the string resource holds.
     */
    public static CharSequence getActionBarTitle(Context context, int stringRes) {
        return context.getText(stringRes);
    }

    /**
     * The window background colour of the context's theme.
     */
    public static int getBackgroundColor(Context context) {
        return resolveThemeColor(context, android.R.attr.colorBackground);
    }

    /**
     * The primary colour of the context's theme.
     */
    public static int getThemeColor(Context context) {
        return resolveThemeColor(context, R.attr.colorPrimary);
    }

    private static int resolveThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        if (value.resourceId != 0) {
            return ContextCompat.getColor(context, value.resourceId);
        }
        return value.data;
    }

    /**
     * Marks a title as a premium feature: " (PRO)" is appended and coloured, as the settings do.
     */
    public static CharSequence formatLockedTitle(Context context, CharSequence title) {
        String text = title + " (PRO)";
        Spannable spannable = new SpannableString(text);
        spannable.setSpan(new ForegroundColorSpan(getColor(R.color.colore_floating_Button, context)),
                text.lastIndexOf("("), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    /**
     * The summary as it is when enabled; greyed out when disabled.
     */
    public static CharSequence formatSummary(Context context, String text, boolean enabled) {
        Spannable spannable = new SpannableString(text);
        if (!enabled) {
            spannable.setSpan(new ForegroundColorSpan(getColor(android.R.color.darker_gray, context)),
                    0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    /**
     * Shows a mini button of the quick start menu, sliding it up by factor times its height.
     */
    public static void showMiniFab(FloatingActionButton fab, Context context, double factor) {
        fab.setVisibility(View.VISIBLE);
        fab.setClickable(true);
        fab.setTranslationY(0f);
        fab.setAlpha(0f);
        fab.animate()
                .translationY((float) (-factor * getMiniFabSize(fab, context)))
                .alpha(1f)
                .setDuration(FAB_ANIMATION_MS)
                .start();
    }

    /**
     * Hides a mini button shown by showMiniFab: from where showMiniFab put it (factor times its
     * height up) it slides down by offsetPx (a negative number) while it fades out.
     */
    public static void hideMiniFab(Context context, FloatingActionButton fab, double factor, int offsetPx) {
        float shown = (float) (-factor * getMiniFabSize(fab, context));
        fab.setClickable(false);
        fab.setTranslationY(shown);
        fab.animate()
                .translationY(shown - offsetPx)
                .alpha(0f)
                .setDuration(FAB_ANIMATION_MS)
                .withEndAction(() -> {
                    fab.setVisibility(View.INVISIBLE);
                    fab.setTranslationY(0f);
                })
                .start();
    }

    private static float getMiniFabSize(FloatingActionButton fab, Context context) {
        if (fab.getHeight() > 0) {
            return fab.getHeight();
        }
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MINI_FAB_SIZE_DP,
                context.getResources().getDisplayMetrics());
    }

    /**
     * The label of a radius in metres, as the radius spinners list it (array_radius_value):
     * "100 m" below a kilometre, "1 km" or "1.5 km" from a kilometre.
     */
    public static String radiusToLabel(int radius) {
        if (radius < 1000) {
            return radius + " m";
        }
        if (radius % 1000 == 0) {
            return (radius / 1000) + " km";
        }
        return String.format(Locale.US, "%.1f km", radius / 1000.0);
    }

    // Time
    // ////////////////////////////////////////////////////////////////////////

    /**
     * The current date and time as the prefix of a log line, ending with a separator.
     */
    public static String getTimestamp() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " - ";
    }

    public static String formatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(date);
    }

    /**
     * The id of the device's time zone. It is known at once, so the callback (run when a later
     * lookup changes the zone) is never needed.
     */
    public static String getTimeZone(Context context, Runnable callback) {
        return TimeZone.getDefault().getID();
    }

    /**
     * An all-day time of the calendar provider (UTC, e.g. midnight UTC) to the local time with the
     * same date and clock (local midnight).
     */
    public static long fromAllDayMillis(long utcMillis) {
        return moveWallClock(utcMillis, TimeZone.getTimeZone("UTC"), TimeZone.getDefault());
    }

    /**
     * A local time to the UTC time with the same date and clock, as the calendar provider stores
     * all-day times.
     */
    public static long toAllDayMillis(long localMillis) {
        return moveWallClock(localMillis, TimeZone.getDefault(), TimeZone.getTimeZone("UTC"));
    }

    private static long moveWallClock(long millis, TimeZone from, TimeZone to) {
        Calendar source = Calendar.getInstance(from);
        source.setTimeInMillis(millis);
        Calendar target = Calendar.getInstance(to);
        target.clear();
        target.set(source.get(Calendar.YEAR), source.get(Calendar.MONTH), source.get(Calendar.DAY_OF_MONTH),
                source.get(Calendar.HOUR_OF_DAY), source.get(Calendar.MINUTE), source.get(Calendar.SECOND));
        target.set(Calendar.MILLISECOND, source.get(Calendar.MILLISECOND));
        return target.getTimeInMillis();
    }

    // Device state
    // ////////////////////////////////////////////////////////////////////////

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Whether the device's location services are on.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return LocationManagerCompat.isLocationEnabled(locationManager);
    }

    /**
     * Records a usage event (what the user did) in the app's log.
     */
    public static void logEvent(Context context, String event) {
        AppLogger.logInfo(context, "AppUtils", "Event: " + event);
    }

    // Call rules (the whitelists of profiles, calendar events and quick start)
    // ////////////////////////////////////////////////////////////////////////

    /**
     * Whether the profiles' whitelist has a row that lets calls through.
     */
    public static boolean hasCallWhitelist(ContentResolver contentResolver) {
        return hasRows(contentResolver, EventsContract.EXCEPTIONS_URI, "attivato = 1", null);
    }

    /**
     * Whether the profiles' whitelist has a switched-off row: a contact kept on the list whose
     * calls are not let through.
     */
    public static boolean hasCallBlacklist(ContentResolver contentResolver) {
        return hasRows(contentResolver, EventsContract.EXCEPTIONS_URI, "attivato = 0", null);
    }

    /**
     * Whether the calendar events' whitelist has a row that lets calls through.
     */
    public static boolean hasCalendarCallRules(ContentResolver contentResolver) {
        return hasRows(contentResolver, EventsContract.CONTENT_URI_WHITELIST_CALENDAR, "attivato = 1", null);
    }

    /**
     * Whether the profiles' whitelist names a contact or a contacts group, which needs the
     * contacts to be read.
     */
    public static boolean profilesRequireContacts(ContentResolver contentResolver) {
        return hasRows(contentResolver, EventsContract.EXCEPTIONS_URI, CONTACT_ROWS, new String[]{ALL_CALLS});
    }

    /**
     * As profilesRequireContacts, for the calendar events' whitelist.
     */
    public static boolean calendarRequiresContacts(ContentResolver contentResolver) {
        return hasRows(contentResolver, EventsContract.CONTENT_URI_WHITELIST_CALENDAR, CONTACT_ROWS, new String[]{ALL_CALLS});
    }

    /**
     * As profilesRequireContacts, for the quick start whitelist.
     */
    public static boolean quickStartRequiresContacts(ContentResolver contentResolver) {
        return hasRows(contentResolver, EventsContract.WHITE_LIST_WIDGET_URI, CONTACT_ROWS, new String[]{ALL_CALLS});
    }

    private static boolean hasRows(ContentResolver contentResolver, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = contentResolver.query(uri, new String[]{"_id"}, selection, selectionArgs, null);
        if (cursor == null) {
            return false;
        }
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * The phone or contacts permission was refused: the whitelist rows, which cannot be applied
     * without it, are switched off (the screens ask for the permission again to switch a row on).
     */
    public static void handlePermissionDenied(ContentResolver contentResolver) {
        ContentValues values = new ContentValues();
        values.put("attivato", 0);
        contentResolver.update(EventsContract.EXCEPTIONS_URI, values, "attivato = 1", null);
        contentResolver.update(EventsContract.CONTENT_URI_WHITELIST_CALENDAR, values, "attivato = 1", null);
        contentResolver.update(EventsContract.WHITE_LIST_WIDGET_URI, values, "attivato = 1", null);
    }

    /**
     * Call screening is switched off: the calls it recorded (per number: time, count, SMS sent)
     * are cleared.
     */
    public static void resetCallSettings(ContentResolver contentResolver) {
        contentResolver.delete(EventsContract.INCOMING_CALLS_URI, null, null);
    }

    /**
     * Whether the whitelist of the running event lets this number through: a running profile uses
     * tbEccezioni, a running calendar event tbEccezioniCalendario, quick start tbWhiteListWidget.
     * A row lets the number through when it is switched on and is the all-calls row, holds the
     * number, is the caller's contact or is a group the caller belongs to. With nothing running
     * every number is allowed.
     */
    public static boolean isNumberAllowed(Context context, String number) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor;
        ProfileEvent profile = ProfileEvent.getRunningProfile(contentResolver);
        CalendarEvent2 calendarEvent = profile == null ? CalendarEvent2.getActiveEvent(contentResolver) : null;
        if (profile != null) {
            cursor = contentResolver.query(EventsContract.EXCEPTIONS_URI,
                    new String[]{"_idContatto", "numeroContatto", "_idGruppo"},
                    "attivato = 1 AND _idEvento IN (?, ?)",
                    new String[]{String.valueOf(profile.getId()), ALL_EVENTS}, null);
        } else if (calendarEvent != null) {
            cursor = contentResolver.query(EventsContract.CONTENT_URI_WHITELIST_CALENDAR,
                    new String[]{"_idContatto", "numeroContatto", "_idGruppo"},
                    "attivato = 1 AND _idEventoCalendario IN (?, ?)",
                    new String[]{String.valueOf(calendarEvent.getId()), ALL_EVENTS}, null);
        } else if (AppPreferences.isQuickStartRunning(context)) {
            cursor = contentResolver.query(EventsContract.WHITE_LIST_WIDGET_URI,
                    new String[]{"_idContatto", "numeroContatto", "_idGruppo"},
                    "attivato = 1", null, null);
        } else {
            return true;
        }
        if (cursor == null) {
            return false;
        }

        try {
            long callerId = -1;
            List<String> callerGroups = new ArrayList<>();
            if (number != null && PermissionUtils.hasPermission(context, Manifest.permission.READ_CONTACTS)) {
                callerId = new ContactHelper(context).getContactId(number);
                if (callerId != -1) {
                    callerGroups = findGroupIds(contentResolver, callerId);
                }
            }
            while (cursor.moveToNext()) {
                String groupId = cursor.getString(2);
                if (ALL_CALLS.equals(groupId)) {
                    return true;
                }
                if (groupId != null) {
                    if (callerGroups.contains(groupId)) {
                        return true;
                    }
                } else {
                    String contactNumber = cursor.getString(1);
                    if (callerId != -1 && cursor.getLong(0) == callerId) {
                        return true;
                    }
                    if (number != null && contactNumber != null && PhoneNumberUtils.compare(context, number, contactNumber)) {
                        return true;
                    }
                }
            }
            return false;
        } finally {
            cursor.close();
        }
    }

    /**
     * The ids of the contacts groups the contact belongs to.
     */
    private static List<String> findGroupIds(ContentResolver contentResolver, long contactId) {
        List<String> groupIds = new ArrayList<>();
        Cursor cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID},
                ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[]{String.valueOf(contactId), ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE},
                null);
        if (cursor == null) {
            return groupIds;
        }
        try {
            while (cursor.moveToNext()) {
                groupIds.add(String.valueOf(cursor.getLong(0)));
            }
        } finally {
            cursor.close();
        }
        return groupIds;
    }
}
