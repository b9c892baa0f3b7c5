/*
 * Starts ActivityShortcutsHandler with each launcher shortcut action and checks what follows. It
 * must silence the ringer, schedule a quick-start end alarm 15 or 30 minutes ahead or none for the
 * unlimited start, stop the quick start, and show toasts for a repeated start or a stop with
 * nothing running. While a profile is running, a shortcut only shows a toast. Each handler run
 * must finish its activity.
 */
package com.garvidex.garvidex.activity;

import static com.garvidex.garvidex.JobSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.media.AudioManager;

import com.garvidex.garvidex.calendar.ProfileEvent;
import com.garvidex.garvidex.preferences.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The launcher's shortcuts (res/xml/shortcuts.xml) as the launcher starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityShortcutsHandlerTest {

    /**
     * Category of the alarm that ends a timed quick start.
     */
    private static final String QUICK_START_END = "CATEGORY_STOP_AVVIO_RAPIDO";

    @Before
    public void setUp() {
        // Do-not-disturb access lets the shortcuts switch the ringer to silent.
        grantDndAccess();
    }

    /**
     * Toasts are reset first so `toastShown` sees only this run's toast; the action is
     * "android.intent.action." plus the shortcut name, and the handler must be finishing once the
     * looper is idle.
     */
    private static void shortcut(String name) {
        ShadowToast.reset();
        ActivityShortcutsHandler activity = Robolectric.buildActivity(ActivityShortcutsHandler.class,
                new Intent("android.intent.action." + name).setClass(app(), ActivityShortcutsHandler.class)).setup().get();
        idle();
        assertTrue(activity.isFinishing());
    }


    @Test
    public void shortcutsStartFifteenThirtyAndUnlimitedQuickStartsAndStopThem() {
        // The request time is taken before the shortcut so the end alarm can be measured from it:
        // 15 minutes here.
        long since = quickStartRequestTime();
        shortcut("SHORTCUT_AVVIO_15");
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio().getRingerMode());
        assertEquals(15, minutesToQuickStartEnd(since));
        shortcut("SHORTCUT_STOP_SERVICE");
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio().getRingerMode());
        assertTrue(toastShown("Quick start off"));
        // Stopping also cancels the end alarm.
        assertFalse(hasAlarm(QUICK_START_END, null));

        since = quickStartRequestTime();
        shortcut("SHORTCUT_AVVIO_30");
        assertEquals(30, minutesToQuickStartEnd(since));
        shortcut("SHORTCUT_STOP_SERVICE");

        // The unlimited start sets no end alarm; starting it again only shows a toast.
        shortcut("SHORTCUT_AVVIO_INFINITO");
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio().getRingerMode());
        assertFalse(hasAlarm(QUICK_START_END, null));
        shortcut("SHORTCUT_AVVIO_INFINITO");
        assertTrue(toastShown("Silence is already running."));
        shortcut("SHORTCUT_STOP_SERVICE");
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio().getRingerMode());

        // A stop with nothing running only shows a toast.
        shortcut("SHORTCUT_STOP_SERVICE");
        assertTrue(toastShown("Quick start is not running."));
    }

    @Test
    public void whileAProfileRunsShortcutsOnlySaySo() {
        ProfileEvent work = addProfile("Work", -5, 60, true);
        ProfileEvent.resyncAlarms(app());
        // Firing the profile's next alarm after the resync makes the Work profile run.
        fireAlarm(ProfileEvent.NEXT_ALARM, work.getId());

        shortcut("SHORTCUT_AVVIO_15");

        assertTrue(toastShown("Silence is already running."));
        // The shortcut neither starts a quick start nor schedules its end alarm.
        assertFalse(AppPreferences.isQuickStartRunning(app()));
        assertFalse(hasAlarm(QUICK_START_END, null));
    }
}
