package com.garvidex.garvidex.database;

import android.net.Uri;

/**
 * The URIs of the tables that ContentProviderGarvidex serves, one per table, under the names
 * the code uses. A row's URI is the table's URI with the row id appended.
 */
public final class EventsContract {

    public static final String AUTHORITY = "com.garvidex.garvidex.free.ContentProviderGarvidex";

    private static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);

    /** Profiles (tbEventi). */
    public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "tbEventi");
    public static final Uri EVENTS_URI = CONTENT_URI;
    /** Profiles joined with their place (read only); its cursors are notified through CONTENT_URI. */
    public static final Uri ALIAS_CONTENT_URI = Uri.withAppendedPath(BASE_URI, "profiliJoinLuoghi");
    /** The app's copy of the calendar events (tbCalendario). */
    public static final Uri CALENDAR_EVENTS_URI = Uri.withAppendedPath(BASE_URI, "tbCalendario");
    /** Profiles' whitelist (tbEccezioni). */
    public static final Uri EXCEPTIONS_URI = Uri.withAppendedPath(BASE_URI, "tbEccezioni");
    /** Calendar events' whitelist (tbEccezioniCalendario). */
    public static final Uri CONTENT_URI_WHITELIST_CALENDAR = Uri.withAppendedPath(BASE_URI, "tbEccezioniCalendario");
    public static final Uri CALENDARS_TO_FOLLOW_URI = Uri.withAppendedPath(BASE_URI, "tbCalDaSeguire");
    public static final Uri INCOMING_CALLS_URI = Uri.withAppendedPath(BASE_URI, "tbChiamate");
    public static final Uri MISSED_CALLS_URI = Uri.withAppendedPath(BASE_URI, "tbChiamatePerse");
    public static final Uri PACKAGE_NAMES_URI = Uri.withAppendedPath(BASE_URI, "tbPackageName");
    public static final Uri PLACES_URI = Uri.withAppendedPath(BASE_URI, "tbLuoghi");
    public static final Uri PLACE_CALENDAR_EVENT_URI = Uri.withAppendedPath(BASE_URI, "tbPlaceCalEvent");
    /** Quick start's whitelist (tbWhiteListWidget). */
    public static final Uri WHITE_LIST_WIDGET_URI = Uri.withAppendedPath(BASE_URI, "tbWhiteListWidget");

    private EventsContract() {
    }
}
