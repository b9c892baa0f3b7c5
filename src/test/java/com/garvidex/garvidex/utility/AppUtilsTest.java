/*
 * Checks AppUtils.isNumberAllowed against rows in the app's whitelist tables. Before each test,
 * the contacts provider from TestPhone is installed and two contacts are created in it. Each test
 * then inserts profiles, calendar events or whitelist rows through the app's content resolver and
 * asks whether a caller passes. The answer depends on what is running: a started profile, an
 * executed calendar event or quick start.
 */
package com.garvidex.garvidex.utility;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;

import com.garvidex.garvidex.database.EventsContract;
import com.garvidex.garvidex.preferences.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Whitelist matching (AppUtils.isNumberAllowed): which rows of which list let a caller through.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    private static final String ANNA = "+39 333 1111111";
    private static final String BRUNO = "+39 333 2222222";

    private final Application app = TestPhone.app();
    private TestPhone phone;
    private long anna;
    private long bruno;

    @Before
    public void setUp() {
        // Installing first resets the app's static state and registers the contacts provider, so
        // the two contact ids come from a fresh in-memory database.
        phone = TestPhone.install();
        anna = phone.addContact("Anna", ANNA);
        bruno = phone.addContact("Bruno", BRUNO);
    }

    private boolean allowed(String number) {
        return AppUtils.isNumberAllowed(app, number);
    }

    @Test
    public void runningProfileTakesItsOwnAndAllEventsRowsThatAreSwitchedOn() {
        long work = TestPhone.profile("Work", true);
        long home = TestPhone.profile("Home", false);
        TestPhone.whitelistRow(EventsContract.EXCEPTIONS_URI, "_idEvento", home, "numeroContatto", ANNA);
        TestPhone.whitelistRow(EventsContract.EXCEPTIONS_URI, "_idEvento", work, "numeroContatto", BRUNO, "attivato", 0);
        // Only Work is running, so Home's row for Anna is ignored, and Bruno's Work row is
        // switched off by attivato 0; neither caller gets through yet.
        assertFalse(allowed(ANNA));
        assertFalse(allowed(BRUNO));

        TestPhone.whitelistRow(EventsContract.EXCEPTIONS_URI, "_idEvento", work, "numeroContatto", ANNA);
        TestPhone.whitelistRow(EventsContract.EXCEPTIONS_URI, "_idEvento", "tutti", "numeroContatto", "+39 02 5555555");
        // The stored number has spaces and the caller's has none, yet Anna still matches her Work
        // row.
        assertTrue(allowed("+393331111111"));
        assertTrue(allowed("+39 02 5555555"));
        assertFalse(allowed(BRUNO));
        // An empty number matches no listed number.
        assertFalse(allowed(""));

        // A tutti row whose group is allCalls opens the list to every caller, including the empty
        // number.
        TestPhone.whitelistRow(EventsContract.EXCEPTIONS_URI, "_idEvento", "tutti", "_idGruppo", "allCalls");
        assertTrue(allowed(BRUNO));
        assertTrue(allowed(""));
    }

    @Test
    public void callerMatchesHisContactOrGroupOnlyWhenContactsMayBeRead() {
        long work = TestPhone.profile("Work", true);
        long family = phone.addGroup("Family", bruno);
        // Anna's row keeps a number she no longer has
        TestPhone.whitelistRow(EventsContract.EXCEPTIONS_URI, "_idEvento", work, "_idContatto", anna, "numeroContatto", "+39 333 0000000");
        TestPhone.whitelistRow(EventsContract.EXCEPTIONS_URI, "_idEvento", work, "_idGruppo", family);
        // Without READ_CONTACTS neither the contact row nor the group row can be resolved, and the
        // number stored in Anna's row is not hers, so both callers are refused.
        assertFalse(allowed(ANNA));
        assertFalse(allowed(BRUNO));

        shadowOf(app).grantPermissions("android.permission.READ_CONTACTS");
        // With the permission, Anna matches through her contact id and Bruno through his
        // membership of Family.
        assertTrue(allowed(ANNA));
        assertTrue(allowed(BRUNO));
        assertFalse(allowed("+39 333 9999999"));
        assertFalse(allowed(""));
    }

    @Test
    public void calendarEventAndQuickStartUseTheirOwnListsAndNothingRunningLetsAllThrough() {
        // No profile, calendar event or quick start is running, so even an empty number is
        // allowed.
        assertTrue(allowed(""));
        ContentValues event = new ContentValues();
        event.put("_idEventoCalSistema", "g1");
        event.put("nomeEvento", "Meeting");
        event.put("eseguito", 1);
        // eseguito 1 marks the calendar event as executed, so its own whitelist is the one
        // consulted; the new row's id is the last segment of the returned URI.
        String meeting = app.getContentResolver().insert(EventsContract.CALENDAR_EVENTS_URI, event).getLastPathSegment();
        TestPhone.whitelistRow(EventsContract.CONTENT_URI_WHITELIST_CALENDAR, "_idEventoCalendario", meeting, "numeroContatto", ANNA);
        TestPhone.whitelistRow(EventsContract.WHITE_LIST_WIDGET_URI, "numeroContatto", BRUNO);
        assertTrue(allowed(ANNA));
        assertFalse(allowed(BRUNO));

        // With the calendar event gone and quick start on, the widget list decides instead.
        app.getContentResolver().delete(EventsContract.CALENDAR_EVENTS_URI, null, null);
        AppPreferences.setQuickStartRunning(true, app);
        assertFalse(allowed(ANNA));
        assertTrue(allowed(BRUNO));
    }
}
