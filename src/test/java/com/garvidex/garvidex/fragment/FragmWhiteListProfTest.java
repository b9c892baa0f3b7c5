/*
 * Drives the whitelist tab of ActivityMain under Robolectric on a phone that TestPhone fills with
 * two contacts and one profile, then checks both the stored exceptions rows and the rows the list
 * shows. Each test builds its data, opens the page with openPage, acts through add and the
 * TestPhone pickers and dialogs, and reads the provider back through TestPhone.column, which joins
 * one column of every row with "|" in insertion order. setUp runs before openPage, so the
 * contacts, the profile and the privacy flag already exist when the activity is built.
 */
package com.garvidex.garvidex.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garvidex.garvidex.activity.ActivityMain;
import com.garvidex.garvidex.database.EventsContract;
import com.garvidex.garvidex.free.R;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.utility.TestPhone;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The whitelist page of the main screen, with the profile "Work" and the contacts Anna and Bruno.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmWhiteListProfTest {

    private final Application app = TestPhone.app();
    private TestPhone phone;
    private Activity main;
    /**
     * Contact and profile ids as the phone returns them; tests store them in exception rows and
     * compare them with "_idEvento".
     */
    private long anna;
    private long bruno;
    private long work;

    @Before
    public void setUp() {
        phone = TestPhone.install();
        TestPhone.grantCallPermissions();
        anna = phone.addContact("Anna", "+39 333 1111111");
        bruno = phone.addContact("Bruno", "+39 333 2222222");
        work = TestPhone.profile("Work", false);
        // Set before openPage builds the activity, so it holds from the first screen.
        AppPreferences.setPrivacyAccepted(app, true);
    }

    private void openPage() {
        // setup() takes the activity through create, start and resume; tab index 2 is then
        // selected to reach the whitelist page, and settle lets pending work finish before the
        // tests look at it.
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ((TabLayout) main.findViewById(R.id.actMain_tabs)).getTabAt(2).select();
        TestPhone.settle();
    }

    private ListView list() {
        TestPhone.settle();
        ListView list = main.findViewById(R.id.list_Eccezioni);
        // A ListView creates its child rows only during layout, so a fixed 480x800 layout is
        // forced here; without it getChildAt would return null.
        list.layout(0, 0, 480, 800);
        return list;
    }

    /**
     * Opens the add menu and picks one item; the same menu also holds clear-whitelist, so
     * add(R.id.item_clear_whitelist) clears instead of adding.
     */
    private void add(int menuItem) {
        main.findViewById(R.id.actEccApp_button_add).performClick();
        TestPhone.chooseMenuItem(menuItem);
    }

    @Test
    public void contactChosenThroughThePickersIsListedForItsProfile() {
        openPage();
        add(R.id.item_inserisci_gruppo);
        // groups are locked in the free build
        assertNull(shadowOf(main).peekNextStartedActivityForResult());

        add(R.id.item_inserisci_contatto);
        // Choosing a contact starts a pick activity for a result; the result handed back next
        // carries a contacts URI ending with the first contact's id, as the picker would return.
        assertEquals(Intent.ACTION_PICK, shadowOf(main).peekNextStartedActivityForResult().intent.getAction());
        TestPhone.returnResult(main, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, anna)));
        // Index 0 assigns the entry to the only profile, work.
        TestPhone.pickEvent(main, 0);

        assertEquals("Anna", TestPhone.column(EventsContract.EXCEPTIONS_URI, "persona"));
        assertEquals("+39 333 1111111", TestPhone.column(EventsContract.EXCEPTIONS_URI, "numeroContatto"));
        // "_idEvento" holds the profile id as text, hence String.valueOf.
        assertEquals(String.valueOf(work), TestPhone.column(EventsContract.EXCEPTIONS_URI, "_idEvento"));
        View row = list().getChildAt(0);
        assertEquals("Anna", ((TextView) row.findViewById(R.id.txt_Contatto_Row_List_Eccezioni)).getText().toString());
        assertEquals("Work", ((TextView) row.findViewById(R.id.txt_evento_row_list_eccezioni)).getText().toString());
    }

    @Test
    public void entriesAreSwitchedMovedSortedDeletedAndCleared() {
        // A second profile, so an entry can be moved; the later pickEvent with index 1 lands on
        // it.
        long home = TestPhone.profile("Home", false);
        TestPhone.whitelistRow(EventsContract.EXCEPTIONS_URI, "_idEvento", work, "_idContatto", bruno, "persona", "Bruno");
        openPage();
        add(R.id.item_all_incoming_calls);
        // Index -1 stores "tutti" in place of a profile id; the seeded row comes first in the
        // joined column.
        TestPhone.pickEvent(main, -1);
        assertEquals(work + "|tutti", TestPhone.column(EventsContract.EXCEPTIONS_URI, "_idEvento"));

        // by name: "All incoming calls", then Bruno
        list().getChildAt(1).findViewById(R.id.ckb_Attivato_row_List_Eccezioni).performClick();
        // Row 1 of the name-sorted list is the second contact's entry; its checkbox set its
        // "attivato" to 0 while the all-calls entry stays 1.
        assertEquals("0|1", TestPhone.column(EventsContract.EXCEPTIONS_URI, "attivato"));
        ListView list = list();
        // Clicking the row opens the profile choice again, and index 1 moves that entry to home.
        list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
        TestPhone.pickEvent(main, 1);
        assertEquals(home + "|tutti", TestPhone.column(EventsContract.EXCEPTIONS_URI, "_idEvento"));

        main.findViewById(R.id.actEccApp_button_order).performClick();
        TestPhone.chooseMenuItem(R.id.menu_act_ecc_order_events);
        list = list();
        // After ordering by profile, row 0 is the second contact's entry; the long click alone
        // removes nothing, and the snackbar action carries out the delete, leaving the all-calls
        // entry.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        TestPhone.tapSnackbarAction(main);
        assertEquals("All incoming calls", TestPhone.column(EventsContract.EXCEPTIONS_URI, "persona"));

        add(R.id.item_clear_whitelist);
        TestPhone.confirmDialog();
        // No rows are left, so the joined column is empty.
        assertEquals("", TestPhone.column(EventsContract.EXCEPTIONS_URI, "persona"));
    }

    @Test
    public void namesFollowThePhonesContactsAndGroupsAndTheAllCallsRowKeepsItsOwn() {
        // The group holds the second contact, and its id is stored as "_idGruppo".
        long family = phone.addGroup("Family", bruno);
        TestPhone.whitelistRow(EventsContract.EXCEPTIONS_URI, "_idEvento", "tutti", "_idGruppo", "allCalls", "persona", "All calls");
        // Contact id 99 was never added to the phone, so this row has nothing to take a new name
        // from.
        TestPhone.whitelistRow(EventsContract.EXCEPTIONS_URI, "_idEvento", work, "_idContatto", 99, "persona", "Gone");
        TestPhone.whitelistRow(EventsContract.EXCEPTIONS_URI, "_idEvento", work, "_idGruppo", family, "persona", "Family");
        TestPhone.whitelistRow(EventsContract.EXCEPTIONS_URI, "_idEvento", work, "_idContatto", anna, "persona", "Anna");
        // The renames happen in the phone after the rows are written, so only opening the page can
        // bring the new names in.
        phone.rename("contacts", anna, "Anna Rossi");
        phone.rename("groups", family, "Home");
        openPage();
        // Insertion order: the all-calls row keeps its own label, the unknown contact keeps
        // "Gone", and the group and contact rows take the phone's new names.
        assertEquals("All calls|Gone|Home|Anna Rossi", TestPhone.column(EventsContract.EXCEPTIONS_URI, "persona"));
    }

    @Test
    public void changesReArmTheAlarmOfTheRunningProfile() {
        // Empties the events table first, so the running profile made next is the only one.
        app.getContentResolver().delete(EventsContract.EVENTS_URI, null, null);
        TestPhone.profile("Work", true);
        TestPhone.startEventsService();
        openPage();
        add(R.id.item_all_incoming_calls);
        TestPhone.pickEvent(main, -1);
        // An alarm is scheduled after the change, showing the running profile's alarm was set
        // again.
        assertNotNull(shadowOf((android.app.AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }
}
