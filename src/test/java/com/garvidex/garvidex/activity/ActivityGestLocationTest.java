/*
 * Tests the places list screen over two places inserted through LocationStore, with privacy
 * already accepted. One test opens the screen from the main menu and checks the row order. It also
 * checks that tapping the second row starts the editor with that place's id, and that adding a
 * third place shows the free-version limit dialog instead of an editor. The other test links a
 * running profile to the second place, deletes it with a long press and OK, and checks the
 * profile's state. It then follows the location notice to the editor for a new place. Rows load
 * after setup, so waitFor polls rowNames until they appear.
 */
package com.garvidex.garvidex.activity;

import static com.garvidex.garvidex.JobSupport.waitFor;
import static com.garvidex.garvidex.JobSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.garvidex.garvidex.JobSupport;
import com.garvidex.garvidex.calendar.LocationStore;
import com.garvidex.garvidex.calendar.ProfileEvent;
import com.garvidex.garvidex.free.R;
import com.garvidex.garvidex.preferences.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The places list, opened from the main screen's menu, on two places.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityGestLocationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    /**
     * Row ids assigned when the places are inserted before each test; Office is the one shown
     * second in the list.
     */
    private long home;
    private long office;

    @Before
    public void twoPlaces() {
        AppPreferences.setPrivacyAccepted(app, true);
        home = place("Home", 45.4642, 9.1900, 200);
        office = place("Office", 45.4780, 9.2270, 500);
    }

    @Test
    public void listOpensAPlaceAndTheFreeBuildStopsAtTwo() throws Exception {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_main_places);
        ActivityGestLocation screen = open(shadowOf(main).getNextStartedActivity());

        assertEquals(List.of("Home", "Office"), rowNames(screen));

        ListView list = screen.findViewById(R.id.list_Eccezioni);
        // Position 1 is Office, and the adapter's own item id is passed, so the editor should
        // receive Office's row id as id_luogo.
        list.performItemClick(null, 1, list.getAdapter().getItemId(1));
        idle();
        Intent editor = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActivityLocation.class.getName(), editor.getComponent().getClassName());
        assertEquals(office, editor.getLongExtra("id_luogo", 0));

        // With two places already stored, add shows the limit dialog, and the null check below
        // confirms no editor was started.
        screen.findViewById(R.id.btn_add_place).performClick();
        idle();
        Dialog premium = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.string_dialog_freeVersion_max_location),
                ((TextView) premium.findViewById(R.id.info_layout_id_summary)).getText().toString());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void deletingAPlaceStopsTheProfileUsingItAndUnlinksItThenAddOpensTheMap() throws Exception {
        ProfileEvent profile = new ProfileEvent(app);
        profile.setTitle("Work");
        profile.setEnabled(true);
        profile.setDbId(office);
        ProfileEvent.addProfile(resolver, profile);
        // Applied so the profile is running before the delete, which makes the later isRunning
        // check meaningful.
        profile.apply(app, false);
        assertTrue(ProfileEvent.findById(resolver, profile.getId()).isRunning());

        ActivityGestLocation screen = open(new Intent(app, ActivityGestLocation.class));
        ListView list = screen.findViewById(R.id.list_Eccezioni);
        // The long-press listener is invoked directly on position 1, Office; the confirmation's OK
        // button is then found by its label text rather than through a dialog reference.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, list.getAdapter().getItemId(1));
        idle();
        click(screen.getWindow().getDecorView(), app.getString(R.string.string_ok));
        // The delete and the list reload complete asynchronously, so the test polls until only one
        // row remains.
        waitFor(() -> rowNames(screen).size() == 1);

        assertEquals(List.of("Home"), rowNames(screen));
        assertNull(LocationStore.findById(resolver, office));
        ProfileEvent stored = ProfileEvent.findById(resolver, profile.getId());
        // Deleting the place leaves the profile row in place but unsaved, stopped, inactive and
        // disabled, while the other place stays stored.
        assertFalse(stored.isSaved());
        assertFalse(stored.isRunning());
        assertFalse(stored.isActive());
        assertFalse(stored.isEnabled());
        assertNotNull(LocationStore.findById(resolver, home));

        screen.findViewById(R.id.btn_add_place).performClick();
        idle();
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) notice.findViewById(R.id.dialog_checkBox)).setChecked(true);
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent editor = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActivityLocation.class.getName(), editor.getComponent().getClassName());
        // No id_luogo extra means the editor opens on a new place rather than a stored one.
        assertFalse(editor.hasExtra("id_luogo"));
        assertFalse(AppPreferences.isLocationNoticeEnabled(app));
    }

    private long place(String name, double latitude, double longitude, double radius) {
        LocationStore place = new LocationStore();
        place.name = name;
        place.latitude = latitude;
        place.longitude = longitude;
        place.radius = radius;
        // Returns the id that insert reports for the new row, which the tests compare against the
        // editor's id_luogo extra.
        return LocationStore.insert(resolver, place).id;
    }

    private ActivityGestLocation open(Intent intent) throws Exception {
        // Also checks that the intent targets this screen before building it.
        assertEquals(ActivityGestLocation.class.getName(), intent.getComponent().getClassName());
        ActivityGestLocation screen = Robolectric.buildActivity(ActivityGestLocation.class, intent).setup().get();
        // Setup returns before the rows load, so this waits until at least one row shows.
        waitFor(() -> !rowNames(screen).isEmpty());
        return screen;
    }

    /** The names the list shows, in order. */
    private static List<String> rowNames(ActivityGestLocation screen) {
        ListView list = screen.findViewById(R.id.list_Eccezioni);
        List<String> names = new ArrayList<>();
        // Before the loader delivers a cursor, the adapter or its cursor may be null; this counts
        // as an empty list, so waitFor keeps polling instead of throwing.
        if (list.getAdapter() == null || ((android.widget.CursorAdapter) list.getAdapter()).getCursor() == null) {
            return names;
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter inflate and bind a fresh row for each position,
            // so names are read even though the ListView was never laid out.
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.textView_nome_luogo)).getText().toString());
        }
        return names;
    }

    private static void click(View root, String text) {
        // The match is on the exact text, and idle runs after the click so the work it posts has
        // run before the caller asserts.
        View button = JobSupport.find(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
        assertNotNull("no view shows " + text, button);
        button.performClick();
        idle();
    }
}
