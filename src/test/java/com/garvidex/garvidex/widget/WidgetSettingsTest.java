/*
 * Drives home-screen widgets under Robolectric. The shadow AppWidgetManager creates a widget id,
 * the configure activity is launched with that id and an icon is clicked, and the widget's image
 * view is clicked to act as a tap. The first test places a fifteen-minute widget and a stop
 * widget, then checks the ringer, the stored icon, the quick-start end, the alarm and the service.
 * The second checks that the free build refuses the round widget, both when it is configured and
 * when one of its buttons is pressed.
 */
package com.garvidex.garvidex.widget;

import static com.garvidex.garvidex.JobSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.garvidex.garvidex.free.R;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.service.ServiceEventsHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The widgets as the home screen places and taps them.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetSettingsTest {

    /**
     * JUnit makes a new test object for each test method, so each test gets its own shadow manager
     * built from app().
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));

    /**
     * Places a one-tap widget and picks its icon in WidgetSettings.
     */
    private int placeWidget(int icon) {
        int id = widgets.createWidget(WidgetProvider.class, R.layout.widget_layout);
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(app(), WidgetSettings.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        WidgetSettings settings = Robolectric.buildActivity(WidgetSettings.class, configure).setup().get();
        settings.findViewById(icon).performClick();
        // A configure activity has to answer RESULT_OK with the same widget id in its result
        // intent, so both are checked before the id is returned.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals(id, shadowOf(settings).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        return id;
    }

    private void tap(int id) {
        widgets.getViewFor(id).findViewById(R.id.widget_image).performClick();
        idle();
    }

    @Test
    public void configuredWidgetStartsItsQuickStartAndTheStopWidgetEndsIt() {
        grantDndAccess();
        int fifteen = placeWidget(R.id.image_15);
        int stop = placeWidget(R.id.image_stop_service);
        // The chosen icon is stored under "widget/" plus the id, so widget id 1 gives "widget/1";
        // the default 0 would mean nothing was stored.
        assertEquals(R.mipmap.ic_15, app().getSharedPreferences("widgetGarvidex", Context.MODE_PRIVATE)
                .getInt("widget/" + fifteen, 0));

        // Read before the tap, so minutesToQuickStartEnd counts from this moment and should give
        // the 15 of the chosen icon.
        long since = quickStartRequestTime();
        tap(fifteen);

        assertEquals(AudioManager.RINGER_MODE_SILENT, audio().getRingerMode());
        assertEquals(15, minutesToQuickStartEnd(since));
        // Keeps the service the tap asked to start, so the stop tap can later be shown to have
        // ended it.
        ServiceController<ServiceEventsHandler> service = startRequestedService();

        tap(stop);

        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio().getRingerMode());
        assertFalse(AppPreferences.isQuickStartRunning(app()));
        assertFalse(hasAlarm("CATEGORY_STOP_AVVIO_RAPIDO", null));
        assertTrue(destroyIfStopped(service));
    }

    @Test
    public void roundWidgetIsRefusedInTheFreeBuild() {
        int id = widgets.createWidget(WidgetRoundProvider.class, R.layout.widget_round_layout);
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(app(), ActivityWidgetRoundSettings.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        ActivityWidgetRoundSettings settings = Robolectric.buildActivity(ActivityWidgetRoundSettings.class, configure)
                .setup().get();

        // In the free build the activity cancels and finishes during setup, before any icon can be
        // picked.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
        assertTrue(settings.isFinishing());
        assertTrue(toastShown("This feature is not available in the free version."));

        // a button of one already placed only tells the same
        ShadowToast.reset();
        // Sends the provider the broadcast that its fifteen-minute button would send.
        app().sendBroadcast(new Intent(app(), WidgetRoundProvider.class).setAction("action_add_15"));
        idle();
        assertTrue(toastShown("This feature is not available in the free version."));
        assertFalse(AppPreferences.isQuickStartRunning(app()));
        assertNull(shadowOf(app()).getNextStartedService());
    }
}
