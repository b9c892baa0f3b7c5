/*
 * Turns a launcher shortcut's intent action into a single step and then closes. The two timed
 * actions and the unlimited one send BroadcastAlarmsHandler a quick-start broadcast carrying the
 * duration in minutes. The stop action cancels the quick start through ServiceEventsHandler.
 * Nothing is started or stopped while EventTrigger reports any event running.
 */
package com.garvidex.garvidex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garvidex.garvidex.broadCast.BroadcastAlarmsHandler;
import com.garvidex.garvidex.calendar.EventTrigger;
import com.garvidex.garvidex.free.R;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.service.ServiceEventsHandler;

public class ActivityShortcutsHandler extends AppCompatActivity {

    // ---------------------------
    // BROADCAST
    private void sendStartBroadcast(int durationMinutes){
        // The duration travels in the durata extra; the unlimited shortcut passes 0 minutes.
        Intent startIntent = new Intent(this, BroadcastAlarmsHandler.class)
                .addCategory("CATEGORY_START_AVVIO_RAPIDO")
                .putExtra("durata", durationMinutes);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sendBroadcast(startIntent);
    }


    private void handleShortcutAction() {
        if(!EventTrigger.hasAnyRunning(this)) {

            if ("android.intent.action.SHORTCUT_AVVIO_15".equals(getIntent().getAction())) {
                sendStartBroadcast(15);
                finish();

            } else if ("android.intent.action.SHORTCUT_AVVIO_30".equals(getIntent().getAction())) {
                sendStartBroadcast(30);
                finish();

            } else if ("android.intent.action.SHORTCUT_AVVIO_INFINITO".equals(getIntent().getAction())) {
                // The unlimited start is refused with a toast when the events service is already
                // running, while the timed starts are sent without that check.
                if(!AppPreferences.isEventsServiceRunning(this))
                    sendStartBroadcast(0);
                else
                    Toast.makeText(this, getString(R.string.string_toast_widg_serv_gia_in_esec)
                            , Toast.LENGTH_LONG).show();

                finish();

            } else if ("android.intent.action.SHORTCUT_STOP_SERVICE".equals(getIntent().getAction())) {
                if (AppPreferences.isEventsServiceRunning(this)) {
                    ServiceEventsHandler.cancelQuickStart(this);
                    Toast.makeText(this, getString(R.string.string_shortcut_stop_service_long)
                            , Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, getString(R.string.string_info_servizio_non_eseguito), Toast.LENGTH_LONG)
                            .show();
                }
                finish();
            }
        }
        else{
            Toast.makeText(this, getString(R.string.string_toast_widg_serv_gia_in_esec)
                    , Toast.LENGTH_LONG).show();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleShortcutAction();
        // finish runs here as well, so the activity also closes for an unknown action or while an
        // event is running, neither of which finishes inside handleShortcutAction.
        finish();
    }

}
