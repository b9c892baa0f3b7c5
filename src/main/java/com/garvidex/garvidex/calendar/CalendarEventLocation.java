package com.garvidex.garvidex.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;

import com.garvidex.garvidex.database.EventsContract;

/**
 * The place of a calendar event (table tbPlaceCalEvent), found by geocoding the event's
 * location text. An id of -1 marks a place not yet stored.
 */
public class CalendarEventLocation extends LocationData {

    private static final String[] PLACE_PROJECTION = {
            "_id",
            "_idEventoCalendario",
            "indirizzo",
            "latitudine",
            "longitudine",
            "raggio"
    };

    public String address;
    /** Row id of the calendar event (tbCalendario) the place belongs to. */
    public long calendarEventId;

    public CalendarEventLocation() {
        this.id = -1;
        this.calendarEventId = -1;
    }

    /**
     * Reads by position in PLACE_PROJECTION order.
     */
    private CalendarEventLocation(Cursor cursor) {
        this.id = cursor.getLong(0);
        this.calendarEventId = cursor.getLong(1);
        this.address = cursor.getString(2);
        this.name = this.address;
        this.latitude = cursor.getDouble(3);
        this.longitude = cursor.getDouble(4);
        this.radius = cursor.getDouble(5);
    }

    private static Uri getUriForId(long id) {
        return ContentUris.withAppendedId(EventsContract.PLACE_CALENDAR_EVENT_URI, id);
    }

    private static ContentValues toContentValues(CalendarEventLocation place) {
        ContentValues values = new ContentValues(6);
        if (place.id != -1) {
            values.put("_id", place.id);
        }
        values.put("_idEventoCalendario", place.calendarEventId);
        values.put("indirizzo", place.address);
        values.put("latitudine", place.latitude);
        values.put("longitudine", place.longitude);
        values.put("raggio", place.radius);
        return values;
    }

    /**
     * The place with this id, or null (also for an id of 0 or below: no place).
     */
    public static CalendarEventLocation findById(ContentResolver contentResolver, long id) {
        if (id <= 0) {
            return null;
        }
        Cursor cursor = contentResolver.query(getUriForId(id), PLACE_PROJECTION, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (cursor.moveToFirst()) {
                return new CalendarEventLocation(cursor);
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    /**
     * Stores the place and sets its id. A second place for the same event throws
     * SQLiteConstraintException.
     */
    public static CalendarEventLocation insert(ContentResolver contentResolver, CalendarEventLocation place) {
        Uri resultUri = contentResolver.insert(EventsContract.PLACE_CALENDAR_EVENT_URI, toContentValues(place));
        if (resultUri == null) {
            return place;
        }
        if (resultUri.toString().equals("SQLiteConstraintException")) {
            throw new SQLiteConstraintException("Existing key");
        }
        place.id = ContentUris.parseId(resultUri);
        return place;
    }

    /**
     * @return true when the stored row changed
     */
    public static boolean update(ContentResolver contentResolver, CalendarEventLocation place) {
        if (place.id == -1) {
            return false;
        }
        return contentResolver.update(getUriForId(place.id), toContentValues(place), null, null) == 1;
    }

    public static boolean delete(ContentResolver contentResolver, long id) {
        if (id <= 0) {
            return false;
        }
        return contentResolver.delete(getUriForId(id), null, null) == 1;
    }
}
