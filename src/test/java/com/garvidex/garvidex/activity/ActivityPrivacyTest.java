/*
 * Checks the first start: with no acceptance stored, ActivityMain finishes and starts
 * ActivityPrivacy. The policy page loads from the app's assets, and its OK button is enabled only
 * while the checkbox is ticked. Pressing OK stores the acceptance, finishes the privacy screen and
 * starts ActivityMain again. This time the main screen stays and shows its tabs.
 */
package com.garvidex.garvidex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;

import com.garvidex.garvidex.free.R;
import com.garvidex.garvidex.preferences.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The first start: the launcher opens the privacy policy, which must be accepted before the main
 * screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityPrivacyTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void policyMustBeAcceptedBeforeTheMainScreen() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, launcher).setup().get();
        // Nothing is stored in a fresh test app, so the main screen closes itself straight away.
        assertTrue(main.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityPrivacy.class.getName(), next.getComponent().getClassName());

        ActivityPrivacy privacy = Robolectric.buildActivity(ActivityPrivacy.class, next).setup().get();
        WebView page = privacy.findViewById(R.id.activity_privacy_webView);
        // The English policy asset is loaded under the default test locale.
        assertEquals("file:///android_asset/privacy/Policy_en.html", shadowOf(page).getLastLoadedUrl());
        CheckBox accept = privacy.findViewById(R.id.activity_privacy_checkbox_button);
        Button ok = privacy.findViewById(R.id.activity_privacy_ok_button);
        // The checkbox toggles OK on and off; an odd number of taps (three here) leaves it ticked
        // before OK is pressed.
        assertFalse(ok.isEnabled());
        accept.performClick();
        assertTrue(ok.isEnabled());
        accept.performClick();
        assertFalse(ok.isEnabled());
        accept.performClick();
        ok.performClick();

        assertTrue(AppPreferences.isPrivacyAccepted(app));
        assertTrue(privacy.isFinishing());
        next = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
        // A new ActivityMain built from the intent the privacy screen started now stays open.
        main = Robolectric.buildActivity(ActivityMain.class, next).setup().get();
        assertFalse(main.isFinishing());
        assertTrue(main.findViewById(R.id.actMain_tabs).isShown());
    }
}
