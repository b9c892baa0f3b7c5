/*
 * Exposes the app's SQLite tables to other components through Android's ContentProvider interface.
 * A static UriMatcher maps each table path, bare or followed by a numeric row id, to an integer
 * code. Every query, insert, update and delete switches on that code to choose the table and, for
 * id paths, to parse the row id. It then combines "_id =" that id with any caller selection into
 * one where clause. All four use the DatabaseHelper that onCreate stores. Writes that change rows
 * notify content observers and also send an app broadcast through broadcastChange.
 */
package com.garvidex.garvidex.contentProvider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.text.TextUtils;

import com.garvidex.garvidex.database.EventsContract;
import com.garvidex.garvidex.database.DatabaseHelper;
import com.garvidex.garvidex.utility.AppLogger;

/**
 * Routes every request to a table purely by URI path, with no per-table logic beyond picking a
 * name and a MIME type.
 */
public class ContentProviderGarvidex extends ContentProvider {

    /**
     * Every registered path hangs off this authority, so a caller's URI must use exactly this
     * string or uriMatcher returns NO_MATCH and the request throws.
     */
    private static final String AUTHORITY = "com.garvidex.garvidex.free.ContentProviderGarvidex";

    /**
     * Row key column used in every where clause built from an id URI, so each table reached by an
     * id path needs a column with this name.
     */
    private static final String _ID = "_id";

    /**
     * Each constant is both the URI path segment and the name handed to SQLiteDatabase, so a path
     * segment and its table always share one string.
     */
    private static final String EVENT_TABLE_NAME = "tbEventi";
    private static final String CALENDAR_TABLE_NAME = "tbCalendario";
    private static final String CALENDARS_TO_FOLLOW_TABLE_NAME = "tbCalDaSeguire";
    private static final String EXCEPTION_TABLE_NAME = "tbEccezioni";
    private static final String CALENDAR_EXCEPTIONS_NAME = "tbEccezioniCalendario";
    private static final String CALLS_TABLE_NAME = "tbChiamate";
    private static final String MISSED_CALLS_NAME = "tbChiamatePerse";
    private static final String WHITE_LIST_WIDGET_NAME = "tbWhiteListWidget";
    private static final String LUOGHI_TABLE_NAME = "tbLuoghi";
    private static final String PROFILI_JOIN_LUOGHI = "profiliJoinLuoghi";
    private static final String PACKAGES_NAME_TABLE_NAME = "tbPackageName";
    private static final String PLACE_CALENDAR_EVENT_TABLE_NAME = "tbPlaceCalEvent";

    /**
     * Each table has a pair of codes, one for the whole table and one for a single row; the
     * numbers only need to be distinct from each other.
     */
    private static final int EVENTI = 100;
    private static final int EVENTI_ID = 110;
    private static final int ECCEZIONI = 200;
    private static final int ECCEZIONI_ID = 210;
    private static final int ECCEZIONI_CALENDARIO = 220;
    private static final int ECCEZIONI_CALENDARIO_ID = 230;
    private static final int CALENDARIO = 250;
    private static final int CALENDARIO_ID = 255;
    private static final int CALENDAR_TO_FOLLOW = 270;
    private static final int CALENDAR_TO_FOLLOW_ID = 280;
    private static final int CALLS = 300;
    private static final int CALLS_ID = 310;
    private static final int PLACE_CALENDAR_EVENT = 333;
    private static final int PLACE_CALENDAR_EVENT_ID = 334;
    private static final int PACKAGES_NAME = 410;
    private static final int PACKAGES_NAME_ID = 420;
    private static final int WIDGET_WHITE_LIST = 440;
    private static final int WIDGET_WHITE_LIST_ID = 445;
    private static final int LUOGHI = 610;
    private static final int LUOGHI_ID = 620;
    private static final int PROFILI_LUOGHI = 710;
    private static final int PROFILI_LUOGHI_ID = 720;
    private static final int CALLS_MISSED = 900;
    private static final int CALLS_MISSED_ID = 910;

