/*
 * Exercises NotificationHelper from the user's side. One test starts a profile through its alarm
 * and posts later warnings. It then sends each notification's content intent to see which profile
 * it opens. The other taps the store links of the premium dialog and the rate dialog while no
 * installed activity can handle them. JobSupport supplies the profile, alarm and service helpers,
 * and TestPhone the screens and taps.
 */
package com.garvidex.garvidex.utility;

import static com.garvidex.garvidex.JobSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.garvidex.garvidex.activity.ActivityWhiteListAvvioRapido;
import com.garvidex.garvidex.calendar.ProfileEvent;
import com.garvidex.garvidex.free.R;
import com.garvidex.garvidex.service.ServiceEventsHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's notifications as the user taps them, and its dialogs' store links.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {

    @Test
    public void theRunningProfileNotificationStillOpensItsProfileAfterLaterWarnings() throws Exception {
        grantDndAccess();
        ProfileEvent work = addProfile("Work", -5, 60, true);
        ProfileEvent gym = addProfile("Gym", 30, 90, true);
        ProfileEvent.resyncAlarms(app());
        fireAlarm(ProfileEvent.NEXT_ALARM, work.getId());
        ServiceController<ServiceEventsHandler> service = startRequestedService();
        // The foreground notification is captured now, before the out-of-position and
        // default-dialer notifications are posted.
        Notification running = shadowOf(service.get()).getLastForegroundNotification();

        // then the gym is out of position and a call could not be screened
        NotificationHelper.showOutOfPositionNotification(app(), reload(gym));
        NotificationHelper.showDefaultDialerNotification(app());

        // The captured intent must still open Work; the profile id travels in the
        // garvidex.scroll.to.profilo extra, read as -1 when absent.
        running.contentIntent.send();
        assertEquals(work.getId(), shadowOf(app()).getNextStartedActivity().getLongExtra("garvidex.scroll.to.profilo", -1));
        // The gym's warning is found by the id the code gives it, the profile id plus 42189.
        notification((int) gym.getId() + 42189).contentIntent.send();
        assertEquals(gym.getId(), shadowOf(app()).getNextStartedActivity().getLongExtra("garvidex.scroll.to.profilo", -1));
        // Work's stop alarm ends the profile before the service is cleaned up.
        fireAlarm(ProfileEvent.STOP_ALARM, work.getId());
        destroyIfStopped(service);
    }

    @Test
    public void withNoAppStoreTheStoreLinksLeaveTheAppRunning() {
        TestPhone.install();
        TestPhone.grantCallPermissions();
        Activity screen = Robolectric.buildActivity(ActivityWhiteListAvvioRapido.class).setup().get();
        TestPhone.settle();
        // checkActivities makes starting an activity that nothing resolves throw, as on a phone
        // without an app store.
        shadowOf(app()).checkActivities(true);

        // the free version's dialog for groups, and its link to the store
        screen.findViewById(R.id.actEccCal_button_add).performClick();
        TestPhone.chooseMenuItem(R.id.item_inserisci_gruppo);
        Dialog premium = ShadowDialog.getLatestDialog();
        premium.findViewById(R.id.info_id_link).performClick();
        // The link closes the premium dialog, and the screen keeps running even though the store
        // cannot be opened.
        assertFalse(premium.isShowing());

        NotificationHelper.showRateAppDialog(screen);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Since the store was never opened, app_rated stays false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("app_rated", false));
    }
}
