/*
 * Robolectric tests of the calendar tab of ActivityMain. Each test opens the main screen and
 * selects the tab, then drives the page by clicking its views. One test turns calendar mode on
 * through a permission request, runs a sync and then turns the mode off. Another refuses the
 * permission. A third toggles options while a calendar event runs and checks the premium rows. The
 * last follows the intents that the page's rows start. PhoneCalendar helpers add calendars and
 * events, run the sync intent, and look up the app's copy of an event and its alarms.
 */
package com.garvidex.garvidex.fragment;

import static android.Manifest.permission.READ_CALENDAR;
import static android.Manifest.permission.WRITE_CALENDAR;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static com.garvidex.garvidex.calendar.CalendarEvent2.START_ALARM;
import static com.garvidex.garvidex.service.PhoneCalendar.DAY;
import static com.garvidex.garvidex.service.PhoneCalendar.HOUR;
import static com.garvidex.garvidex.service.PhoneCalendar.MINUTE;
import static com.garvidex.garvidex.service.PhoneCalendar.alarm;
import static com.garvidex.garvidex.service.PhoneCalendar.copy;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import com.garvidex.garvidex.activity.ActivityElegibleEvents;
import com.garvidex.garvidex.activity.ActivityMain;
import com.garvidex.garvidex.customView.CustomSwitchButton;
import com.garvidex.garvidex.free.R;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.service.PhoneCalendar;
import com.garvidex.garvidex.service.ServiceCalendarEventsHandler;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/**
 * The calendar page of the main screen (behind the licence dialog).
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Rounded down to a whole minute: 12:34:56.789 becomes 12:34:00.000, by integer division and
     * multiplication by MINUTE.
     */
    private final long now = System.currentTimeMillis() / MINUTE * MINUTE;
    /**
     * Set by openCalendarPage; each test must open the page before using it.
     */
    private ActivityMain activity;

    @Before
    public void setUp() {
        AppPreferences.setPrivacyAccepted(app, true);
    }

    /**
     * Tab 1 is the calendar page. Idling the main looper lets the tab's fragment attach before any
     * findViewById.
     */
    private void openCalendarPage() {
        activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ((TabLayout) activity.findViewById(R.id.actMain_tabs)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The free-version summary that the premium dialogs must contain.
     */
    private String premiumText() {
        return app.getString(R.string.string_dialog_freeVersion_summary);
    }

    @Test
    public void calendarModeAsksForTheCalendarSchedulesTheSyncAndWhenOffCancelsTheAlarms() throws Exception {
        // Sync watching starts before the mode is switched on, because the test later checks
        // PhoneCalendar.syncScheduled.
        PhoneCalendar.watchSyncs();
        openCalendarPage();
        SwitchCompat mode = activity.findViewById(R.id.switch_abilita_calendario);
        // The first click only asks for permissions, with request code 1946. Calendar mode stays
        // off until the result arrives.
        mode.performClick();
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1946, asked.requestCode);
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(READ_CALENDAR));
        assertFalse(AppPreferences.isCalendarEnabled(app));

        // Permissions are granted in the shadow app first, then the result is delivered with the
        // same request code. After that, the mode is enabled and a sync is scheduled.
        shadowOf(app).grantPermissions(READ_CALENDAR, WRITE_CALENDAR);
        activity.onRequestPermissionsResult(1946, asked.requestedPermissions, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertTrue(AppPreferences.isCalendarEnabled(app));
        assertTrue(PhoneCalendar.syncScheduled());

        PhoneCalendar phone = PhoneCalendar.install();
        // An hour-long event one day ahead. The sync gives the app a copy of it, and that copy's
        // row id keys its start alarm.
        long review = phone.event(phone.calendar("Work", "anna@example.com"), "Review", now + DAY, now + DAY + HOUR);
        PhoneCalendar.sync(ServiceCalendarEventsHandler.createRecreateAlarmsIntent(app));
        long row = copy(review).getId();
        assertNotNull(alarm(START_ALARM, row));

        // A second click turns the mode off, and the start alarm of the copied event is expected
        // to be gone.
        mode.performClick();
        assertFalse(AppPreferences.isCalendarEnabled(app));
        assertNull(alarm(START_ALARM, row));
    }

    @Test
    public void refusedCalendarPermissionTurnsTheSwitchBackOff() {
        openCalendarPage();
        activity.findViewById(R.id.switch_abilita_calendario).performClick();
        // While the permission is being asked for, the switch already shows as checked.
        assertTrue(((SwitchCompat) activity.findViewById(R.id.switch_abilita_calendario)).isChecked());

        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // A denied result unchecks the switch and leaves calendar mode disabled.
        activity.onRequestPermissionsResult(1946, asked.requestedPermissions, new int[]{PERMISSION_DENIED, PERMISSION_DENIED});

        assertFalse(((SwitchCompat) activity.findViewById(R.id.switch_abilita_calendario)).isChecked());
        assertFalse(AppPreferences.isCalendarEnabled(app));
    }

    @Test
    public void optionsApplyToTheRunningEventAndPremiumRowsStayLocked() {
        PhoneCalendar.allowCalendarMode();
        // Index 4 and index 5 are expected to read as 30 and 60 minutes, as the summary assertion
        // below shows.
        AppPreferences.setMinutesBeforeIndex(4, app);
        AppPreferences.setMinutesAfterIndex(5, app);
        PhoneCalendar phone = PhoneCalendar.install();
        // The meeting began 10 minutes ago and ends in 50. Firing its start alarm makes it the
        // running event, so the vibrate toggle changes the ringer at once.
        long meeting = phone.event(phone.calendar("Work", "anna@example.com"), "Meeting", now - 10 * MINUTE, now + 50 * MINUTE);
        PhoneCalendar.sync(ServiceCalendarEventsHandler.createRecreateAlarmsIntent(app));
        PhoneCalendar.fire(alarm(START_ALARM, copy(meeting).getId()));
        openCalendarPage();

        activity.findViewById(R.id.calend_vibrate_onoff).performClick();
        assertTrue(AppPreferences.isCalendarVibrate(app));
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getRingerMode());
        activity.findViewById(R.id.calend_data_onoff).performClick();
        activity.findViewById(R.id.calend_bluetooth_onoff).performClick();
        assertTrue(AppPreferences.isCalendarDataOff(app) && AppPreferences.isCalendarBluetoothOff(app));
        // The Wi-Fi row is expected to be hidden on the Android level the test runs under.
        assertEquals("no Wi-Fi switching on this Android", View.GONE, activity.findViewById(R.id.calend_wireless_onoff).getVisibility());

        CustomSwitchButton offset = activity.findViewById(R.id.lyt_abilita_inizio_fine_evento_antic_post);
        assertEquals(app.getString(R.string.string_abilita_inizio_fine_evento_antic_post_summary, 30, 60),
                offset.getSummary().toString());
        // Each of the three premium rows opens a dialog holding the free-version text, and none of
        // them turns its option on.
        for (int row : new int[]{R.id.lyt_abilita_inizio_fine_evento_antic_post, R.id.lyt_abilita_blocco_chiamate, R.id.lyt_Abilita_location}) {
            activity.findViewById(row).performClick();
            assertNotNull(PhoneCalendar.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), premiumText()));
            ShadowDialog.getLatestDialog().dismiss();
        }
        assertFalse(AppPreferences.isEventOffsetEnabled(app) || AppPreferences.isCallBlockingEnabled(app)
                || AppPreferences.isLocationEnabled(app));
    }

    @Test
    public void rowsOpenThePhoneCalendarANewEventAndTheEligibleEvents() {
        openCalendarPage();
        while (shadowOf(app).getNextStartedActivity() != null) ;

        // The loop above drains the activities started while the page opened, so each
        // getNextStartedActivity below returns the one its click started.
        activity.findViewById(R.id.lyt_Apri_Calendario).performClick();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The rows start ACTION_VIEW on the calendar's time URI and ACTION_EDIT on its events URI;
        // the last row starts ActivityElegibleEvents.
        assertEquals("content://com.android.calendar/time", view.getDataString());

        activity.findViewById(R.id.lyt_Calendario_Add).performClick();
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals("content://com.android.calendar/events", edit.getDataString());

        activity.findViewById(R.id.lyt_cal_visualize_eligible_events).performClick();
        assertEquals(ActivityElegibleEvents.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
