/*
 * Robolectric tests of ActivityElegibleEvents. They cover the order of its list, and the all-day
 * exclusion that takes effect only after a sync, with the progress bar shown meanwhile. They also
 * cover the premium keyword rules and the keyword dialog, and signing in to an Office 365 account
 * served by a local Graph server. The list fills asynchronously, so the tests poll with waitFor
 * for the adapter's cursor or for the content they expect. Rows are read by building each adapter
 * view, so the names come out in the order the screen shows them.
 */
package com.garvidex.garvidex.fragment;

import static com.garvidex.garvidex.JobSupport.waitFor;
import static com.garvidex.garvidex.service.PhoneCalendar.DAY;
import static com.garvidex.garvidex.service.PhoneCalendar.HOUR;
import static com.garvidex.garvidex.service.PhoneCalendar.MINUTE;
import static com.garvidex.garvidex.service.PhoneCalendar.copies;
import static com.garvidex.garvidex.service.PhoneCalendar.copy;
import static com.garvidex.garvidex.service.PhoneCalendar.plainSync;
import static com.garvidex.garvidex.service.PhoneCalendar.sync;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cursoradapter.widget.CursorAdapter;

import com.garvidex.garvidex.JobSupport;
import com.garvidex.garvidex.activity.ActivityElegibleEvents;
import com.garvidex.garvidex.calendar.CalendarToFollow;
import com.garvidex.garvidex.customView.CustomSwitchButton;
import com.garvidex.garvidex.free.R;
import com.garvidex.garvidex.graph.AuthManager;
import com.garvidex.garvidex.graph.GraphClient;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.service.PhoneCalendar;
import com.garvidex.garvidex.service.ServiceCalendarEventsHandler;
import com.microsoft.graph.localserver.LocalGraphServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The eligible events screen: the list, its order and rules, and the Office 365 account.
 */
