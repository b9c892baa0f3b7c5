/*
 * Robolectric tests of the app's content provider, reached only through ContentResolver. One test
 * takes a call row through insert, query, update and delete by its item URI. Another shows that a
 * second followed calendar with the same calendar id is refused. A third checks the broadcast that
 * follows a write. The last reads profiles through the alias URI, which joins each profile with
 * its place.
 */
package com.garvidex.garvidex.contentProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import com.garvidex.garvidex.calendar.CalendarToFollow;
import com.garvidex.garvidex.database.EventsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContentProviderGarvidexTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @Test
    public void rowIsInsertedReadUpdatedAndDeletedByItemUri() {
        ContentValues values = new ContentValues();
        values.put("numero", "+39 333 1234567");
        values.put("time", 1000L);
        // Insert returns the item URI; its last path segment is the new row id, which parseId
        // reads back.
        Uri row = resolver.insert(EventsContract.INCOMING_CALLS_URI, values);
        assertNotNull(row);
        long id = ContentUris.parseId(row);
        assertTrue(id > 0);

        // Querying the item URI returns just that row, with columns in projection order: index 0
        // is "numero", index 1 is "time".
        try (Cursor c = resolver.query(row, new String[]{"numero", "time"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("+39 333 1234567", c.getString(0));
            assertEquals(1000L, c.getLong(1));
        }

        values.put("time", 2000L);
        // Update through the item URI reports one changed row when the id exists.
        assertEquals(1, resolver.update(row, values, null, null));
        // the item URI's id narrows the caller's selection: another id matches nothing
        assertEquals(0, resolver.update(ContentUris.withAppendedId(EventsContract.INCOMING_CALLS_URI, id + 1),
                values, null, null));
        try (Cursor c = resolver.query(row, new String[]{"time"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(2000L, c.getLong(0));
        }

        // After the delete, the whole table is empty, which shows that the table held only this
        // test's row.
        assertEquals(1, resolver.delete(row, null, null));
        try (Cursor c = resolver.query(EventsContract.INCOMING_CALLS_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void duplicateFollowedCalendarIsRefused() {
        CalendarToFollow calendar = new CalendarToFollow();
        calendar.calendarId = "7";
        calendar.name = "Work";
        calendar.type = CalendarToFollow.CalendarType.ANDROID_CALENDAR;
        // insert writes the new row's id back into the object, hence the check that calendar.id is
        // positive.
        CalendarToFollow.insert(resolver, calendar);
        assertTrue(calendar.id > 0);

        // The second object has no name, so if the refused insert had gone through anyway, the
        // stored name check below would show it.
        CalendarToFollow again = new CalendarToFollow();
        again.calendarId = "7";
        again.type = CalendarToFollow.CalendarType.ANDROID_CALENDAR;
        try {
            CalendarToFollow.insert(resolver, again);
            fail("a second row for calendar 7 was stored");
        } catch (SQLiteConstraintException expected) {
            // The refusal comes as SQLiteConstraintException with the exact message "Existing
            // key", and no row is added.
            assertEquals("Existing key", expected.getMessage());
        }
        // Exactly one ANDROID_CALENDAR row remains, still named "Work".
        List<CalendarToFollow> stored = CalendarToFollow.queryByType(resolver, CalendarToFollow.CalendarType.ANDROID_CALENDAR);
        assertEquals(1, stored.size());
        assertEquals("Work", stored.get(0).name);
    }

    @Test
    public void writeBroadcastsTheChangedUri() {
        ContentValues values = new ContentValues();
        values.put("numero", "555");
        values.put("millisChiamata", 5L);
        resolver.insert(EventsContract.MISSED_CALLS_URI, values);

        // The last broadcast after the insert carries the action MY_PROVIDER_CHANGED. Its "uri"
        // extra is the collection URI that was written, not the new row's item URI.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("android.intent.action.MY_PROVIDER_CHANGED", last.getAction());
        assertEquals(EventsContract.MISSED_CALLS_URI, last.getParcelableExtra("uri"));
    }

    @Test
    public void profileReadThroughTheJoinCarriesItsPlace() {
        ContentValues place = new ContentValues();
        place.put("nome", "Office");
        place.put("latitudine", 45.46);
        place.put("longitudine", 9.19);
        place.put("raggio", 150.0);
        // The place is inserted first so that its id can go into the profile's id_luogo column.
        long placeId = ContentUris.parseId(resolver.insert(EventsContract.PLACES_URI, place));

        ContentValues profile = new ContentValues();
        profile.put("nomeEvento", "Meeting");
        profile.put("id_luogo", placeId);
        long profileId = ContentUris.parseId(resolver.insert(EventsContract.CONTENT_URI, profile));
        // A second profile with no place checks how the join treats a missing place.
        ContentValues other = new ContentValues();
        other.put("nomeEvento", "Night");
        resolver.insert(EventsContract.CONTENT_URI, other);

        // The alias item URI narrows the join to one profile. The place's "nome" comes out as
        // "nomeLuogo", and "raggio" comes out unrenamed.
        try (Cursor c = resolver.query(ContentUris.withAppendedId(EventsContract.ALIAS_CONTENT_URI, profileId),
                null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getCount());
            assertEquals("Meeting", c.getString(c.getColumnIndexOrThrow("nomeEvento")));
            assertEquals("Office", c.getString(c.getColumnIndexOrThrow("nomeLuogo")));
            assertEquals(150.0, c.getDouble(c.getColumnIndexOrThrow("raggio")), 0.0);
        }
        // A profile without a place still comes back, with its own _id and a null nomeLuogo, so
        // the join keeps profiles that have no place.
        try (Cursor c = resolver.query(EventsContract.ALIAS_CONTENT_URI, null, "nomeEvento='Night'", null, null)) {
            assertTrue(c.moveToFirst());
            assertFalse(c.isNull(c.getColumnIndexOrThrow("_id")));
            assertTrue(c.isNull(c.getColumnIndexOrThrow("nomeLuogo")));
        }
    }
}
