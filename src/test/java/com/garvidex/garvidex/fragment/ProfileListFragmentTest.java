/*
 * Exercises the profiles list of ActivityMain end to end under Robolectric: adding, renaming,
 * timing, recurrence, switches, deletion, sorting, call blocking with its permission round trip,
 * excluded apps, places and the quick-start menu. Most tests seed profiles through JobSupport,
 * open the activity with launchMain, act on rows through row and expand, then wait with waitFor
 * until the stored column or the view shows the change. Rows are found by adapter position, so
 * tests count on the list's start-time order unless they change it. The private helpers at the end
 * query the provider directly and search views, dialogs and popup windows for text.
 */
package com.garvidex.garvidex.fragment;

import static com.garvidex.garvidex.JobSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.role.RoleManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.garvidex.garvidex.JobSupport;
import com.garvidex.garvidex.activity.ActivityMain;
import com.garvidex.garvidex.activity.ActivitySystemAppsList;
import com.garvidex.garvidex.calendar.LocationStore;
import com.garvidex.garvidex.calendar.ProfileEvent;
import com.garvidex.garvidex.customView.CustomSwitchButton;
import com.garvidex.garvidex.database.EventsContract;
import com.garvidex.garvidex.free.R;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * The profiles page as the user works it inside ActivityMain (behind the licence dialog).
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileListFragmentTest {

    @After
    public void tearDown() {
        // Runs after every test, pass or fail, so screens left open do not carry into the next
        // one.
        closeScreens();
    }

    @Test
    public void addedProfilesAreNamedTimedMadeRecurringSwitchedOnAndGivenOptions() {
        ActivityMain main = launchMain();
        main.findViewById(R.id.actMain_button_add).performClick();
        // Each tap adds one profile; waiting for the adapter count keeps the test from reading
        // rows before the new one arrives.
        assertTrue(waitFor(() -> rowCount(main) == 1));
        main.findViewById(R.id.actMain_button_add).performClick();
        assertTrue(waitFor(() -> rowCount(main) == 2));

        // Rows 0 and 1 hold profiles 1 and 2, as the column checks by id show.
        rename(main, 1, "  ");
        rename(main, 0, "casa");
        // The name is stored with its first letter capitalised, while the blank name is stored as
        // empty text and shown as "Untitled".
        assertTrue(waitFor(() -> "Casa".equals(column(1, "nomeEvento"))));
        assertEquals("", column(2, "nomeEvento"));
        assertEquals("Untitled", ((TextView) row(main, 1).findViewById(R.id.label)).getText().toString());

        row(main, 0).findViewById(R.id.oraStart).performClick();
        idle();
        // The time picker is a fragment found by its tag; calling its listener directly sets the
        // time as the user's choice would.
        TimePickerDialog picker = (TimePickerDialog) main.getSupportFragmentManager().findFragmentByTag("TimerPickerDialog");
        // midnight: the list orders by start time, and this row stays first at any hour
        picker.getOnTimeSetListener().onTimeSet(picker, 0, 0, 0);
        assertTrue(waitFor(() -> "00:00".equals(column(1, "oraInizio"))));

        row(main, 0).findViewById(R.id.lyt_ripetizioni).performClick();
        idle();
        AlertDialog recurrence = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("recurrencePickerDialogFragment")).getDialog();
        ((Spinner) recurrence.findViewById(R.id.recurrence_frequency)).setSelection(1);
        idle();
        recurrence.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> "FREQ=DAILY".equals(column(1, "rrule"))));

        row(main, 0).findViewById(R.id.onoff).performClick();
        // Turning the profile on stores "abilitato" as 1, shows a toast for the next silence and
        // sets the next alarm for profile 1 only; the disabled profile 2 gets none.
        assertTrue(waitFor(() -> "1".equals(column(1, "abilitato"))));
        assertTrue(waitFor(() -> toastShown("Next silence: ")));
        assertTrue(hasAlarm(ProfileEvent.NEXT_ALARM, 1L));
        assertFalse(hasAlarm(ProfileEvent.NEXT_ALARM, 2L));

        // expand returns the row fetched again after the click, so the option switches are read
        // from the open row.
        View row = expand(main, 0);
        row.findViewById(R.id.vibrate_onoff).performClick();
        row.findViewById(R.id.wireless_onoff).performClick();
        row.findViewById(R.id.bluetooth_onoff).performClick();
        assertTrue(waitFor(() -> "1".equals(column(1, "bluetoothOff"))));
        assertEquals("1", column(1, "vibrazione"));
        assertEquals("1", column(1, "wifiOff"));
        // mobile data is a premium option
        assertEquals(View.GONE, row.findViewById(R.id.data_onoff).getVisibility());
    }

    @Test
    public void freeBuildStopsAtThreeProfilesWithThePremiumDialog() {
        ActivityMain main = launchMain();
        for (int i = 1; i <= 3; i++) {
            main.findViewById(R.id.actMain_button_add).performClick();
            // A copy of i, because the lambda can capture only effectively final locals.
            int count = i;
            assertTrue(waitFor(() -> rowCount(main) == count));
        }
        // Three profiles are still within the free limit, so no dialog yet.
        assertFalse(dialogShows("The free version holds a limited number of profiles."));

        main.findViewById(R.id.actMain_button_add).performClick();

        assertTrue(waitFor(() -> dialogShows("The free version holds a limited number of profiles.")));
        settle();
        // The fourth tap added nothing: the count stays at three.
        assertEquals(3, rowCount(main));
    }

    /**
     * A profile from hour to hour + 1: the list orders its rows by start time of day.
     */
    private static ProfileEvent addProfileAt(String name, int hour, boolean enabled) {
        // The clocks are then set so that, for example, hour 6 gives 06:00 to 07:00, and update
        // writes them back through the content resolver for the page to read.
        ProfileEvent profile = addProfile(name, 0, 60, enabled);
        profile.getStartClock().set(hour, 0);
        profile.getEndClock().set(hour + 1, 0);
        ProfileEvent.update(app().getContentResolver(), profile);
        return profile;
    }

    @Test
    public void deleteConfirmedFromTheSnackbarRemovesTheProfileItsAlarmsAndItsWhitelistLinks() {
        ProfileEvent work = addProfileAt("Work", 6, true);
        ProfileEvent home = addProfileAt("Home", 8, true);
        // Schedules alarms for both enabled profiles before the page opens, so the test can see
        // one removed and the other kept.
        ProfileEvent.resyncAlarms(app());
        // Each profile gets a whitelist entry; its row id lets the test read that entry back after
        // the delete.
        long workCaller = addWhitelistRow(work.getId());
        long homeCaller = addWhitelistRow(home.getId());
        ActivityMain main = launchMain();
        assertEquals(2, rowCount(main));

        // Work starts at 6 and Home at 8, so Work is row 0. The delete button alone still leaves
        // two rows; the profile goes only when the snackbar action is tapped.
        expand(main, 0).findViewById(R.id.delete).performClick();
        idle();
        assertEquals(2, rowCount(main));
        // The snackbar sits in the window's decor view, so it is searched from there.
        main.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();

        assertTrue(waitFor(() -> rowCount(main) == 1));
        assertNull(reload(work));
        assertFalse(hasAlarm(ProfileEvent.NEXT_ALARM, work.getId()));
        assertTrue(hasAlarm(ProfileEvent.NEXT_ALARM, home.getId()));
        // Work's entry is kept but moved to "tutti" and switched off, while Home's keeps its
        // profile id and stays on; "attivato" reads 1 even though addWhitelistRow never sets it.
        assertEquals("tutti 0", whitelistRow(workCaller));
        assertEquals(home.getId() + " 1", whitelistRow(homeCaller));
    }

    @Test
    public void labelDialogRestoredAfterTheProcessWasKilledStillRenamesTheProfile() throws Exception {
        ProfileEvent work = addProfile("Work", 60, 120, false);
        // The activity is built directly here, not through launchMain, so the privacy flag is set
        // by hand.
        AppPreferences.setPrivacyAccepted(app(), true);
        ActivityController<ActivityMain> before = Robolectric.buildActivity(ActivityMain.class).setup();
        expand(before.get(), 0).findViewById(R.id.edit_label).performClick();
        idle();
        Bundle state = new Bundle();
        // The saved Bundle carries the open label dialog fragment, so the rebuilt activity
        // restores it.
        before.saveInstanceState(state).pause().stop().destroy();
        // Android kills the process: the app's classes start again without their static state
        for (Field field : ProfileTextDialogFragment.class.getDeclaredFields()) {
            // Only non-final statics are cleared. set(null, null) works only on reference-type
            // fields, since a primitive field would throw IllegalArgumentException.
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }

        // setup(state) rebuilds the activity from the saved state, as Android does after the
        // process starts again.
        ActivityController<ActivityMain> after = Robolectric.buildActivity(ActivityMain.class).setup(state);
        idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) after.get().getSupportFragmentManager()
                .findFragmentByTag("label_dialog")).getDialog();
        EditText input = (EditText) find(dialog.getWindow().getDecorView(), EditText.class, null);
        // The restored dialog still shows the stored name and still renames the right profile,
        // with no static state left to help it.
        assertEquals("Work", input.getText().toString());
        input.setText("office");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> "Office".equals(column(work.getId(), "nomeEvento"))));
        after.pause().stop().destroy();
    }

    @Test
    public void sortByNameReordersTheRowsAndTheOrderStays() {
        ProfileEvent zeta = addProfile("Zeta", 0, 60, false);
        ProfileEvent alfa = addProfile("Alfa", 0, 60, false);
        zeta.getStartClock().set(8, 0);
        alfa.getStartClock().set(9, 0);
        ProfileEvent.update(app().getContentResolver(), zeta);
        ProfileEvent.update(app().getContentResolver(), alfa);
        ActivityMain main = launchMain();
        // The label text ends in two spaces. Zeta starts at 8 and Alfa at 9, so by start time Zeta
        // comes first.
        assertEquals("Zeta  ", label(main, 0));

        main.findViewById(R.id.frgProf_Sort_Btn).performClick();
        idle();
        // The sort menu opens as a popup window outside the activity's views, hence
        // clickPopupItem.
        clickPopupItem(main.getString(R.string.menu_order_name));

        assertTrue(waitFor(() -> "Alfa  ".equals(label(main, 0))));
        assertEquals("Zeta  ", label(main, 1));
        // A second launch still lists Alfa first, so the chosen order outlives the first activity.
        ActivityMain again = launchMain();
        assertTrue(waitFor(() -> "Alfa  ".equals(label(again, 0))));
    }

    @Test
    public void rowReusedForAnotherProfileLeavesThePreviousProfilesCallBlocking() {
        ProfileEvent home = addProfileAt("Home", 6, false);
        ProfileEvent work = addProfileAt("Work", 8, false);
        work.setCallBlocking(true);
        ProfileEvent.update(app().getContentResolver(), work);
        allowCallBlocking();
        ActivityMain main = launchMain();
        View homeRow = expand(main, 0);
        homeRow.performClick();
        expand(main, 1);

        // the list hands the open row of Home to Work, as when it scrolls
        ListView list = main.findViewById(R.id.profili_list);
        // Passing Home's open row as convertView makes the adapter rebind it to position 1, Work;
        // the same view comes back with its switch showing Work's blocking.
        View reused = list.getAdapter().getView(1, homeRow, list);
        settle();

        assertSame(homeRow, reused);
        assertTrue(((CustomSwitchButton) reused.findViewById(R.id.cust_swc_btn_blocco_chiamate)).isChecked());
        // Rebinding the switch to Work's state does not write that state to Home.
        assertFalse(reload(home).isCallBlocking());
        assertTrue(reload(work).isCallBlocking());
    }

    @Test
    public void callBlockingWaitsForThePhonePermissionThenActivityMainAppliesIt() {
        ProfileEvent work = addProfile("Work", 60, 120, true);
        // The app holds the call screening role but no phone permissions yet, so the switch has to
        // ask for them.
        callScreeningRole();
        ActivityMain main = launchMain();

        expand(main, 0).findViewById(R.id.cust_swc_btn_blocco_chiamate).findViewById(R.id.main_layout).performClick();
        idle();
        // The tap asks for permissions with request code 1950 and saves the profile id as pending
        // instead of storing the setting.
        assertEquals(1950, shadowOf(main).getLastRequestedPermission().requestCode);
        assertEquals(work.getId(), AppPreferences.getPendingProfileId(app()));
        assertFalse(reload(work).isCallBlocking());

        String[] permissions = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        shadowOf(app()).grantPermissions(permissions);
        // All zeros means every permission is granted, since PERMISSION_GRANTED is 0.
        int[] granted = new int[permissions.length];
        // The result goes to ActivityMain, which then applies the pending profile's call blocking
        // and resets the pending id to -1.
        main.onRequestPermissionsResult(1950, permissions, granted);

        assertTrue(waitFor(() -> reload(work).isCallBlocking()));
        assertEquals(-1, AppPreferences.getPendingProfileId(app()));
    }

    @Test
    public void refusedPhonePermissionTurnsTheRowsSwitchBackOffAndLeavesNothingPending() {
        ProfileEvent work = addProfile("Work", 60, 120, true);
        callScreeningRole();
        ActivityMain main = launchMain();
        expand(main, 0).findViewById(R.id.cust_swc_btn_blocco_chiamate).findViewById(R.id.main_layout).performClick();
        idle();
        // While the request is open the switch already shows on, though nothing is stored.
        assertTrue(((CustomSwitchButton) row(main, 0).findViewById(R.id.cust_swc_btn_blocco_chiamate)).isChecked());

        String[] permissions = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        int[] refused = new int[permissions.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        main.onRequestPermissionsResult(1950, permissions, refused);

        // Refusal turns the switch back off, clears the pending id and stores nothing.
        assertTrue(waitFor(() -> !((CustomSwitchButton) row(main, 0).findViewById(R.id.cust_swc_btn_blocco_chiamate)).isChecked()));
        assertEquals(-1, AppPreferences.getPendingProfileId(app()));
        assertFalse(reload(work).isCallBlocking());
    }

    @Test
    public void appsChosenInTheAppsListAreCountedOnTheRow() {
        installApp("com.example.maps", "Maps");
        ProfileEvent work = addProfile("Work", 60, 120, true);
        ActivityMain main = launchMain();
        // after a change of order, which gives the page a new loader
        main.findViewById(R.id.frgProf_Sort_Btn).performClick();
        idle();
        clickPopupItem(main.getString(R.string.menu_order_name));
        settle();
        // Before any choice the count label reads "No apps chosen".
        assertEquals("No apps chosen", ((TextView) expand(main, 0).findViewById(R.id.label_app_escluse_count)).getText().toString());

        row(main, 0).findViewById(R.id.exception_apps_list).findViewById(R.id.main_layout).performClick();
        // The tap starts ActivitySystemAppsList for a result and passes the profile id as
        // "ID_PROFILE".
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ActivitySystemAppsList.class.getName(), request.getComponent().getClassName());
        assertEquals(work.getId(), request.getLongExtra("ID_PROFILE", -1));
        ActivitySystemAppsList apps = Robolectric.buildActivity(ActivitySystemAppsList.class, request).setup().get();
        ListView appList = apps.findViewById(R.id.listView);
        // Waits until the app list has both data and laid-out rows, so position can find Maps
        // among the visible children.
        assertTrue(waitFor(() -> appList.getAdapter().getCount() > 0 && appList.getChildCount() > 0));
        int maps = position(appList, "Maps");
        appList.performItemClick(appList.getChildAt(maps), maps, maps);
        apps.finish();
        // The result carries no data; the row's count label then reads 1 for the chosen app.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);

        assertTrue(waitFor(() -> "Apps chosen:    1".equals(
                ((TextView) row(main, 0).findViewById(R.id.label_app_escluse_count)).getText().toString())));
    }

    @Test
    public void placeChosenInTheSpinnerIsStored() {
        LocationStore office = new LocationStore();
        office.name = "Office";
        // insert has to fill office.id, which the final check compares with the profile's place
        // id.
        LocationStore.insert(app().getContentResolver(), office);
        ProfileEvent work = addProfile("Work", 60, 120, true);
        ActivityMain main = launchMain();

        Spinner places = row(main, 0).findViewById(R.id.spinner_luogo);
        long now = SystemClock.uptimeMillis();
        // A touch at (1,1) is sent to the spinner before the selection; the listener is then
        // called by hand with position 1, the inserted place.
        places.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // the spinner reports the place touched in its list
        places.setSelection(1);
        places.getOnItemSelectedListener().onItemSelected(places, null, 1, 1);

        // The reloaded profile's getDbId becomes the place's id, and its location name becomes the
        // place's name.
        assertTrue(waitFor(() -> reload(work).getDbId() == office.id));
        assertEquals("Office", reload(work).getLocationName());
    }

    @Test
    public void quickStartMenuStartsFifteenMinutesOrUnlimitedAndTheNextTapStops() {
        grantDndAccess();
        ActivityMain main = launchMain();
        View quickStart = main.findViewById(R.id.actMain_button_avvio_rapido);

        quickStart.performClick();
        idle();
        // The first tap only opens the quick-start menu.
        assertTrue(AppPreferences.isQuickMenuOpen(app()));
        // Taken before the 15-minute button, so minutesToQuickStartEnd measures from that moment.
        long since = quickStartRequestTime();
        main.findViewById(R.id.fab15Minuti).performClick();
        idle();
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio().getRingerMode());
        // The 15-minute start silences the ringer and ends 15 minutes after the request.
        assertEquals(15, minutesToQuickStartEnd(since));
        quickStart.performClick();
        quickStart.performClick();
        idle();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio().getRingerMode());
        // After these two taps the ringer is back to normal and no stop alarm remains.
        assertFalse(hasAlarm("CATEGORY_STOP_AVVIO_RAPIDO", null));

        // unlimited: the second tap on the open menu
        quickStart.performClick();
        // Both taps come before idle(), so the second reaches the menu opened by the first.
        quickStart.performClick();
        idle();
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio().getRingerMode());
        // An unlimited start silences the ringer and sets no stop alarm.
        assertFalse(hasAlarm("CATEGORY_STOP_AVVIO_RAPIDO", null));
        quickStart.performClick();
        idle();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio().getRingerMode());
        // A single tap ends the running unlimited start.
        assertFalse(AppPreferences.isQuickStartRunning(app()));
    }

    // ---------------------------------------------------------------------------------------

    private static int rowCount(ActivityMain main) {
        // Counts adapter items, including rows that are not laid out.
        return ((ListView) main.findViewById(R.id.profili_list)).getAdapter().getCount();
    }

    private static View row(ActivityMain main, int position) {
        // Runs queued main-thread work for up to 500 ms first, so the list reflects recent
        // changes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ListView list = main.findViewById(R.id.profili_list);
        // position is an adapter position; subtracting the first visible one turns it into a child
        // index, and a row off screen gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /**
     * The user has made the app the call screening app.
     */
    private static void callScreeningRole() {
        // On the shadow RoleManager a role has to be made available before it can be held.
        RoleManager roles = app().getSystemService(RoleManager.class);
        shadowOf(roles).addAvailableRole(RoleManager.ROLE_CALL_SCREENING);
        shadowOf(roles).addHeldRole(RoleManager.ROLE_CALL_SCREENING);
    }

    /**
     * ... and has granted the phone permissions.
     */
    private static void allowCallBlocking() {
        callScreeningRole();
        // The role plus these three permissions let call blocking be switched without a permission
        // request.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
                Manifest.permission.ANSWER_PHONE_CALLS);
    }

    private static View expand(ActivityMain main, int position) {
        // The row is looked up again after the click, since expanding may rebind or replace the
        // view.
        row(main, position).performClick();
        return row(main, position);
    }

    private static String label(ActivityMain main, int position) {
        return ((TextView) row(main, position).findViewById(R.id.label)).getText().toString();
    }

    private static void rename(ActivityMain main, int position, String name) {
        // The label dialog is found through its fragment tag, and its first EditText is the name
        // field.
        row(main, position).findViewById(R.id.edit_label).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("label_dialog")).getDialog();
        EditText input = (EditText) find(dialog.getWindow().getDecorView(), EditText.class, null);
        input.setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // settle lets the rename reach the provider before the next step.
        settle();
    }

    /**
     * The stored value of a profile's column.
     */
    private static String column(long id, String column) {
        try (Cursor c = app().getContentResolver().query(EventsContract.CONTENT_URI, new String[]{column},
                "_id=?", new String[]{String.valueOf(id)}, null)) {
            // null when no profile has this id.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private static long addWhitelistRow(long profileId) {
        ContentValues values = new ContentValues();
        values.put("_idEvento", String.valueOf(profileId));
        values.put("persona", "Anna");
        values.put("numeroContatto", "+39 333 1234567");
        // The provider returns the new row's URI, and its last segment is the row id.
        return Long.parseLong(app().getContentResolver().insert(EventsContract.EXCEPTIONS_URI, values).getLastPathSegment());
    }

    private static String whitelistRow(long id) {
        try (Cursor c = app().getContentResolver().query(EventsContract.EXCEPTIONS_URI, new String[]{"_idEvento", "attivato"},
                "_id=?", new String[]{String.valueOf(id)}, null)) {
            c.moveToFirst();
            // Returns "_idEvento attivato", for example "tutti 0".
            return c.getString(0) + " " + c.getInt(1);
        }
    }

    private static boolean dialogShows(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only dialogs still showing count, and the text has to match a TextView exactly.
            if (dialog.isShowing() && find(dialog.getWindow().getDecorView(), TextView.class, text) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Taps the item of the open popup menu that shows this text.
     */
    private static void clickPopupItem(String text) {
        // Popup menus are added as separate windows, so every root view registered in
        // WindowManagerGlobal is searched through its private "mViews" list.
        List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        for (View root : roots) {
            View item = find(root, TextView.class, text);
            if (item != null) {
                // Climbs from the matched text to the list row that owns it, so the click reaches
                // the menu list with the right position.
                while (!(item.getParent() instanceof AbsListView)) {
                    item = (View) item.getParent();
                }
                AbsListView list = (AbsListView) item.getParent();
                int position = list.getPositionForView(item);
                list.performItemClick(item, position, list.getItemIdAtPosition(position));
                idle();
                return;
            }
        }
        // Fails the test when no window shows the text.
        fail("no popup item " + text);
    }

    private static int position(ListView list, String text) {
        // Checks only laid-out children, so the index is a child index; -1 when absent.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), TextView.class, text) != null) {
                return i;
            }
        }
        return -1;
    }

    private static View find(View view, Class<?> type, String text) {
        // text is compared only when given, and then the view is cast to TextView, so a text must
        // come with a TextView type.
        return JobSupport.find(view, v -> type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString())));
    }

    private static void installApp(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // nonLocalizedLabel gives the package the label the apps list shows.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app().getPackageManager()).installPackage(info);
    }
}
