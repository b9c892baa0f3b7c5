/*
 * Checks that the launcher intent resolves to ActivityMain and that, once the privacy policy is
 * marked accepted, the main screen shows three tabs backed by three fragments, with one visible at
 * a time. The licence dialog that opens over the screen offers the buy button, and its negative
 * button closes the activity. The `launch` helper is called only after the preference is set.
 */
package com.garvidex.garvidex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.garvidex.garvidex.fragment.CalendarFragment;
import com.garvidex.garvidex.fragment.FragmWhiteListProf;
import com.garvidex.garvidex.fragment.ProfileListFragment;
import com.garvidex.garvidex.free.R;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Resolves the app's own launcher intent, asserts it targets ActivityMain, runs the activity
     * through create, start and resume, then drains the main looper so any work posted during
     * startup has run before the checks.
     */
    private ActivityMain launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(ActivityMain.class.getName(), launcher.getComponent().getClassName());
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void startsToItsThreePagesBehindTheLicenceDialog() {
        // Must come before `launch`; without it ActivityMain finishes at once and starts the
        // privacy screen instead, as ActivityPrivacyTest shows.
        AppPreferences.setPrivacyAccepted(app, true);
        ActivityMain activity = launch();

        TabLayout tabs = activity.findViewById(R.id.actMain_tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Profiles", String.valueOf(tabs.getTabAt(0).getText()));
        assertEquals("Calendar", String.valueOf(tabs.getTabAt(1).getText()));
        assertEquals("Whitelist", String.valueOf(tabs.getTabAt(2).getText()));
        // All three pages are added up front, in tab order, and only shown or hidden, so index 0
        // to 2 matches tabs 0 to 2.
        List<Fragment> pages = activity.getSupportFragmentManager().getFragments();
        assertTrue(pages.get(0) instanceof ProfileListFragment && pages.get(0).isVisible());
        assertTrue(pages.get(1) instanceof CalendarFragment && pages.get(1).isHidden());
        assertTrue(pages.get(2) instanceof FragmWhiteListProf && pages.get(2).isHidden());

        // Selecting a tab swaps visibility on the same fragment instances held in `pages`; nothing
        // is replaced.
        tabs.selectTab(tabs.getTabAt(1));
        assertTrue(pages.get(1).isVisible());
        assertTrue(pages.get(0).isHidden());

        // the licence stand-in refuses: the unlicensed dialog stays over the main screen
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // The positive button is the buy button; the negative one is the way out.
        assertEquals(app.getString(R.string.buy_button),
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The click's effect is posted, so the looper is drained before checking that the activity
        // is closing.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
