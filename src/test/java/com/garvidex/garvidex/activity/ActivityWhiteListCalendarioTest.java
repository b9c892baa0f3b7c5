/*
 * Tests the calendar whitelist screen against a fake phone: setUp installs it, adds two contacts
 * and inserts one calendar event row, keeping the ids the tests compare against. open() builds the
 * activity, taps the add button and chooses the contact item, so every test starts at the contact
 * picker. The tests check three things: a picked contact and event become a whitelist row and a
 * list entry; a fourth row is refused in the free build; and stored names follow the phone's
 * contacts and groups when the screen is built.
 */
package com.garvidex.garvidex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.ListView;
import android.widget.TextView;

import com.garvidex.garvidex.database.EventsContract;
import com.garvidex.garvidex.free.R;
import com.garvidex.garvidex.utility.TestPhone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The calendar whitelist, with the calendar event "Meeting" and the contacts Anna and Bruno.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityWhiteListCalendarioTest {

    private final Application app = TestPhone.app();
    private TestPhone phone;
    private long anna;
    private long bruno;
    private String meeting;

    @Before
    public void setUp() {
        phone = TestPhone.install();
        TestPhone.grantCallPermissions();
        anna = phone.addContact("Anna", "+39 333 1111111");
        bruno = phone.addContact("Bruno", "+39 333 2222222");
        ContentValues event = new ContentValues();
        event.put("_idEventoCalSistema", "g1");
        event.put("nomeEvento", "Meeting");
        // The provider returns the new row's URI, and its last path segment is the event's id. It
        // is kept as the string the whitelist row is expected to hold in _idEventoCalendario.
        meeting = app.getContentResolver().insert(EventsContract.CALENDAR_EVENTS_URI, event).getLastPathSegment();
    }

    private Activity open() {
        Activity screen = Robolectric.buildActivity(ActivityWhiteListCalendario.class).setup().get();
        TestPhone.settle();
        screen.findViewById(R.id.actEccCal_button_add).performClick();
        TestPhone.chooseMenuItem(R.id.item_inserisci_contatto);
        return screen;
    }

    @Test
    public void contactChosenThroughThePickersIsListedForTheEvent() {
        Activity screen = open();
        // The picker's result carries the content URI of Anna's contact, built from the id
        // addContact returned, as a contact picker would deliver it.
        TestPhone.returnResult(screen, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, anna)));
        // The event picker is then answered with its first entry, the only event inserted in
        // setUp.
        TestPhone.pickEvent(screen, 0);

        assertEquals("Anna", TestPhone.column(EventsContract.CONTENT_URI_WHITELIST_CALENDAR, "persona"));
        assertEquals(meeting, TestPhone.column(EventsContract.CONTENT_URI_WHITELIST_CALENDAR, "_idEventoCalendario"));
        ListView list = screen.findViewById(R.id.list_Eccezioni_Calendario);
        // Robolectric does not lay views out on its own, so giving the list a size makes it create
        // its child rows; without this, getChildAt(0) would be null.
        list.layout(0, 0, 480, 800);
        assertEquals("Meeting", ((TextView) list.getChildAt(0).findViewById(R.id.txt_evento_row_list_eccezioni)).getText().toString());
    }

    @Test
    public void freeBuildTakesNoFourthEntry() {
        // Three rows for Bruno with event "tutti" fill the free build's allowance, so the next add
        // is expected to stop before the picker.
        for (int i = 0; i < 3; i++) {
            TestPhone.whitelistRow(EventsContract.CONTENT_URI_WHITELIST_CALENDAR, "_idEventoCalendario", "tutti", "_idContatto", bruno);
        }
        Activity screen = open();
        // No activity was started for a result, so the picker never opened; a dialog is expected
        // in its place.
        assertNull(shadowOf(screen).peekNextStartedActivityForResult());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void namesFollowThePhonesContactsAndGroupsAndTheAllCallsRowKeepsItsOwn() {
        long family = phone.addGroup("Family", bruno);
        // The allCalls row is expected to keep "All calls". Contact 99 was never added, so the
        // "Gone" row keeps its stored name. Anna and the group are renamed only after the rows are
        // written, so building the activity alone must rewrite their names.
        TestPhone.whitelistRow(EventsContract.CONTENT_URI_WHITELIST_CALENDAR, "_idEventoCalendario", "tutti", "_idGruppo", "allCalls", "persona", "All calls");
        TestPhone.whitelistRow(EventsContract.CONTENT_URI_WHITELIST_CALENDAR, "_idEventoCalendario", meeting, "_idContatto", 99, "persona", "Gone");
        TestPhone.whitelistRow(EventsContract.CONTENT_URI_WHITELIST_CALENDAR, "_idEventoCalendario", meeting, "_idGruppo", family, "persona", "Family");
        TestPhone.whitelistRow(EventsContract.CONTENT_URI_WHITELIST_CALENDAR, "_idEventoCalendario", meeting, "_idContatto", anna, "persona", "Anna");
        phone.rename("contacts", anna, "Anna Rossi");
        phone.rename("groups", family, "Home");
        Robolectric.buildActivity(ActivityWhiteListCalendario.class).setup();
        // The expected string lists each row's persona value in insertion order, separated by |.
        assertEquals("All calls|Gone|Home|Anna Rossi", TestPhone.column(EventsContract.CONTENT_URI_WHITELIST_CALENDAR, "persona"));
    }
}
