/*
 * Turns any broadcast it receives into a broadcast to BroadcastAlarmsHandler with the
 * stop-quick-start category. The incoming intent's action and extras are ignored.
 */
package com.garvidex.garvidex.broadCast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BroadcastWidgetFunzioni extends BroadcastReceiver {

    private static void sendStopQuickStart(Context context) {
        Intent intent = new Intent(context, BroadcastAlarmsHandler.class).addCategory("CATEGORY_STOP_AVVIO_RAPIDO");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        sendStopQuickStart(context);
    }
}
