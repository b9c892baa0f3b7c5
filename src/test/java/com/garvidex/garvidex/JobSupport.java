package com.garvidex.garvidex;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.garvidex.garvidex.activity.ActivityMain;
import com.garvidex.garvidex.calendar.ProfileEvent;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.service.ServiceEventsHandler;
import com.garvidex.garvidex.service.ServiceNotificationListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * What the job tests share: the app, its stored profiles, the alarms as AlarmManager fires them
 * and the events service as Android starts it.
 */
public final class JobSupport {

    private static final List<ActivityController<ActivityMain>> SCREENS = new ArrayList<>();

    private JobSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The user has granted Do Not Disturb access and the ringer rings.
     */
    public static void grantDndAccess() {
        Application app = app();
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationListenerAccessGranted(new ComponentName(app, ServiceNotificationListener.class), true);
        audio().setRingerMode(AudioManager.RINGER_MODE_NORMAL);
    }

    public static AudioManager audio() {
        return (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
    }

    public static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * A stored profile named name, from fromMinutes to toMinutes away from now (whole minutes).
     */
    public static ProfileEvent addProfile(String name, int fromMinutes, int toMinutes, boolean enabled) {
        ProfileEvent profile = new ProfileEvent(app());
        profile.setTitle(name);
        setClock(profile.getStartClock(), fromMinutes);
        setClock(profile.getEndClock(), toMinutes);
        profile.setEnabled(enabled);
        ProfileEvent.addProfile(app().getContentResolver(), profile);
        return profile;
    }

    private static void setClock(ProfileEvent.TimeOfDay clock, int minutes) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, minutes);
        clock.set(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    public static ProfileEvent reload(ProfileEvent profile) {
        return ProfileEvent.findById(app().getContentResolver(), profile.getId());
    }

    /**
     * Fires, as AlarmManager would, the set alarm of this category (and of this event's id when
     * id is not null); false when none is set.
     */
    public static boolean fireAlarm(String category, Long id) {
        ShadowAlarmManager.ScheduledAlarm alarm = findAlarm(category, id);
        if (alarm == null) {
            return false;
        }
        alarms().fireAlarm(alarm);
        idle();
        return true;
    }

    /**
     * The time to pass as since to minutesToQuickStartEnd: it waits out the last 15 seconds of a
     * minute, so the quick start asked for next is asked for in the same minute.
     */
    public static long quickStartRequestTime() {
        while (System.currentTimeMillis() % 60000 > 45000) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return System.currentTimeMillis();
    }

    /**
     * Whole minutes from since (taken by quickStartRequestTime just before the quick start was asked
     * for) to its end alarm, which falls on a whole minute.
     */
    public static long minutesToQuickStartEnd(long since) {
        return (long) Math.ceil((findAlarm("CATEGORY_STOP_AVVIO_RAPIDO", null).triggerAtTime - since) / 60000.0);
    }

    public static boolean hasAlarm(String category, Long id) {
        return findAlarm(category, id) != null;
    }

    public static ShadowAlarmManager.ScheduledAlarm findAlarm(String category, Long id) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.hasCategory(category) && (id == null || (category + "@" + id).equals(intent.getAction()))) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * Creates and starts the events service with the intent the app last started it with, as
     * Android does; null when none was started.
     */
    public static ServiceController<ServiceEventsHandler> startRequestedService() {
        Intent intent = shadowOf(app()).getNextStartedService();
        if (intent == null) {
            return null;
        }
        ServiceController<ServiceEventsHandler> controller = Robolectric.buildService(ServiceEventsHandler.class, intent);
        controller.create().startCommand(0, 1);
        idle();
        return controller;
    }

    /**
     * Destroys the service once it has stopped itself, as Android does; true when it had.
     */
    public static boolean destroyIfStopped(ServiceController<ServiceEventsHandler> service) {
        if (service == null || !shadowOf(service.get()).isStoppedBySelf()) {
            return false;
        }
        service.destroy();
        return true;
    }

    /**
     * The posted notification with this id, or null.
     */
    public static Notification notification(int id) {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /**
     * True when a toast shown since the last ShadowToast.reset() starts with this text (another
     * toast, such as the daily backup's, may come after it).
     */
    public static boolean toastShown(String prefix) {
        for (Toast toast : shadowOf(app()).getShownToasts()) {
            if (String.valueOf((Object) ReflectionHelpers.getField(shadowOf(toast), "text")).startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    public static String title(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    /**
     * The main screen after the privacy policy was accepted, behind the licence dialog.
     */
    public static ActivityMain launchMain() {
        AppPreferences.setPrivacyAccepted(app(), true);
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        SCREENS.add(controller);
        idle();
        return controller.get();
    }

    /**
     * Closes the main screens launched, so that none stays the app's visible one.
     */
    public static void closeScreens() {
        for (ActivityController<ActivityMain> controller : SCREENS) {
            controller.pause().stop().destroy();
        }
        SCREENS.clear();
        idle();
    }

    /**
     * The first view under root that passes the test, or null.
     */
    public static View find(View root, Predicate<View> test) {
        if (test.test(root)) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), test);
            if (found != null) return found;
        }
        return null;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the background work started so far finish (half a second).
     */
    public static void settle() {
        for (int i = 0; i < 25; i++) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Runs the main looper until the background work (AsyncTask, loaders, timers) has made the
     * condition true, for ten seconds at most.
     */
    public static boolean waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return false;
    }
}
