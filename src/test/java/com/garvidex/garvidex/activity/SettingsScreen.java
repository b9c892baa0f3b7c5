package com.garvidex.garvidex.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import com.garvidex.garvidex.JobSupport;
import com.garvidex.garvidex.fragment.SettingsFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * The settings screen as a user reaches it: started by its intent, categories and rows tapped
 * where the list shows them.
 */
public final class SettingsScreen {

    private SettingsScreen() {
    }

    public static ActivityController<ActivitySettings> start(String action) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivitySettings.class).setAction(action);
        ActivityController<ActivitySettings> controller = Robolectric.buildActivity(ActivitySettings.class, intent).setup();
        idle();
        return controller;
    }

    public static SettingsFragment root(ActivitySettings activity) {
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG);
    }

    /**
     * Taps a category of the main list and returns the screen it opens.
     */
    public static SettingsFragment open(ActivitySettings activity, String categoryKey) {
        row(root(activity), categoryKey).performClick();
        idle();
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("settings_categ_fragm_tag");
    }

    /**
     * The row that the list shows for the preference.
     */
    public static View row(SettingsFragment page, String key) {
        Preference preference = page.findPreference(key);
        RecyclerView list = page.getListView();
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(preference);
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    public static boolean shows(Dialog dialog, String text) {
        return dialog != null && dialog.isShowing() && find(dialog.getWindow().getDecorView(), text, false) != null;
    }

    /**
     * The first view under view whose text (or, with byDescription, content description)
     * holds text.
     */
    public static View find(View view, String text, boolean byDescription) {
        return JobSupport.find(view, v -> {
            CharSequence own = byDescription ? v.getContentDescription()
                    : v instanceof TextView ? ((TextView) v).getText() : null;
            return own != null && own.toString().contains(text);
        });
    }
}
