package com.garvidex.garvidex.widget;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.garvidex.garvidex.preferences.AppPreferences;

/**
 * Started by WidgetRoundProvider while its timer runs: at every minute tick (and when the clock or
 * the time zone is changed) it has the round widget redraw its countdown from the quick start's end
 * time. Once no quick start runs, it has the widget reset to idle and stops itself.
 */
public class WidgetRoundService extends Service {

    /**
     * TIME_TICK reaches only receivers registered at run time, so the service holds this one.
     */
    private final BroadcastReceiver timeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateWidget();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        registerReceiver(timeReceiver, filter);
    }

    /**
     * Nothing is checked at start: the provider starts the service before the quick start is
     * running, and redraws the widget itself.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    private void updateWidget() {
        if (AppPreferences.isQuickStartRunning(this)) {
            WidgetRoundProvider.requestStatusCalculation(this);
        } else {
            // The provider's reset also cancels its refresh alarm and stops this service.
            WidgetRoundProvider.requestReset(this);
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(timeReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
