/*
 * Moves the user's places between LocationStore objects and rows of the places table through a
 * ContentResolver. toContentValues turns a place into column values for insert and update, the
 * cursor constructor turns a row back into a place, and getUriForId builds the item Uri that
 * findById, update and delete work on. An id of -1 stays on a place until insert stores it and
 * reads its new id from the returned Uri. count, createLoader and getLocationNames serve lists of
 * all places.
 */
package com.garvidex.garvidex.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;

import androidx.loader.content.CursorLoader;

import com.garvidex.garvidex.database.EventsContract;
import com.garvidex.garvidex.free.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One of the user's places (table tbLuoghi). An id of -1 marks a place not yet stored.
 */
public class LocationStore extends LocationData {

    /**
     * The cursor constructor reads by position, so this order must match indices 0 to 4 there;
     * createLoader uses the same projection, so its rows can be read with that constructor.
     */
    private static final String[] PLACE_PROJECTION = {
            "_id",
            "nome",
            "latitudine",
            "longitudine",
            "raggio"
    };

    public LocationStore() {
        this.id = -1;
        this.name = "";
    }

    /**
     * Reads by position in PLACE_PROJECTION order.
     */
    public LocationStore(Cursor cursor) {
        this.id = cursor.getLong(0);
        this.name = cursor.getString(1);
        this.latitude = cursor.getDouble(2);
        this.longitude = cursor.getDouble(3);
        this.radius = cursor.getDouble(4);
    }

    private static Uri getUriForId(long id) {
        return ContentUris.withAppendedId(EventsContract.PLACES_URI, id);
    }

    private static ContentValues toContentValues(LocationStore place) {
        ContentValues values = new ContentValues(5);
        // With -1 the _id column is left out so the provider assigns one; a stored id is sent so
        // the row keeps it.
        if (place.id != -1) {
            values.put("_id", place.id);
        }
        values.put("nome", place.name);
        values.put("latitudine", place.latitude);
        values.put("longitudine", place.longitude);
        values.put("raggio", place.radius);
        return values;
    }

    private static LocationStore findFirst(ContentResolver contentResolver, Uri uri, String where, String[] whereArgs) {
        Cursor cursor = contentResolver.query(uri, PLACE_PROJECTION, where, whereArgs, null);
        if (cursor == null) {
            return null;
        }
        try {
            // Only the first row is read; any further matches are ignored.
            if (cursor.moveToFirst()) {
                return new LocationStore(cursor);
            }
        } finally {
            // The finally block closes the cursor also when the return above is taken.
            cursor.close();
        }
        return null;
    }

    /**
     * The place with this id, or null (also for an id of 0 or below: no place).
     */
    public static LocationStore findById(ContentResolver contentResolver, long id) {
        // Ids of 0 or below skip the query entirely.
        if (id <= 0) {
            return null;
        }
        return findFirst(contentResolver, getUriForId(id), null, null);
    }

    /**
     * The place with this name, or null.
     */
    public static LocationStore findByName(ContentResolver contentResolver, String name) {
        return findFirst(contentResolver, EventsContract.PLACES_URI, "nome=?", new String[]{name});
    }

    /**
     * Stores the place and sets its id. A name already stored throws
     * SQLiteConstraintException.
     */
    public static LocationStore insert(ContentResolver contentResolver, LocationStore place) {
        Uri resultUri = contentResolver.insert(EventsContract.PLACES_URI, toContentValues(place));
        // A null Uri means nothing was stored; the place keeps its old id, -1 for a new one.
        if (resultUri == null) {
            return place;
        }
        // The provider marks a failed constraint with a Uri of exactly this text, which is turned
        // into the exception here.
        if (resultUri.toString().equals("SQLiteConstraintException")) {
            throw new SQLiteConstraintException("Existing key");
        }
        // parseId reads the last path segment, e.g. a Uri ending in /7 sets id 7.
        place.id = ContentUris.parseId(resultUri);
        return place;
    }

    /**
     * @return true when the stored row changed
     */
    public static boolean update(ContentResolver contentResolver, LocationStore place) {
        // A place never stored has no row to update.
        if (place.id == -1) {
            return false;
        }
        // True only when exactly one row changed.
        return contentResolver.update(getUriForId(place.id), toContentValues(place), null, null) == 1;
    }

    public static boolean delete(ContentResolver contentResolver, long id) {
        if (id <= 0) {
            return false;
        }
        return contentResolver.delete(getUriForId(id), null, null) == 1;
    }

    public static int count(ContentResolver contentResolver) {
        // Only _id is projected, as just the row count is used; a null cursor counts as 0.
        Cursor cursor = contentResolver.query(EventsContract.PLACES_URI, new String[]{"_id"}, null, null, null);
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
     * The places sorted by name, for the places screen.
     */
    public static CursorLoader createLoader(Context context) {
        return new CursorLoader(context, EventsContract.PLACES_URI, PLACE_PROJECTION, null, null, "nome");
    }

    /**
     * The names of the places sorted by name, after a first "no place" entry.
     */
    public static List<String> getLocationNames(ContentResolver contentResolver, Context context) {
        List<String> names = new ArrayList<>();
        // Index 0 holds the "no place" text, so place names start at index 1.
        names.add(context.getString(R.string.string_nessun_luogo));
        Cursor cursor = contentResolver.query(EventsContract.PLACES_URI, new String[]{"nome"}, null, null, "nome");
        if (cursor == null) {
            return names;
        }
        try {
            // moveToNext starts before the first row, so every row is read; with no places the
            // list holds only the first entry.
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return names;
    }
}