@RunWith(RobolectricTestRunner.class)
public class EligibleEventsFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Rounded down to whole minutes so that event times built from it line up with minute-based
     * times.
     */
    private final long now = System.currentTimeMillis() / MINUTE * MINUTE;
    private Activity screen;

    /**
     * The list loads after setup, so open waits until the adapter holds a cursor.
     */
    private void open() throws InterruptedException {
        screen = Robolectric.buildActivity(ActivityElegibleEvents.class).setup().get();
        waitFor(() -> ((CursorAdapter) list().getAdapter()).getCursor() != null);
    }

    private ListView list() {
        return screen.findViewById(R.id.list);
    }

    /**
     * Renders every adapter row and reads its event name, giving the names in list order.
     */
    private List<String> listed() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            View row = list().getAdapter().getView(i, null, list());
            names.add(((TextView) row.findViewById(R.id.row_event_name)).getText().toString());
        }
        return names;
    }

    private View progressBar() {
        return screen.findViewById(R.id.progressBar);
    }

    /**
     * Default order is by start. Meeting started 10 minutes ago. Gym is first dated 21 days back
     * at now plus 2h, and three weekly steps of 7 days bring it to now plus 2h. Review is at now
     * plus 5h. Holiday starts at the beginning of the epoch day two days ahead. Hence the order
     * Meeting, Gym, Review, Holiday.
     */
    @Test
    public void theListIsSortedAsChosenAndTheAllDayExclusionTakesEffectAfterTheSync() throws Exception {
        PhoneCalendar.allowCalendarMode();
        PhoneCalendar phone = PhoneCalendar.install();
        long work = phone.calendar("Work", "anna@example.com");
        long home = phone.calendar("Home", "anna@example.com");
        phone.event(work, "Meeting", now - 10 * MINUTE, now + 50 * MINUTE);
        phone.event(work, "Review", now + 5 * HOUR, now + 6 * HOUR);
        phone.recurring(home, "Gym", now - 21 * DAY + 2 * HOUR, HOUR, "FREQ=WEEKLY");
        phone.allDay(home, "Holiday", now / DAY * DAY + 2 * DAY);
        sync(ServiceCalendarEventsHandler.createRecreateAlarmsIntent(app));
        open();
        assertEquals(Arrays.asList("Meeting", "Gym", "Review", "Holiday"), listed());

        screen.findViewById(R.id.button_order).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow menu = shadowOf(app).getLatestPopupWindow();
        ListView items = (ListView) JobSupport.find(menu.getContentView(), v -> v instanceof ListView);
        // The first item of the order menu gives alphabetical order, and waitFor lets the re-query
        // finish.
        items.performItemClick(null, 0, items.getItemIdAtPosition(0));
        waitFor(() -> listed().get(0).equals("Gym"));
        assertEquals(Arrays.asList("Gym", "Holiday", "Meeting", "Review"), listed());

        // Turning the exclusion on stores the preference and shows the progress bar, but Holiday
        // stays listed until a sync runs.
        screen.findViewById(R.id.switch_escludi_tutto_il_giorno).performClick();
        assertTrue(AppPreferences.isAllDayExcluded(app));
        assertEquals(View.VISIBLE, progressBar().getVisibility());
        sync(ServiceCalendarEventsHandler.createRecreateAlarmsIntent(app));
        // After the sync, the bar hides and Holiday is gone, while the alphabetical order chosen
        // before is kept.
        waitFor(() -> listed().size() == 3);
        assertEquals(View.INVISIBLE, progressBar().getVisibility());
        assertEquals(Arrays.asList("Gym", "Meeting", "Review"), listed());
    }

    @Test
    public void theProgressBarStopsWhenASyncEndsWithCalendarModeOff() throws Exception {
        open();
        screen.findViewById(R.id.switch_escludi_tutto_il_giorno).performClick();
        assertEquals(View.VISIBLE, progressBar().getVisibility());

        sync(ServiceCalendarEventsHandler.createRecreateAlarmsIntent(app));

        assertEquals(View.INVISIBLE, progressBar().getVisibility());
    }

    @Test
    public void keywordRulesArePremiumAndAnEmptyKeywordIsStored() throws Exception {
        // A stored keyword shows that the dialog is prefilled with it.
        AppPreferences.setIncludeKey("standup", app);
        open();
        // In the free version, both rule switches refuse: they stay unchecked and show the premium
        // dialog.
        for (int id : new int[]{R.id.checkbox_rule_include, R.id.checkbox_rule_exclude}) {
            SwitchCompat rule = screen.findViewById(id);
            rule.performClick();
            assertFalse(rule.isChecked());
            assertNotNull(PhoneCalendar.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                    app.getString(R.string.string_dialog_freeVersion_summary)));
            ShadowDialog.getLatestDialog().dismiss();
        }
        assertFalse(AppPreferences.isIncludeEnabled(app) || AppPreferences.isExcludeEnabled(app));

        screen.findViewById(R.id.lyt_act_cal_rule_include_keys_button).performClick();
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText keywords = (EditText) JobSupport.find(input.getWindow().getDecorView(), v -> v instanceof EditText);
        assertEquals("standup", keywords.getText().toString());
        // Clearing the field and confirming stores an empty keyword. The summary then ends in "
        // []".
        keywords.setText("");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("", AppPreferences.getIncludeKey(app));
        assertEquals(app.getString(R.string.string_includi_se_contiene_summary) + " []",
                ((TextView) screen.findViewById(R.id.textView565)).getText().toString());
    }

    @Test
    public void office365SignInShowsTheAccountAndItsEventsFollowTheServer() throws Exception {
        PhoneCalendar.allowCalendarMode();
        PhoneCalendar.watchSyncs();
        // Signing out first means no account is left from an earlier test. GraphClient is pointed
        // at the local server through a system property, and the finally block undoes both.
        AuthManager.getInstance(app).signOut();
        LocalGraphServer server = LocalGraphServer.start(getClass().getResourceAsStream("/graph/mailbox.json"));
        System.setProperty(GraphClient.SERVICE_ROOT_PROPERTY, server.getRootUrl());
        try {
            open();
            CustomSwitchButton account = screen.findViewById(R.id.microsoft_graph_signin);
            TextView info = account.findViewById(R.id.custom_info);
            // Signing in completes asynchronously. The account line then shows the mailbox
            // address, the switch is checked, and a sync is scheduled.
            account.performClick();
            waitFor(() -> info.getText().toString().equals("Account: anna.rossi@contoso.example"));
            assertEquals("Account: anna.rossi@contoso.example", info.getText().toString());
            assertTrue(account.isChecked());
            assertTrue(PhoneCalendar.syncScheduled());

            // After the sync, only the two meetings are copied, because an out-of-office entry is
            // not taken.
            sync(plainSync());
            // the dentist's appointment is out of office, not busy
            assertEquals(Arrays.asList("Quarterly review", "Team stand-up"), copies());

            server.stop();
            // A second server serves the changed mailbox. The next sync leaves only the moved
            // stand-up, and its copy gets the new start time.
            server = LocalGraphServer.start(getClass().getResourceAsStream("/graph/mailbox-changed.json"));
            System.setProperty(GraphClient.SERVICE_ROOT_PROPERTY, server.getRootUrl());
            sync(plainSync());
            assertEquals(Collections.singletonList("Team stand-up, moved"), copies());
            assertEquals(1894701600000L, copy("evt-standup").dtStart);

            // Clicking again signs out. Every copied event and every followed Office 365 calendar
            // is removed.
            account.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(account.isChecked());
            assertTrue(copies().isEmpty());
            assertTrue(CalendarToFollow.queryByType(app.getContentResolver(), CalendarToFollow.CalendarType.OFFICE365_CALENDAR).isEmpty());
        } finally {
            AuthManager.getInstance(app).signOut();
            System.clearProperty(GraphClient.SERVICE_ROOT_PROPERTY);
            server.stop();
        }
    }
}
