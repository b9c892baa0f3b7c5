/*
 * Drives the round silence-timer widget from broadcasts: onReceive maps each button action to a
 * change of timer state, and most actions then call updateWidget to redraw every instance from
 * that state. The state is the widget timer start stored in AppPreferences (0 means no timer), the
 * silence end time also read from AppPreferences, and the static sInfinite flag for a timer
 * without end. Other code calls requestStatusCalculation, requestReset or requestSetStatus, which
 * broadcast to this provider only while at least one instance is placed. showIdleState and
 * showRunningState build the views, bind the buttons through bindClickListeners and hand the views
 * to updateAudioMode. updateAudioMode sets the audio button icon and pushes the views to all
 * instances.
 */
package com.garvidex.garvidex.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.garvidex.garvidex.activity.ActivitySettings;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.free.R;
import com.garvidex.garvidex.service.ServiceEventsHandler;
import com.garvidex.garvidex.utility.AlarmScheduler;
import com.garvidex.garvidex.utility.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * n.b.: Broadcast.
 * <ul>
 *     <li>{@link #ACTION_ADD_5}</li>
 *     <li>{@link #ACTION_ADD_15}</li>
 *     <li>{@link #ACTION_ADD_60}</li>
 *     <li>{@link #ACTION_AUDIO_MODE}</li>
 *     <li>{@link #ACTION_INFINITE}</li>
 *     <li>{@link #ACTION_SETTINGS}</li>
 *     <li>{@link #ACTION_CALCULATE_STATUS}</li>
 *     <li>{@link #ACTION_RESET}</li>
 *     <li>{@link #ACTION_SET_STATUS}</li>
 * </ul>
 *
 */
public class WidgetRoundProvider extends AppWidgetProvider {

    private static final String ACTION_AUDIO_MODE = "action_audio_mode";
    private static final String ACTION_ADD_5 = "action_add_5";
    private static final String ACTION_ADD_15 = "action_add_15";

    private static final String ACTION_ADD_60 = "action_add_60";

    private static final String ACTION_SETTINGS = "action_widget_settings";
    private static final String ACTION_INFINITE = "action_set_infinite";

    /**
     * The three actions with full names are broadcast by the request methods at the end of the
     * class; the short ones are sent by the buttons bound in bindClickListeners.
     */
    public static final String ACTION_CALCULATE_STATUS = "com.garvidex.garvidex" +
            ".widget_round_calculate_status_ACTION";

    private static final String ACTION_RESET = "com.garvidex.garvidex" +
            ".widget_round_reset_ACTION";

    private static final String ACTION_SET_STATUS = "com.garvidex.garvidex" +
            ".widget_round_set_status_ACTION";

    public static final String EXTRA_INTENT_TIME_END = "extra_intent_time_end";
    public static final String EXTRA_INTENT_MINUTES = "extra_intent_minutes";

    /**
     * True while a timer without end is running. It is static, so every receiver instance in the
     * process shares it. It is changed only by ACTION_SET_STATUS and cleared by stopTimer.
     */
    private static boolean sInfinite = false;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Calling super first lets the base class dispatch the standard widget broadcasts to
        // onUpdate and onDeleted before the checks below. Those actions then fall to the default
        // case and return, though the free-version check below also runs for them.
        super.onReceive(context, intent);

        //noinspection ConstantConditions
        if (intent.getAction() == null) return;

        if (AppUtils.isFreeVersion(context)) {    // Se è la versione free non fa nulla.
            Toast.makeText(context, context.getText(R.string.string_dialog_freeVersion_summary),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Button actions become a minute count: 5, 15 or 60 for the add buttons, the sentinel -100
        // for the endless timer, and 0 for anything else. The remaining cases act directly and
        // return.
        int currentValue;
        switch (intent.getAction()) {
            default:
                currentValue = 0;
                break;
            case ACTION_INFINITE:
                currentValue = -100;
                break;
            case ACTION_ADD_5:
                currentValue = 5;
                break;
            case ACTION_ADD_15:
                currentValue = 15;
                break;
            case ACTION_ADD_60:
                currentValue = 60;
                break;
            case ACTION_SETTINGS:
                context.startActivity(new Intent(context, ActivitySettings.class)
                        .setAction("settings_widget").addFlags(Intent
                                .FLAG_ACTIVITY_NEW_TASK));
                return;
            case ACTION_AUDIO_MODE: {
                // With no timer running, the button toggles vibrate mode by passing the opposite
                // of the stored value. With a timer running it stops that timer, matching the
                // delete icon that updateAudioMode shows then.
                if(AppPreferences.getWidgetTimerStart(context) == 0 && !sInfinite) {
                    RemoteViews views = buildViews(context);
                    updateAudioMode(context, views, !AppPreferences.isWidgetVibrateMode(context));
                }
                else {
                    ServiceEventsHandler.cancelQuickStart(context);
                    stopTimer(context);
                    updateWidget(context);
                }
                return;
            }
            case ACTION_RESET: {
                AlarmScheduler.cancelWidgetUpdates(context);
                stopTimer(context);
                updateWidget(context);
                return;
            }
            case ACTION_CALCULATE_STATUS: {
                updateWidget(context);
                return;
            }
            case ACTION_SET_STATUS: {
                intent.getLongExtra(EXTRA_INTENT_TIME_END, 0);
                long additionalMinutes = intent.getLongExtra(EXTRA_INTENT_MINUTES, 0);
                // Additional minutes of 0 or -1 mean an endless timer. For a finite one the start
                // time is stamped only if no timer is already running, so adding time keeps the
                // original start and the progress bar keeps counting from it.
                sInfinite = additionalMinutes==0||additionalMinutes==-1;
                if(!sInfinite) {
                    if(!isTimerRunning(context))
                        AppPreferences.setWidgetTimerStart(context, System.currentTimeMillis());

                    context.startService(new Intent(context, WidgetRoundService.class));
                    AlarmScheduler.scheduleWidgetUpdates(context);
                }
                updateWidget(context);
                return;
            }
        }

        //noinspection ConstantConditions
        if (currentValue > 0) {
            // A positive count starts the widget service and periodic updates before asking for a
            // quick start of that many minutes; a false result from startQuickStart skips the
            // redraw.
            context.startService(new Intent(context, WidgetRoundService.class));
            AlarmScheduler.scheduleWidgetUpdates(context);
            if(!ServiceEventsHandler.startQuickStart(context, currentValue))
                return;
        } else if (currentValue != -100)
            return;
        else {
            // Only the -100 sentinel reaches here, and it asks for a quick start with 0 minutes;
            // every other count of 0 or less returned above.
            if(!ServiceEventsHandler.startQuickStart(context, 0))
                return;
        }

        updateWidget(context);
    }

    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager,
                         final int[] appWidgetIds) {
        updateWidget(context);
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Updates the widget when something changes, or when a button is pushed
     *
     * @param context the context where the function is called
     */
    private void updateWidget(Context context) {

        // The endless timer takes priority over the stored times. The value -100 is only a
        // placeholder count, since showRunningState ignores the count in that case.
        if (sInfinite) {
            showRunningState(context, -100);
            return;
        }

        if (!isTimerRunning(context)) {
            showIdleState(context);
            return;
        }

        // Rounding x + 0.5 to nearest gives floor(x) + 1 minutes: 90 s left gives 2 and 30 s gives
        // 1. The count first drops below 0 once the end time is more than 60 s past, so until then
        // the running state shows "<1".
        int minutesLeft = (int) Math.round(
                ((double)(AppPreferences.getSilenceEndTime(context) - System.currentTimeMillis())) / 60000.0 + 0.5);
        // Silence has finished
        if (minutesLeft < 0) {
            stopTimer(context);
            showIdleState(context);
        }
        else {
            showRunningState(context, minutesLeft);
        }
    }

    /**
     * Percentage of the total duration, in milliseconds, that has elapsed. For example, a 900000
     * ms timer with 5 minutes left gives (900000 - 300000) * 100 / 900000 = 66 after integer
     * division.
     */
    private static long calculateProgress(long totalDuration, int minutesLeft) {
        return (totalDuration - minutesLeft * 60 * 1000) * 100 / totalDuration;
    }

    private static RemoteViews buildViews(Context context) {
        return new RemoteViews(context.getPackageName(), R.layout.widget_round_layout);
    }

    /**
     * Updates the widget when the timer isn't set
     *
     * @param context   the context where the function is called
     */
    private void showIdleState(Context context) {

        // Listeners are bound first; updateAudioMode sets the last icon and is what actually
        // pushes these views.
        RemoteViews views = buildViews(context);
        bindClickListeners(context, views);

        if(DateFormat.is24HourFormat(context))
            views.setTextViewTextSize(R.id.widget_round_time_clock, TypedValue.COMPLEX_UNIT_SP,
                    25);
        else
            views.setTextViewTextSize(R.id.widget_round_time_clock, TypedValue.COMPLEX_UNIT_SP,
                21);

        // The idle state shows the add and endless buttons, the clock and the extended date, hides
        // the countdown and minute label, and empties the progress bar.
        views.setViewVisibility(R.id.widget_round_add_5, View.VISIBLE);
        views.setViewVisibility(R.id.widget_round_add_15, View.VISIBLE);
        views.setViewVisibility(R.id.widget_round_add_60, View.VISIBLE);
        views.setViewVisibility(R.id.widget_round_set_infinite, View.VISIBLE);
        views.setViewVisibility(R.id.widget_round_time, View.GONE);
        views.setViewVisibility(R.id.widget_round_time_clock, View.VISIBLE);
        views.setViewVisibility(R.id.widget_round_time_left, View.GONE);
        views.setViewVisibility(R.id.widget_round_extended_date, View.VISIBLE);
        views.setViewVisibility(R.id.widget_round_string_minutes, View.GONE);

        views.setTextViewText(R.id.widget_round_time_left, "");
        views.setProgressBar(R.id.widget_round_progress_bar, 100,
                0, false);

        updateAudioMode(context, views, AppPreferences.isWidgetVibrateMode(context));
    }

    /**
     * Formats hours without a leading zero, for example 9:05, in the 24- or 12-hour form chosen by
     * the caller.
     */
    private static String formatTime(Date date, boolean is24) {
        String sFormat = is24 ? "H:mm" : "h:mm";

        SimpleDateFormat inputFormat = new SimpleDateFormat(sFormat, Locale.getDefault());
        return inputFormat.format(date);
    }

    /**
     * Updates the widget when the timer is set
     *
     * @param context   the context where the function is called
     * @param minutesLeft   countdown to show
     */
    private void showRunningState(Context context, int minutesLeft) {
        RemoteViews views = buildViews(context);

        // While the timer is endless, the end-time label and the add buttons are hidden with
        // INVISIBLE rather than GONE, so they keep their space in the layout.
        views.setViewVisibility(R.id.widget_round_time_left, sInfinite ? View.INVISIBLE : View.VISIBLE);
        views.setViewVisibility(R.id.widget_round_time, View.VISIBLE);
        views.setViewVisibility(R.id.widget_round_time_clock, View.GONE);

        // An endless timer shows the infinity sign, a count of 0 or less shows "<1", and any other
        // count is shown as is.
        String minutesLeftString = String.valueOf(sInfinite ? "\u221E" : (minutesLeft > 0 ? minutesLeft : "<1"));

        views.setTextViewText(R.id.widget_round_time, minutesLeftString);
        views.setTextViewText(R.id.widget_round_time_left, formatTime(new Date(AppPreferences.getSilenceEndTime(context)), DateFormat.is24HourFormat(context)));

        bindClickListeners(context, views);

        views.setViewVisibility(R.id.widget_round_extended_date, View.GONE);

        views.setViewVisibility(R.id.widget_round_add_5, sInfinite ? View.INVISIBLE : View.VISIBLE);
        views.setViewVisibility(R.id.widget_round_add_15, sInfinite ? View.INVISIBLE : View.VISIBLE);
        views.setViewVisibility(R.id.widget_round_add_60, sInfinite ? View.INVISIBLE : View.VISIBLE);

        views.setViewVisibility(R.id.widget_round_set_infinite, !sInfinite ? View.VISIBLE : View.INVISIBLE);

        if(!sInfinite) {
            views.setViewVisibility(R.id.widget_round_string_minutes, View.VISIBLE);
            // The singular label is used for 1 and also for the "<1" case.
            views.setTextViewText(R.id.widget_round_string_minutes, context.getResources().getString(minutesLeft <= 1 ? R.string.string_title_minute : R.string.string_title_minutes));

            // The bar fills with elapsed time, measured from the widget timer start to the silence
            // end; endless timers show a full bar.
            views.setProgressBar(R.id.widget_round_progress_bar, 100, (int) calculateProgress(AppPreferences.getSilenceEndTime(context) - AppPreferences.getWidgetTimerStart(context), minutesLeft),
                    false);
        }
        else
            views.setProgressBar(R.id.widget_round_progress_bar, 100,
                    100, false);

        updateAudioMode(context, views, AppPreferences.isWidgetVibrateMode(context));
    }

    private static void bindClickListeners(Context context, RemoteViews views) {

        // Every PendingIntent uses request code 100. They stay distinct because their actions
        // differ, and the four settings taps share one.
        views.setOnClickPendingIntent(R.id.widget_round_main_layout,
                PendingIntent.getBroadcast(context, 100,
                        new Intent(context, WidgetRoundProvider.class).setAction(ACTION_SETTINGS), 0));

        views.setOnClickPendingIntent(R.id.widget_round_audio_mode_button,
                PendingIntent.getBroadcast(context, 100,
                        new Intent(context, WidgetRoundProvider.class).setAction(ACTION_AUDIO_MODE), 0));

        views.setOnClickPendingIntent(R.id.widget_round_time,
                PendingIntent.getBroadcast(context, 100,
                        new Intent(context, WidgetRoundProvider.class).setAction(ACTION_SETTINGS), 0));

        views.setOnClickPendingIntent(R.id.widget_round_time_clock,
                PendingIntent.getBroadcast(context, 100,
                        new Intent(context, WidgetRoundProvider.class).setAction(ACTION_SETTINGS), 0));

        views.setOnClickPendingIntent(R.id.widget_round_extended_date,
                PendingIntent.getBroadcast(context, 100,
                        new Intent(context, WidgetRoundProvider.class).setAction(ACTION_SETTINGS), 0));

        views.setOnClickPendingIntent(R.id.widget_round_add_5,
                PendingIntent.getBroadcast(context, 100,
                        new Intent(context, WidgetRoundProvider.class).setAction(ACTION_ADD_5), 0));

        views.setOnClickPendingIntent(R.id.widget_round_add_15,
                PendingIntent.getBroadcast(context, 100,
                        new Intent(context, WidgetRoundProvider.class).setAction(ACTION_ADD_15), 0));

        views.setOnClickPendingIntent(R.id.widget_round_add_60,
                PendingIntent.getBroadcast(context, 100,
                        new Intent(context, WidgetRoundProvider.class).setAction(ACTION_ADD_60), 0));

        views.setOnClickPendingIntent(R.id.widget_round_set_infinite,
                PendingIntent.getBroadcast(context, 100,
                        new Intent(context, WidgetRoundProvider.class).setAction(ACTION_INFINITE), 0));

    }

    /**
     * A stored start of 0 is the only marker of no timer, so stopTimer and the idle checks rely on
     * it.
     */
    private static boolean isTimerRunning(Context context) {
        return AppPreferences.getWidgetTimerStart(context) != 0;
    }

    /**
     * Resets both parts of the timer state and stops the widget service. It leaves the silence end
     * time and the scheduled updates untouched.
     */
    private void stopTimer(Context context) {
        sInfinite = false;
        AppPreferences.setWidgetTimerStart(context, 0);

        final Intent i = new Intent(context, WidgetRoundService.class);
        context.stopService(i);
    }


    /**
     * The vibrate flag is saved only while no timer runs, to both the widget preference and the
     * general vibrate preference; during a timer the button shows the delete icon instead. The
     * same views then go to every instance of this provider.
     */
    private void updateAudioMode(Context context, RemoteViews views, boolean vibrate) {
        int imageId;

        if (isTimerRunning(context) || sInfinite)
            imageId = R.drawable.ic_delete_widget;
        else {
            AppPreferences.setWidgetVibrateMode(context, vibrate);
            imageId = vibrate ? R.drawable.ic_vibration_small
                    : R.drawable.ic_silent_small;
            AppPreferences.setVibrateMode(context, vibrate);
        }

        // Sets icon
        views.setImageViewResource(R.id.widget_round_audio_mode_button, imageId);

        // Updates the widget
        AppWidgetManager widgetManager = AppWidgetManager
                .getInstance(context);
        ComponentName widgetComponent = new ComponentName(context, WidgetRoundProvider.class);
        int[] widgetIds = widgetManager.getAppWidgetIds(widgetComponent);
        widgetManager.updateAppWidget(widgetIds, views);

    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Deleting any instance stops the timer for all of them, since the state is shared.
        stopTimer(context);
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    /**
     * Lets callers skip work when no round widget is placed; the request methods below check it
     * before each broadcast.
     */
    public static boolean hasNoWidgets(final Context context) {

        ComponentName thisWidget = new ComponentName(context,
                WidgetRoundProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] widgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        return widgetIds.length == 0;
    }

    public static void requestStatusCalculation(Context context) {

        if (hasNoWidgets(context))
            return;

        context.sendBroadcast(new Intent(context, WidgetRoundProvider.class).setAction(ACTION_CALCULATE_STATUS));
    }

    public static void requestReset(Context context) {

        if (hasNoWidgets(context))
            return;

        context.sendBroadcast(new Intent(context, WidgetRoundProvider.class).setAction(ACTION_RESET));
    }

    /**
     * @param additionalMinutes can be {@code 0} or {@code -1} to set as infinite.
     */
    public static void requestSetStatus(Context context,  long endTime, long additionalMinutes) {

        if (hasNoWidgets(context))
            return;

        context.sendBroadcast(new Intent(context, WidgetRoundProvider.class)
                .setAction(ACTION_SET_STATUS)
                .putExtra(EXTRA_INTENT_TIME_END, endTime)
                .putExtra(EXTRA_INTENT_MINUTES, additionalMinutes));
    }
}
