/*
 * Handles a widget tap. It first asks every placed WidgetProvider widget to redraw, then reads
 * which icon the tapped widget was saved with and maps that icon to a quick-start action. Icon
 * resource ids are stored in the "widgetGarvidex" preferences under the key "widget/" followed by
 * the widget id. The 5, 15 and 30 icons start a timed quick start, the infinite icon passes 0, and
 * the stop icon cancels the quick start.
 */
package com.garvidex.garvidex.broadCast;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.garvidex.garvidex.free.R;
import com.garvidex.garvidex.service.ServiceEventsHandler;
import com.garvidex.garvidex.utility.AppLogger;
import com.garvidex.garvidex.widget.WidgetProvider;

public class BroadcastWidgetsHandler extends BroadcastReceiver {

    private void updateWidgets(Context context) {
        // Aggiorno i widget
        AppWidgetManager wm = AppWidgetManager.getInstance(context);

        ComponentName provider = new ComponentName(
                context, WidgetProvider.class);

        // These are the ids of all placed widgets of this provider. The explicit update broadcast
        // makes WidgetProvider redraw each of them, not just the tapped one.
        int[] ids = wm.getAppWidgetIds(provider);
        Intent local = new Intent(context, WidgetProvider.class);
        local.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        local.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(local);
    }

    private void handleWidgetTouch(Intent intent, Context context) {
        // Gestisco il tocco di un widget
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        SharedPreferences settings_widget = context.getSharedPreferences("widgetGarvidex", 0);
        int iconResId = settings_widget.getInt("widget/" + String.valueOf(appWidgetId), 0);
        // The cases compare mipmap resource ids. A widget saved with any other icon, or with none,
        // reaches the default branch and its toast.
        switch (iconResId) {
            case R.mipmap.ic_5:
                ServiceEventsHandler.startQuickStart(context, 5);
                AppLogger.logInfo(context, "BroadcastWidgetsHandler", "Widget 5 m. touched");
                break;
            case R.mipmap.ic_15:
                ServiceEventsHandler.startQuickStart(context, 15);
                AppLogger.logInfo(context, "BroadcastWidgetsHandler", "Widget 15 m. touched");
                break;
            case R.mipmap.ic_30:
                ServiceEventsHandler.startQuickStart(context, 30);
                AppLogger.logInfo(context, "BroadcastWidgetsHandler", "Widget 30 m. touched");
                break;
            case R.mipmap.ic_infinite:
                // The infinite icon is mapped to 0 minutes.
                ServiceEventsHandler.startQuickStart(context, 0);
                AppLogger.logInfo(context, "BroadcastWidgetsHandler", "Widget infinite touched");
                break;
            case R.mipmap.ic_stop_service:
                AppLogger.logInfo(context, "BroadcastWidgetsHandler", "Widget stop service touched");
                ServiceEventsHandler.cancelQuickStart(context);
                break;
            default:
                Toast.makeText(context, R.string.string_errore_widget, Toast.LENGTH_LONG).show();
                break;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        updateWidgets(context);
        handleWidgetTouch(intent, context);
    }

}