    /**
     * NO_MATCH is what match returns for unregistered URIs, and it falls into the default branch
     * of every switch, which throws IllegalArgumentException.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // A path ending in "#" matches only a numeric last segment, so tbEventi/42 yields
        // EVENTI_ID while tbEventi/abc yields NO_MATCH and is rejected.
        uriMatcher.addURI(AUTHORITY, "/" + EVENT_TABLE_NAME, EVENTI);
        uriMatcher.addURI(AUTHORITY, "/" + EVENT_TABLE_NAME + "/#", EVENTI_ID);
        uriMatcher.addURI(AUTHORITY, "/" + CALENDAR_TABLE_NAME, CALENDARIO);
        uriMatcher.addURI(AUTHORITY, "/" + CALENDAR_TABLE_NAME + "/#", CALENDARIO_ID);
        uriMatcher.addURI(AUTHORITY, "/" + CALENDARS_TO_FOLLOW_TABLE_NAME, CALENDAR_TO_FOLLOW);
        uriMatcher.addURI(AUTHORITY, "/" + CALENDARS_TO_FOLLOW_TABLE_NAME + "/#", CALENDAR_TO_FOLLOW_ID);
        uriMatcher.addURI(AUTHORITY, "/" + EXCEPTION_TABLE_NAME, ECCEZIONI);
        uriMatcher.addURI(AUTHORITY, "/" + EXCEPTION_TABLE_NAME + "/#", ECCEZIONI_ID);
        uriMatcher.addURI(AUTHORITY, "/" + CALENDAR_EXCEPTIONS_NAME, ECCEZIONI_CALENDARIO);
        uriMatcher.addURI(AUTHORITY, "/" + CALENDAR_EXCEPTIONS_NAME + "/#", ECCEZIONI_CALENDARIO_ID);
        uriMatcher.addURI(AUTHORITY, "/" + CALLS_TABLE_NAME, CALLS);
        uriMatcher.addURI(AUTHORITY, "/" + CALLS_TABLE_NAME + "/#", CALLS_ID);
        uriMatcher.addURI(AUTHORITY, "/" + MISSED_CALLS_NAME, CALLS_MISSED);
        uriMatcher.addURI(AUTHORITY, "/" + MISSED_CALLS_NAME + "/#", CALLS_MISSED_ID);
        uriMatcher.addURI(AUTHORITY, "/" + WHITE_LIST_WIDGET_NAME, WIDGET_WHITE_LIST);
        uriMatcher.addURI(AUTHORITY, "/" + WHITE_LIST_WIDGET_NAME + "/#", WIDGET_WHITE_LIST_ID);
        uriMatcher.addURI(AUTHORITY, "/" + LUOGHI_TABLE_NAME, LUOGHI);
        uriMatcher.addURI(AUTHORITY, "/" + LUOGHI_TABLE_NAME + "/#", LUOGHI_ID);
        uriMatcher.addURI(AUTHORITY, "/" + PROFILI_JOIN_LUOGHI, PROFILI_LUOGHI);
        uriMatcher.addURI(AUTHORITY, "/" + PROFILI_JOIN_LUOGHI + "/#", PROFILI_LUOGHI_ID);
        uriMatcher.addURI(AUTHORITY, "/" + PACKAGES_NAME_TABLE_NAME, PACKAGES_NAME);
        uriMatcher.addURI(AUTHORITY, "/" + PACKAGES_NAME_TABLE_NAME + "/#", PACKAGES_NAME_ID);
        uriMatcher.addURI(AUTHORITY, "/" + PLACE_CALENDAR_EVENT_TABLE_NAME, PLACE_CALENDAR_EVENT);
        uriMatcher.addURI(AUTHORITY, "/" + PLACE_CALENDAR_EVENT_TABLE_NAME + "/#", PLACE_CALENDAR_EVENT_ID);
    }

    /**
     * Set in onCreate and shared by all CRUD methods, which open the database from it on each
     * call.
     */
    private DatabaseHelper databaseHelper;

	/**
	 * Sent alongside notifyChange after each successful write, so receivers listening for this
	 * action learn of the change even without registering a ContentObserver; the changed URI
	 * travels in the "uri" extra.
	 */
	public void broadcastChange(Uri uri) {
		Intent broadcast = new Intent("android.intent.action.MY_PROVIDER_CHANGED");
		broadcast.putExtra("uri", uri);

		getContext().sendBroadcast(broadcast);

	}

