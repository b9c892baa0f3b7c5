/*
 * Drives the app once from its launcher intent under Robolectric and prints each screen it reaches
 * as indented text. Before launching, it points the Graph service root at a local server loaded
 * from a mailbox JSON resource. If the launcher activity started another activity, start treats
 * that one as the privacy screen: it ticks the checkbox, presses OK and launches whatever that
 * screen started. launch builds the activity an intent names and drains the main looper. print
 * writes the title, the visible views and every showing dialog through the recursive dump.
 */
package com.garvidex.garvidex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.garvidex.garvidex.free.R;
import com.garvidex.garvidex.graph.GraphClient;
import com.microsoft.graph.localserver.LocalGraphServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start example (not a test: `mvn -B -q test -Dtest=StartApp`). It starts the Graph
 * stand-in server, launches the app through its launcher intent as Android would, accepts the
 * privacy policy the first start shows, and prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        LocalGraphServer server = LocalGraphServer.start(StartApp.class.getResourceAsStream("/graph/mailbox.json"));
        // The property is set before any activity is built, so code that reads
        // GraphClient.SERVICE_ROOT_PROPERTY during launch sees the local server's root URL. The
        // finally block stops the server even when a launch or a cast throws.
        System.setProperty(GraphClient.SERVICE_ROOT_PROPERTY, server.getRootUrl());
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity activity = launch(launcher);
            // A null intent means the launcher activity started nothing further, so the privacy
            // step is skipped and the launcher activity itself is printed at the end.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                // first start: the privacy policy, accepted as a user would
                Activity privacy = launch(next);
                print(privacy);
                ((CheckBox) privacy.findViewById(R.id.activity_privacy_checkbox_button)).setChecked(true);
                privacy.findViewById(R.id.activity_privacy_ok_button).performClick();
                // The activity started by pressing OK replaces the launcher activity as the screen
                // printed after the waiting loop.
                activity = launch(shadowOf(app).getNextStartedActivity());
            }
            // Fifty rounds of draining the main looper with a real 20 ms sleep each give
            // background work about 1000 ms to post its results before the final print.
            for (int i = 0; i < 50; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            print(activity);
        } finally {
            server.stop();
        }
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        // The intent must name an explicit component; asSubclass throws ClassCastException if that
        // class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void print(Activity activity) {
        System.out.println("=== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        dump(activity.getWindow().getDecorView(), "  ");
        // The shown-dialog list can still hold dialogs that were dismissed, so only those still
        // showing are dumped, one indent level deeper.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("  --- dialog:");
                dump(dialog.getWindow().getDecorView(), "    ");
            }
        }
    }

    private static void dump(View view, String indent) {
        // isShown is false when this view or any ancestor is not visible, so returning here also
        // skips the whole hidden subtree.
        if (!view.isShown()) {
            return;
        }
        // A view with text prints one line: a compound button gets an [x] or [ ] prefix from its
        // checked state, and any other clickable view gets (button). A clickable view with no text
        // falls back to its content description. Children reuse the same indent, so the output is
        // a flat list, not a tree.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String kind = view instanceof CompoundButton
                    ? (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ")
                    : view.isClickable() ? "(button) " : "";
            System.out.println(indent + kind + ((TextView) view).getText());
        } else if (view.getContentDescription() != null && view.isClickable()) {
            System.out.println(indent + "(button) " + view.getContentDescription());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), indent);
            }
        }
    }
}
