package com.garvidex.garvidex.activity;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.garvidex.garvidex.calendar.ProfileEvent;
import com.garvidex.garvidex.database.EventsContract;
import com.garvidex.garvidex.free.R;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.utility.AppUtils;
import com.garvidex.garvidex.utility.ContactHelper;
import com.garvidex.garvidex.utility.PermissionUtils;
import com.garvidex.garvidex.utility.StringUtils;

import java.util.ArrayList;

/**
 * The missed and blocked calls of the last month (tbChiamatePerse), newest first, opened from the
 * missed-calls notification. A row shows the contact's name when the contacts may be read, else
 * the number, and the time of the call.
 */
public class ActivityChiamatePerse extends ActivityBase implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Id of the notification posted by NotificationHelper.showMissedCallsNotification.
     */
    private static final int MISSED_CALLS_NOTIFICATION_ID = 2426;

    private CursorAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chiamate_perse);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(AppUtils.getActionBarTitle(this, R.string.string_notifica_chiamate_perse_title));
            Drawable dr = AppUtils.getDrawable(R.drawable.ic_back, this);
            getSupportActionBar().setHomeAsUpIndicator(dr);
        }

        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(MISSED_CALLS_NOTIFICATION_ID);

        adapter = new CursorAdapter(this, null, 0) {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                return getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                String number = cursor.getString(cursor.getColumnIndex("numero"));
                String time = DateUtils.formatDateTime(context, cursor.getLong(cursor.getColumnIndex("millisChiamata")),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
                String name = getContactName(number);

                TextView text1 = view.findViewById(android.R.id.text1);
                TextView text2 = view.findViewById(android.R.id.text2);
                text1.setText(name != null ? name : number);
                text2.setText(name != null ? number + "  " + time : time);
            }
        };
        ((ListView) findViewById(R.id.actChPerse_list)).setAdapter(adapter);
        findViewById(R.id.actChPerse_button_clear).setOnClickListener(v -> confirmClear());

        LoaderManager.getInstance(this).initLoader(0, null, this);

        // Blocked calls need the call-screening role: ask for it again if call blocking is in use.
        if (savedInstanceState == null && AppUtils.isDialerApiAvailable()
                && (AppPreferences.isCallBlockingEnabled(this) || ProfileEvent.hasCallRules(getContentResolver()))) {
            ActivityBase.ensureDefaultDialer(this);
        }
    }

    /**
     * The name of the contact with this number, or null when there is none or the contacts may
     * not be read.
     */
    private String getContactName(String number) {
        if (number == null || !PermissionUtils.hasPermission(this, Manifest.permission.READ_CONTACTS))
            return null;
        ContactHelper contactHelper = new ContactHelper(this);
        long contactId = contactHelper.getContactId(number);
        if (contactId == -1)
            return null;
        ArrayList<ContactHelper.ContactInfo> contacts = contactHelper.getContactInfo(String.valueOf(contactId));
        return contacts.isEmpty() ? null : contacts.get(0).name;
    }

    private void confirmClear() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
        builder.setTitle(StringUtils.toSpannable(getString(R.string.string_attenzione)));
        builder.setMessage(StringUtils.toSpannable(getString(R.string.actChPerse_clear_confirm)));
        builder.setCancelable(true);
        builder.setPositiveButton("OK", (dialogInterface, which) -> {
            getContentResolver().delete(EventsContract.MISSED_CALLS_URI, null, null);
            dialogInterface.dismiss();
        });
        builder.setNegativeButton(getString(R.string.string_btAnnulla), (dialogInterface, which) -> dialogInterface.dismiss());
        builder.show();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(this, EventsContract.MISSED_CALLS_URI, null, null, null, "millisChiamata DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
        findViewById(R.id.actChPerse_lbl_empty).setVisibility(
                data == null || data.getCount() == 0 ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
