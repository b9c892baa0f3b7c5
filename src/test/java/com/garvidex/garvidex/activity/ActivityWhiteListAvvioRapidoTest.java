/*
 * Drives the quick-start whitelist screen through its add menu, the contact picker's result, the
 * row checkbox and a long press with the snackbar action. Stored rows are read back from the
 * widget whitelist table as '|'-joined column values. A contact without a number is refused with a
 * toast. The group item opens a dialog instead of a picker.
 */
package com.garvidex.garvidex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.ListView;

import com.garvidex.garvidex.database.EventsContract;
import com.garvidex.garvidex.free.R;
import com.garvidex.garvidex.utility.TestPhone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The quick start whitelist, opened from the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityWhiteListAvvioRapidoTest {

    @Test
    public void contactsAndAllCallsAreAddedSwitchedAndDeletedButGroupsStayLocked() {
        TestPhone phone = TestPhone.install();
        TestPhone.grantCallPermissions();
        long anna = phone.addContact("Anna", "+39 333 1111111");
        long carla = phone.addContact("Carla", null);
        Activity screen = Robolectric.buildActivity(ActivityWhiteListAvvioRapido.class).setup().get();
        // Lets the screen's initial load finish before the add button is used.
        TestPhone.settle();

        // Each contact goes through the add menu and then a picker result carrying the contact's
        // URI.
        for (long contact : new long[]{anna, carla}) {
            add(screen, R.id.item_inserisci_contatto);
            TestPhone.returnResult(screen, Activity.RESULT_OK,
                    new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact)));
        }
        // Carla has no number
        assertEquals(screen.getString(R.string.string_snackbar_msg_4), ShadowToast.getTextOfLatestToast());
        // "All incoming calls" is added from the menu alone; the group item starts no activity and
        // shows a dialog.
        add(screen, R.id.item_all_incoming_calls);
        add(screen, R.id.item_inserisci_gruppo);
        assertNull(shadowOf(screen).peekNextStartedActivityForResult());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Carla was refused, so only two rows are stored; the all-calls row has no number, read
        // back as null.
        assertEquals("Anna|All incoming calls", TestPhone.column(EventsContract.WHITE_LIST_WIDGET_URI, "persona"));
        assertEquals("+39 333 1111111|null", TestPhone.column(EventsContract.WHITE_LIST_WIDGET_URI, "numeroContatto"));

        // sorted by name: "All incoming calls", then Anna
        ListView list = screen.findViewById(R.id.list_Eccezioni_Calendario);
        // The list gets a size so it creates its child views.
        list.layout(0, 0, 480, 800);
        // Child 1 is Anna; unticking her box stores 0 for her row and leaves 1 for all calls.
        list.getChildAt(1).findViewById(R.id.ckb_Attivato_row_List_Eccezioni).performClick();
        assertEquals("0|1", TestPhone.column(EventsContract.WHITE_LIST_WIDGET_URI, "attivato"));
        // A long press on the all-calls row, then the snackbar action, leaves only Anna stored.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        TestPhone.tapSnackbarAction(screen);
        assertEquals("Anna", TestPhone.column(EventsContract.WHITE_LIST_WIDGET_URI, "persona"));
    }

    /**
     * Opens the add menu, chooses the item and waits for the resulting work to settle.
     */
    private static void add(Activity screen, int menuItem) {
        screen.findViewById(R.id.actEccCal_button_add).performClick();
        TestPhone.chooseMenuItem(menuItem);
        TestPhone.settle();
    }
}
