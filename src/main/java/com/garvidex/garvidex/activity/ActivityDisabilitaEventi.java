package com.garvidex.garvidex.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garvidex.garvidex.broadCast.BroadcastDisabilitaEventi;
import com.garvidex.garvidex.calendar.CalendarEvent2;
import com.garvidex.garvidex.calendar.EventTrigger;
import com.garvidex.garvidex.calendar.ProfileEvent;
import com.garvidex.garvidex.free.R;

/**
 * Popup shown by RingerModeReceiver after it set back the ringer mode of the active event:
 * "Disable" turns off the active calendar event and the active profile, as the disable buttons of
 * their notifications do; "Cancel" closes.
 */
public class ActivityDisabilitaEventi extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disabilita_eventi);
        setTitle(R.string.actDisEven_title);
        // The popup closes only through its two buttons, as ActivityNewCalendarEvent.
        setFinishOnTouchOutside(false);

        // The same events whose ringer mode RingerModeReceiver.applyBlocking set back.
        ContentResolver contentResolver = getContentResolver();
        CalendarEvent2 calendarEvent = CalendarEvent2.getActiveEvent(contentResolver);
        ProfileEvent profile = ProfileEvent.getActiveProfile(contentResolver);

        StringBuilder titles = new StringBuilder();
        appendTitle(titles, calendarEvent);
        appendTitle(titles, profile);
        ((TextView) findViewById(R.id.evento)).setText(titles);

        findViewById(R.id.actDisEven_BtDisabilita).setOnClickListener(this::disableEvents);
        findViewById(R.id.actDisEven_BtCancel).setOnClickListener(view -> finish());
    }

    private void appendTitle(StringBuilder titles, EventTrigger event) {
        if (event == null)
            return;
        if (titles.length() > 0)
            titles.append('\n');
        String title = event.getTitle();
        titles.append(title == null || title.trim().isEmpty() ? getString(R.string.string_senza_titolo) : title);
    }

    /**
     * Sends BroadcastDisabilitaEventi the intents of the notifications' disable buttons, for the
     * events still active at the tap.
     */
    private void disableEvents(View v) {
        ContentResolver contentResolver = getContentResolver();
        CalendarEvent2 calendarEvent = CalendarEvent2.getActiveEvent(contentResolver);
        ProfileEvent profile = ProfileEvent.getActiveProfile(contentResolver);
        if (calendarEvent != null) {
            sendBroadcast(new Intent(this, BroadcastDisabilitaEventi.class)
                    .setData(CalendarEvent2.getContentUri(calendarEvent.getId()))
                    .putExtra("notifica", "EVENTO_DISABILITA_CALENDARIO"));
        }
        if (profile != null) {
            sendBroadcast(new Intent(this, BroadcastDisabilitaEventi.class)
                    .setData(ProfileEvent.getContentUri(profile.getId()))
                    .putExtra("notifica", "EVENTO_DISABILITA_PROFILO"));
        }
        finish();
    }
}
