/*
 * Draws the simple widget, whose icon and caption for each instance are kept in the widgetGarvidex
 * preferences under "widget/<id>" and "widgetTime/<id>". WidgetSettings writes those entries,
 * updateWidgets reads them whenever the system or refreshWidgets asks for an update, and onDeleted
 * removes them. updateWidgetView is the shared last step: it wires a tap on the image to a
 * broadcast to BroadcastWidgetsHandler carrying the widget id, then pushes the views to that
 * instance.
 */
package com.garvidex.garvidex.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.garvidex.garvidex.broadCast.BroadcastWidgetsHandler;
import com.garvidex.garvidex.free.R;
import com.garvidex.garvidex.utility.AppLogger;

public class WidgetProvider extends AppWidgetProvider {

    public static void updateWidgetView(Context context, RemoteViews views, int widgetId) {

        Intent intent = new Intent(context, BroadcastWidgetsHandler.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

        // Using the widget id as request code gives each instance its own PendingIntent, since
        // extras alone do not tell PendingIntents apart; FLAG_UPDATE_CURRENT replaces the extras
        // of an existing one.
        final PendingIntent pendingClickIntent
                    = PendingIntent.getBroadcast(context, widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        views.setOnClickPendingIntent(R.id.widget_image, pendingClickIntent);

        AppWidgetManager.getInstance(context).updateAppWidget(widgetId, views);
    }


    /**
     * Updates every placed instance of this provider, does nothing when none are placed, and
     * swallows any exception.
     */
    public static void refreshWidgets(Context context) {

        try {
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
            ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);

            int[] widgetIds = widgetManager.getAppWidgetIds(thisWidget);

            if (widgetIds.length > 0)
                updateWidgets(context, widgetIds);
        } catch (Exception ex) {
            // do nothing
        }

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        AppLogger.logInfo(context, "WidgetsProvider", "onUpdate() => Widget updated!!");
        // Perform this loop procedure for each App Widget that belongs to this provider
        updateWidgets(context, appWidgetIds);
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    private static void updateWidgets(Context context, int[] appWidgetIds) {

        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

            // An instance with no stored entry gets icon id 0 and the caption "0".
            int iconId = context.getSharedPreferences("widgetGarvidex", Context.MODE_PRIVATE).getInt("widget/" + String.valueOf(appWidgetId), 0);
            String text = context.getSharedPreferences("widgetGarvidex", Context.MODE_PRIVATE).getString("widgetTime/" + String.valueOf(appWidgetId), "0");
            views.setImageViewResource(R.id.widget_image, iconId);
            views.setTextViewText(R.id.widget_text, text);

            updateWidgetView(context, views, appWidgetId);
        }

    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        AppLogger.logInfo(context, "WidgetsProvider", "onDeleted() => Widget instances deleted!!");
        for (int widgetId : appWidgetIds) {
            context.getSharedPreferences("widgetGarvidex", Context.MODE_PRIVATE).edit().remove("widget/" + String.valueOf(widgetId)).apply();
            context.getSharedPreferences("widgetGarvidex", Context.MODE_PRIVATE).edit().remove("widgetTime/" + String.valueOf(widgetId)).apply();
        }
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onEnabled(Context context) {
        AppLogger.logInfo(context, "WidgetsProvider", "onEnabled() => Widget is instantiated!!");
        // Refreshing on enable redraws every instance from whatever settings are already stored.
        refreshWidgets(context);
        super.onEnabled(context);
    }
}