    /**
     * Deletes rows from the table chosen by the URI; an id URI restricts the delete to that row,
     * further narrowed by any selection.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Stays 0 for collection URIs, which later makes the caller's selection the whole where
        // clause.
        long id = 0;
        String tableName;

        switch (uriMatcher.match(uri)) {
            // Each id case parses the id and then deliberately falls through to the collection
            // case below it, which assigns the table name, so adding a break here would leave
            // tableName unassigned.
            case EVENTI_ID:
                id = ContentUris.parseId(uri);
            case EVENTI:
                tableName = EVENT_TABLE_NAME;
                break;
            case ECCEZIONI_ID:
                id = ContentUris.parseId(uri);
            case ECCEZIONI:
                tableName = EXCEPTION_TABLE_NAME;
                break;
            case ECCEZIONI_CALENDARIO_ID:
                id = ContentUris.parseId(uri);
            case ECCEZIONI_CALENDARIO:
                tableName = CALENDAR_EXCEPTIONS_NAME;
                break;
            case CALENDARIO_ID:
                id = ContentUris.parseId(uri);
            case CALENDARIO:
                tableName = CALENDAR_TABLE_NAME;
                break;
            case CALENDAR_TO_FOLLOW_ID:
                id = ContentUris.parseId(uri);
            case CALENDAR_TO_FOLLOW:
                tableName = CALENDARS_TO_FOLLOW_TABLE_NAME;
                break;
            case CALLS_ID:
                id = ContentUris.parseId(uri);
            case CALLS:
                tableName = CALLS_TABLE_NAME;
                break;
            case CALLS_MISSED_ID:
                id = ContentUris.parseId(uri);
            case CALLS_MISSED:
                tableName = MISSED_CALLS_NAME;
                break;
            case WIDGET_WHITE_LIST_ID:
                id = ContentUris.parseId(uri);
            case WIDGET_WHITE_LIST:
                tableName = WHITE_LIST_WIDGET_NAME;
                break;
            case LUOGHI_ID:
                id = ContentUris.parseId(uri);
            case LUOGHI:
                tableName = LUOGHI_TABLE_NAME;
                break;
            case PROFILI_LUOGHI_ID:
                id = ContentUris.parseId(uri);
            case PROFILI_LUOGHI:
                tableName = PROFILI_JOIN_LUOGHI;
                break;
            case PACKAGES_NAME_ID:
                id = ContentUris.parseId(uri);
            case PACKAGES_NAME:
                tableName = PACKAGES_NAME_TABLE_NAME;
                break;
            case PLACE_CALENDAR_EVENT_ID:
                id = ContentUris.parseId(uri);
            case PLACE_CALENDAR_EVENT:
                tableName = PLACE_CALENDAR_EVENT_TABLE_NAME;
                break;
            default:
                throw new IllegalArgumentException("Invalid Uri!");
        }
        try {
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            // For an id URI, id 42 and selection "name = ?" give "_id =42 and ( name = ? )"; when
            // id is still 0 the next statement replaces this with the selection alone, and a null
            // selection then matches every row.
            String where = _ID + " =" + id + (TextUtils.isEmpty(selection) ? "" : " and ( " + selection + " )");
            where = id == 0 ? selection : where;
            // Returns how many rows were removed; the arguments bind to the "?" placeholders of
            // the caller's selection, which keeps its place inside the parentheses.
            int rowsAffected = db.delete(tableName, where, selectionArgs);
            // Observers and broadcast receivers are told only when something was actually removed,
            // so a delete that matches nothing triggers no requery.
            if (rowsAffected > 0) {
                getContext().getContentResolver().notifyChange(uri, null);
                broadcastChange(uri);
            }
            return rowsAffected;
        } catch (SQLiteException e) {
            AppLogger.logError(getContext(), "ContentProvider", "Delete", e, true);
        }
        return 0;
	}

	/**
	 * Maps each matched code to a MIME type, using the cursor.dir form for whole-table URIs and
	 * cursor.item for single-row URIs; unknown URIs throw as in the other methods.
	 */
	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
		case EVENTI:
			return "vnd.android.cursor.dir/vnd.garvidex.eventi";
		case EVENTI_ID:
			return "vnd.android.cursor.item/vnd.garvidex.eventi_item";
		case LUOGHI:
			return "vnd.android.cursor.dir/vnd.garvidex.luoghi";
		case LUOGHI_ID:
			return "vnd.android.cursor.item/vnd.garvidex.luoghi_item";
		case PROFILI_LUOGHI:
			return "vnd.android.cursor.dir/vnd.garvidex.profili_join_luoghi";
		case PROFILI_LUOGHI_ID:
			return "vnd.android.cursor.item/vnd.garvidex.profili_join_luoghi_item";
		case ECCEZIONI:
			return "vnd.android.cursor.dir/vnd.garvidex.eccezioni";
		case ECCEZIONI_ID:
			return "vnd.android.cursor.item/vnd.garvidex.eccezioni_item";
        case ECCEZIONI_CALENDARIO:
            return "vnd.android.cursor.dir/vnd.garvidex.eccezioni_calendario";
        case ECCEZIONI_CALENDARIO_ID:
            return "vnd.android.cursor.item/vnd.garvidex.eccezioni_calendario_item";
		case CALENDARIO:
			return "vnd.android.cursor.dir/vnd.garvidex.calendario";
		case CALENDARIO_ID:
			return "vnd.android.cursor.item/vnd.garvidex.calendario_item";
		case CALENDAR_TO_FOLLOW:
			return "vnd.android.cursor.dir/vnd.garvidex.calDaSeguire";
		case CALENDAR_TO_FOLLOW_ID:
			return "vnd.android.cursor.item/vnd.garvidex.calDaSeguire_item";
		case CALLS:
			return "vnd.android.cursor.dir/vnd.garvidex.chiamate";
		case CALLS_ID:
			return "vnd.android.cursor.item/vnd.garvidex.chiamate_item";
		case CALLS_MISSED:
			return "vnd.android.cursor.dir/vnd.garvidex.chiamate_perse";
		case CALLS_MISSED_ID:
			return "vnd.android.cursor.item/vnd.garvidex.chiamate_perse_item";
		case PACKAGES_NAME:
			return "vnd.android.cursor.dir/vnd.garvidex.package";
		case PACKAGES_NAME_ID:
			return "vnd.android.cursor.item/vnd.garvidex.package_item";
		case WIDGET_WHITE_LIST:
			return "vnd.android.cursor.dir/vnd.garvidex.white_list_widget";
		case WIDGET_WHITE_LIST_ID:
			return "vnd.android.cursor.item/vnd.garvidex.white_list_widget_item";
		case PLACE_CALENDAR_EVENT:
			return "vnd.android.cursor.dir/vnd.garvidex.calend_event_place";
		case PLACE_CALENDAR_EVENT_ID:
			return "vnd.android.cursor.item/vnd.garvidex.calend_event_place_item";
		default:
			throw new IllegalArgumentException("Invalid Uri!");
		}
	}

	/**
	 * Inserts one row and returns its URI; only whole-table URIs are accepted, since an id URI has
	 * no case here and throws.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
        String tableName;
        Uri newUri = null;
        // Starts at -1 so that if the insert throws a non-constraint SQLException, the id > 0
        // check below fails and null is returned.
        long id = -1;
        switch (uriMatcher.match(uri)) {
            case EVENTI:
                tableName = EVENT_TABLE_NAME;
                break;
            case ECCEZIONI:
                tableName = EXCEPTION_TABLE_NAME;
                break;
            case ECCEZIONI_CALENDARIO:
                tableName = CALENDAR_EXCEPTIONS_NAME;
                break;
            case CALENDARIO:
                tableName = CALENDAR_TABLE_NAME;
                break;
            case CALENDAR_TO_FOLLOW:
                tableName = CALENDARS_TO_FOLLOW_TABLE_NAME;
                break;
            case CALLS:
                tableName = CALLS_TABLE_NAME;
                break;
            case CALLS_MISSED:
                tableName = MISSED_CALLS_NAME;
                break;
            case WIDGET_WHITE_LIST:
                tableName = WHITE_LIST_WIDGET_NAME;
                break;
            case LUOGHI:
                tableName = LUOGHI_TABLE_NAME;
                break;
            case PROFILI_LUOGHI:
                tableName = PROFILI_JOIN_LUOGHI;
                break;
            case PACKAGES_NAME:
                tableName = PACKAGES_NAME_TABLE_NAME;
                break;
            case PLACE_CALENDAR_EVENT:
                tableName = PLACE_CALENDAR_EVENT_TABLE_NAME;
                break;
            default:
                throw new IllegalArgumentException("Invalid Uri!");
        }
        try {
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            // insertOrThrow raises an exception on failure instead of returning -1, which routes
            // constraint violations to their own catch branch.
            id = db.insertOrThrow(tableName, null, values);
            newUri = ContentUris.withAppendedId(uri, id);
        } catch (SQLiteConstraintException e) {
            // A constraint violation returns this marker Uri rather than null, so a caller can
            // tell a duplicate or constraint failure apart from other failures, which return null.
            return Uri.parse("SQLiteConstraintException");
        } catch (SQLException e) {
            AppLogger.logError(getContext(), "ContentProvider", "insert()", e, true);
        }
        // For example, inserting into tbEventi with new row id 7 notifies on .../tbEventi/7, while
        // the broadcast carries the collection URI .../tbEventi.
        if (id > 0) {
            getContext().getContentResolver().notifyChange(newUri, null);
			broadcastChange(uri);
            return newUri;
        }
		return null;
	}

	/**
	 * Only builds the helper; no database is opened until the first CRUD call asks for one.
	 */
	@Override
	public boolean onCreate() {
		databaseHelper = new DatabaseHelper(getContext());
		return true;
	}

	/**
	 * Returns a cursor over the table chosen by the URI, limited to one row for id URIs, using the
	 * same where-clause rules as delete and update.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		long id = 0;
		String tableName;
        switch (uriMatcher.match(uri)) {
            case EVENTI_ID:
                id = ContentUris.parseId(uri);
            case EVENTI:
                tableName = EVENT_TABLE_NAME;
                break;
            case ECCEZIONI_ID:
                id = ContentUris.parseId(uri);
            case ECCEZIONI:
                tableName = EXCEPTION_TABLE_NAME;
                break;
            case ECCEZIONI_CALENDARIO_ID:
                id = ContentUris.parseId(uri);
            case ECCEZIONI_CALENDARIO:
                tableName = CALENDAR_EXCEPTIONS_NAME;
                break;
            case CALENDARIO_ID:
                id = ContentUris.parseId(uri);
            case CALENDARIO:
                tableName = CALENDAR_TABLE_NAME;
                break;
            case CALENDAR_TO_FOLLOW_ID:
                id = ContentUris.parseId(uri);
            case CALENDAR_TO_FOLLOW:
                tableName = CALENDARS_TO_FOLLOW_TABLE_NAME;
                break;
            case CALLS_ID:
                id = ContentUris.parseId(uri);
            case CALLS:
                tableName = CALLS_TABLE_NAME;
                break;
            case CALLS_MISSED_ID:
                id = ContentUris.parseId(uri);
            case CALLS_MISSED:
                tableName = MISSED_CALLS_NAME;
                break;
            case WIDGET_WHITE_LIST_ID:
                id = ContentUris.parseId(uri);
            case WIDGET_WHITE_LIST:
                tableName = WHITE_LIST_WIDGET_NAME;
                break;
            case LUOGHI_ID:
                id = ContentUris.parseId(uri);
            case LUOGHI:
                tableName = LUOGHI_TABLE_NAME;
                break;
            case PROFILI_LUOGHI_ID:
                id = ContentUris.parseId(uri);
            case PROFILI_LUOGHI:
                tableName = PROFILI_JOIN_LUOGHI;
                break;
            case PACKAGES_NAME_ID:
                id = ContentUris.parseId(uri);
            case PACKAGES_NAME:
                tableName = PACKAGES_NAME_TABLE_NAME;
                break;
            // Assigns the table directly and breaks instead of falling through, which reaches the
            // same table as the case below.
            case PLACE_CALENDAR_EVENT_ID:
                id = ContentUris.parseId(uri);
                tableName = PLACE_CALENDAR_EVENT_TABLE_NAME;
                break;
            case PLACE_CALENDAR_EVENT:
                tableName = PLACE_CALENDAR_EVENT_TABLE_NAME;
                break;
            default:
                throw new IllegalArgumentException("Invalid Uri!");
        }
        try {
            // Built the same way as in delete: "_id =<id> and ( selection )", or just the
            // selection when the URI carries no id.
            String where = _ID + " =" + id + (TextUtils.isEmpty(selection) ? "" : " and ( " + selection + " )");
            // A readable handle suffices here because query performs no writes.
            SQLiteDatabase db = databaseHelper.getReadableDatabase();
            where = (id == 0) ? selection : where;
            // No grouping or having clause is applied; projection and sortOrder pass straight
            // through, so null returns all columns in the table's default order.
            Cursor cur = db.query(tableName, projection, where, selectionArgs,
                    null, null, sortOrder);
            if (cur != null) {
                // Cursors on the alias URI are notified through the main content URI
                if (uri.compareTo(EventsContract.ALIAS_CONTENT_URI) == 0) {
                    // Only a URI equal to the alias, not one that merely starts with it, takes
                    // this branch, so alias URIs with an id appended are watched on their own URI
                    // instead.
                    cur.setNotificationUri(getContext().getContentResolver(),
                            EventsContract.CONTENT_URI);
                } else
                    cur.setNotificationUri(getContext().getContentResolver(),
                            uri);
            }
            // The returned cursor is open and belongs to the caller, who must close it.
            return cur;
        } catch (SQLiteException e) {
            // A failed query is logged and yields null rather than an exception, so callers must
            // check for null.
            AppLogger.logError(getContext(), "ContentProvider", "Query", e, true);
        }
        return null;
	}

	/**
	 * Updates rows in the table chosen by the URI using the given values and returns the count
	 * changed; an id URI limits the update to that row, still narrowed by any selection.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		long id = 0;
		String tableName;
		switch (uriMatcher.match(uri)) {
		// As in delete, id cases fall through to their collection case to pick up the table name.
		case EVENTI_ID:
			id = ContentUris.parseId(uri);
		case EVENTI:
			tableName = EVENT_TABLE_NAME;
			break;
		case ECCEZIONI_ID:
			id = ContentUris.parseId(uri);
		case ECCEZIONI:
			tableName = EXCEPTION_TABLE_NAME;
			break;
        case ECCEZIONI_CALENDARIO_ID:
            id = ContentUris.parseId(uri);
        case ECCEZIONI_CALENDARIO:
            tableName = CALENDAR_EXCEPTIONS_NAME;
            break;
		case CALENDARIO_ID:
			id = ContentUris.parseId(uri);
		case CALENDARIO:
			tableName = CALENDAR_TABLE_NAME;
			break;
		case CALENDAR_TO_FOLLOW_ID:
			id = ContentUris.parseId(uri);
		case CALENDAR_TO_FOLLOW:
			tableName = CALENDARS_TO_FOLLOW_TABLE_NAME;
			break;
		case CALLS_ID:
			id = ContentUris.parseId(uri);
		case CALLS:
			tableName = CALLS_TABLE_NAME;
			break;
		case CALLS_MISSED_ID:
			id = ContentUris.parseId(uri);
		case CALLS_MISSED:
			tableName = MISSED_CALLS_NAME;
			break;
		case WIDGET_WHITE_LIST_ID:
			id = ContentUris.parseId(uri);
		case WIDGET_WHITE_LIST:
			tableName = WHITE_LIST_WIDGET_NAME;
			break;
		// These two id cases assign their table directly and break instead of falling through,
		// reaching the same table.
		case LUOGHI_ID:
			id = ContentUris.parseId(uri);
			tableName = LUOGHI_TABLE_NAME;
			break;
		case LUOGHI:
			tableName = LUOGHI_TABLE_NAME;
			break;
		case PROFILI_LUOGHI_ID:
			id = ContentUris.parseId(uri);
			tableName = PROFILI_JOIN_LUOGHI;
			break;
		case PROFILI_LUOGHI:
			tableName = PROFILI_JOIN_LUOGHI;
			break;
		case PACKAGES_NAME_ID:
			id = ContentUris.parseId(uri);
		case PACKAGES_NAME:
			tableName = PACKAGES_NAME_TABLE_NAME;
			break;
		case PLACE_CALENDAR_EVENT_ID:
			id = ContentUris.parseId(uri);
		case PLACE_CALENDAR_EVENT:
			tableName = PLACE_CALENDAR_EVENT_TABLE_NAME;
			break;
		default:
			throw new IllegalArgumentException("Invalid Uri!");
		}
		try {
			// Same construction as in delete and query: id 5 with selection "x = ?" becomes "_id
			// =5 and ( x = ? )", while a collection URI uses the selection alone.
			String where = _ID + " =" + id + (TextUtils.isEmpty(selection) ? "" : " and ( " + selection + " )");
			SQLiteDatabase db = databaseHelper.getWritableDatabase();
			where = id == 0 ? selection : where;
			// Values with no matching column cause an SQLiteException, which the catch below turns
			// into a logged 0.
			int rowsAffected = db.update(tableName, values, where, selectionArgs);
			// Notifies on the request URI itself, so observers of the collection URI hear of
			// single-row updates only if they watch descendant URIs.
			if (rowsAffected > 0) {
				getContext().getContentResolver().notifyChange(uri, null);
				broadcastChange(uri);
			}
			return rowsAffected;
		} catch (SQLiteException e) {
			// Failures are logged and reported as 0 rows, indistinguishable from an update that
			// matched nothing.
			AppLogger.logError(getContext(), "ContentProvider", "Update", e, true);
		}
		return 0;
	}

}
