/*
 * Lists calendars from CalendarToFollow's loader as checkable rows and toggles whether each one is
 * followed. A tap flips the row's check, updates the matching CalendarToFollow record's visible
 * flag, resets the event flags of a calendar being unfollowed, reschedules events marked
 * "eseguito=1", and queues an alarm-recreation sync. The loader starts in onCreate and is forced
 * to reload on each onResume, which also builds a new adapter; onLoadFinished hands the cursor to
 * whichever adapter is current.
 */
package com.garvidex.garvidex.activity;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import androidx.loader.app.LoaderManager;
import androidx.loader.app.LoaderManager.LoaderCallbacks;
import androidx.loader.content.Loader;

import com.garvidex.garvidex.calendar.CalendarEvent2;
import com.garvidex.garvidex.calendar.CalendarToFollow;
import com.garvidex.garvidex.free.R;
import com.garvidex.garvidex.service.ServiceCalendarEventsHandler;
import com.garvidex.garvidex.utility.AppUtils;

public class ActivitySceltaCalendari extends AppCompatActivity implements LoaderCallbacks<Cursor>{
    private CursorAdapter adapter;
    private ListView listView;
    private Loader<Cursor> loader;

    private final View.OnClickListener cancelListener = view -> onCancelClicked(view);


    private void onCancelClicked(View v) {
        finish();
    }


    /**
     * The action is chosen from the row's displayed check state, not from the stored record, and
     * id is the row _id from the CursorAdapter, passed to findById as it is.
     */
    private void toggleCalendar(AdapterView parent, View view, int position, long id) {
        CheckedTextView checkView =  view.findViewById(R.id.text1);

        if (checkView.isChecked()) {
            checkView.setChecked(false);

            // Ends up true only when a matching record was found and saved.
            final boolean removed;

            // Rimuovo il calendario da quelli da seguire
            final CalendarToFollow calendarFound = CalendarToFollow.findById(getContentResolver(), id);
            if(calendarFound != null){
                calendarFound.visible = false;
                CalendarToFollow.update(getContentResolver(), calendarFound);
                removed = true;
            }
            else{
                removed = false;
            }

            if(removed && calendarFound != null){
                // Event flags are reset only when a calendar is unfollowed, never when one is
                // followed.
                CalendarEvent2.resetCalendarEventFlags(this, calendarFound.calendarId);
            }

        } else {
            checkView.setChecked(true);

            // Aggiungo il calendario a quelli da seguire
            final CalendarToFollow calendarFound = CalendarToFollow.findById(getContentResolver(), id);
            // If no record matches, only the checkmark changes; nothing is stored, and the next
            // reload redraws the row from the stored flag.
            if(calendarFound != null){
                calendarFound.visible = true;
                CalendarToFollow.update(getContentResolver(), calendarFound);
            }
        }

        // Runs after both following and unfollowing: each event whose eseguito column is 1 is
        // rescheduled with the flag true.
        if(CalendarEvent2.hasEvents(getContentResolver())){
            List<CalendarEvent2> alarmEventToReset = CalendarEvent2.query(getContentResolver(), "eseguito=1", null);
            for(CalendarEvent2 e: alarmEventToReset){
                e.reschedule(this, true);
            }
        }
        // Queued last, so the alarm rebuild sees the records written above.
        ServiceCalendarEventsHandler.enqueueSync(this, ServiceCalendarEventsHandler.createRecreateAlarmsIntent(this));
    }

    /**
     * Called on every onResume, so each call replaces the adapter; the new one starts with no
     * cursor and is filled when the load forced in onResume arrives through onLoadFinished.
     */
    private void setupAdapter() {
        adapter = new CursorAdapter(this, null, 0) {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                return getLayoutInflater().inflate(R.layout.custom_simple_list_item_checked, parent, false);
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                // Pick the proper fields to fill into our row views.
                final CalendarToFollow calendarToFollow = new CalendarToFollow(cursor);

                String calendarName= calendarToFollow.name;
                // A null or whitespace-only name shows the untitled string instead.
                if(calendarName==null || calendarName.trim().isEmpty()){
                    calendarName=ActivitySceltaCalendari.this.getString(R.string.string_senza_titolo);
                }

                ((TextView) view.findViewById(R.id.account)).setText(calendarToFollow.accountName);
                ((CheckedTextView) view.findViewById(R.id.text1)).setText(calendarName);
                ((CheckedTextView) view.findViewById(R.id.text1)).setTextColor(AppUtils.getColor(R.color.bianco, context));
                ((CheckedTextView) view.findViewById(R.id.text1)).setChecked(calendarToFollow.visible);
            }
        };

        // Without READ_CALENDAR the adapter is created but never attached, so the list stays empty
        // and taps do nothing, although onLoadFinished still gives it cursors.
        if(AppUtils.isMarshmallowOrLater()){
            if(checkSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) return;
        }

        listView.setAdapter(adapter);

        listView.setOnItemClickListener((parent, view, position, id) -> toggleCalendar(parent, view, position, id))       ;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        return CalendarToFollow.createLoader(this);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if(adapter != null){
            adapter.changeCursor(null);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if(adapter != null){
            adapter.changeCursor(cursor);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scelta_calendari);

        findViewById(R.id.bt_scelta_cal_cancel).setOnClickListener(cancelListener);
        setFinishOnTouchOutside(false);

        if(getSupportActionBar() != null){
            getSupportActionBar().setElevation(0f);
        }

        listView = (ListView) findViewById(R.id.ListView_Scelta_Cal);
        // Loader id 0 is the only one used; initLoader reuses an existing loader with that id.
        loader = LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        // On later resumes the existing loader is reloaded so rows reflect calendar changes made
        // elsewhere.
        if(loader != null){
            loader.forceLoad();
        } else {
            loader = LoaderManager.getInstance(this).restartLoader(0, null, this);
        }

        setupAdapter();

        super.onResume();
    }
}
