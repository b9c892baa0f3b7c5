/*
 * Shows the title of a calendar event passed in the launching intent and lets the user either
 * close the dialog or mark that event as free in the system calendar. The disable path writes the
 * event row through the content resolver, queues a sync through ServiceCalendarEventsHandler and
 * then closes. In free builds an ad banner is loaded, and its pause, resume and destroy calls
 * follow the activity lifecycle through the adView field.
 */
package com.garvidex.garvidex.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garvidex.garvidex.free.R;
import com.garvidex.garvidex.service.ServiceCalendarEventsHandler;
import com.garvidex.garvidex.utility.AppUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Popup che mostra un nuovo evento del calendario e permette di disabilitarlo.
 */
public class ActivityNewCalendarEvent extends AppCompatActivity {
    /**
     * Stays null unless the free-version branch in onCreate runs, so every lifecycle method checks
     * it before use.
     */
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nuovo_evento_calend);
        // Touches outside the dialog do not close it, so it ends only through one of its two
        // buttons.
        setFinishOnTouchOutside(false);

        findViewById(R.id.actDisEven_BtDisabilita).setOnClickListener(disableListener);
        findViewById(R.id.actDisEven_BtCancel).setOnClickListener(cancelListener);

        ((TextView) findViewById(R.id.evento)).setText(getIntent().getStringExtra("title"));


        if (AppUtils.isFreeVersion(this)) {
            // AD VIEW
            adView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("56F23D342C9A0232795FA667E509C3D0")
                    .addTestDevice("417E8843EB0B426BFB51FCC95A111CE6")
                    .build();
            adView.loadAd(adRequest);
            adView.setVisibility(View.VISIBLE);
        }

    }

    private final View.OnClickListener cancelListener = view -> onCancelClicked(view);

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adView != null) adView.destroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adView != null) adView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) adView.resume();
    }

    private void onCancelClicked(View view) {
        finish();
    }

    @SuppressLint("MissingPermission")
    private final View.OnClickListener disableListener = view -> disableEvent(view);

    private void disableEvent(View v) {
        // Without WRITE_CALENDAR granted at runtime, the click does nothing and the dialog stays
        // open; on earlier versions the check is skipped.
        if (AppUtils.isMarshmallowOrLater()) {
            if (checkSelfPermission(Manifest.permission.WRITE_CALENDAR)
                    != PackageManager.PERMISSION_GRANTED) return;
        }

        // A missing "id" extra yields -1, which then goes into the where clause as "_id=-1".
        long id = getIntent().getLongExtra("id", -1L);

        ContentValues event = new ContentValues();
        // Disabling an event means marking it free in the system calendar: the sync keeps busy
        // events only. Only the availability column is written.
        event.put("availability", CalendarContract.Events.AVAILABILITY_FREE);

        // The id is concatenated into the selection with no selection arguments, so only the row
        // whose _id equals it is updated.
        getContentResolver().update(CalendarContract.Events.CONTENT_URI, event, "_id=" + id, null);

        // The sync is queued after the update, so it runs against the new availability value.
        ServiceCalendarEventsHandler.enqueueSync(this, ServiceCalendarEventsHandler.createIntent(this));

        finish();
    }
}
