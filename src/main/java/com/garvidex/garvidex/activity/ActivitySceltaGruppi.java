/*
 * Shows the groups from GroupsLoader in a simple list and returns the tapped group to the caller
 * with result code 1002. The loader starts in onCreate and is forced to reload on each onResume,
 * where a new adapter is also built and attached; onLoadFinished swaps the cursor into the current
 * adapter. Cancel finishes without setting a result.
 */
package com.garvidex.garvidex.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import androidx.loader.app.LoaderManager;
import androidx.loader.app.LoaderManager.LoaderCallbacks;
import androidx.loader.content.Loader;

import com.garvidex.garvidex.free.R;
import com.garvidex.garvidex.utility.AppUtils;
import com.garvidex.garvidex.utility.GroupsLoader;

public class ActivitySceltaGruppi extends AppCompatActivity implements LoaderCallbacks<Cursor> {
    private CursorAdapter adapter;
    private Loader<Cursor> loader;
    private ListView listView;

    private final View.OnClickListener cancelListener = view -> onCancelClicked(view);

    private void onCancelClicked(View v) {
        finish();
    }


    private void onGroupSelected(AdapterView<?> parent, View view, int position, long id) {

        Intent intent=new Intent();
        // For a CursorAdapter, id is the row's _id, sent as a string: 7 becomes "7".
        intent.putExtra(this.getPackageName()+".ID", String.valueOf(id));
        // The name is read back from the row's text view, so it is the displayed text, as a String.
        intent.putExtra("nomeGruppo", ((TextView)view.findViewById(android.R.id.text1)).getText().toString());
        // Callers match on result code 1002.
        setResult(1002,intent);
        finish();
    }

    private void setupAdapter() {
        adapter = new CursorAdapter(this, null, 0) {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                // The platform single-line row holds its text in android.R.id.text1, the same view
                // onGroupSelected reads the name back from.
                return getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
            }

            // The name comes from column index 4 by position, so it depends on the column order of
            // GroupsLoader's cursor.
            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                // Pick the proper fields to fill into our row views.
            ((TextView) view.findViewById(android.R.id.text1)).setText(cursor.getString(4));
            ((TextView) view.findViewById(android.R.id.text1)).setTextColor(AppUtils.getColor(R.color.bianco, context));


            }
        };


        // Rebuilt on every resume; the new adapter stays empty until the forced load reaches
        // onLoadFinished.
        listView.setAdapter(adapter);

        listView.setOnItemClickListener((parent, view, position, id) -> onGroupSelected(parent, view, position, id))       ;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        return new GroupsLoader( this);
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
        setContentView(R.layout.activity_scelta_gruppi);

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
    protected void onResume() {
        // On later resumes the existing loader is reloaded so the list reflects group changes.
        if(loader != null){
            loader.forceLoad();
        } else {
            loader = LoaderManager.getInstance(this).restartLoader(0, null, this);
        }

        setupAdapter();

        super.onResume();
    }
}
