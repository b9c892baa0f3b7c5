/*
 * Lets the user pick which installed apps belong to a profile, whose id arrives in the ID_PROFILE
 * extra. An AppsLoader running under loader id 1 fills an AppListAdapter with the apps matching
 * the current filter. The spinner chooses user, system or selected apps and restarts the loader,
 * which reads the filterMode field in onCreateLoader. Tapping a row flips its switch and inserts
 * or deletes the matching PackageName row for the profile.
 */
package com.garvidex.garvidex.activity;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.garvidex.garvidex.adapter.AppListAdapter;
import com.garvidex.garvidex.calendar.PackageName;
import com.garvidex.garvidex.free.R;
import com.garvidex.garvidex.utility.AppsLoader;
import com.garvidex.garvidex.utility.AppUtils;

import java.util.ArrayList;

public class ActivitySystemAppsList extends AppCompatActivity
        implements LoaderManager.LoaderCallbacks<ArrayList<AppsLoader.AppInfo>> {

    /**
     * Defaults to -1 when the launching intent has no ID_PROFILE extra; it is assigned before
     * initAppList, so the adapter and the first loader see it.
     */
    private long profileId;

    /**
     * Read in onCreateLoader, so it must be set before restartLoader is called for a new filter to
     * take effect.
     */
    private AppsLoader.AppFilter filterMode = AppsLoader.AppFilter.VISUALIZE_USER_APPS;
    private AppListAdapter appsAdapter;
    private ProgressBar progressBar;

    // ---------------------------
    // Aggiorna il DB, aggiungendo o rimuovendo l'app da Garvidex
    private void updateAppSelection(String packageName, boolean checked) {

        // Checking inserts a new row; unchecking looks the row up by profile and package and
        // deletes it only if one exists, so unchecking an app that was never saved changes
        // nothing.
        if (checked) {
            PackageName packageNameObject = new PackageName();
            packageNameObject.setProfileId(profileId);
            packageNameObject.setPackageName(packageName);
            PackageName.insert(getContentResolver(), packageNameObject);

        } else {
            PackageName packageNameToDelete = PackageName.findByPackageAndProfile(getContentResolver(),
                    profileId, packageName);

            if (packageNameToDelete != null)
                PackageName.delete(getContentResolver(), packageNameToDelete.getRowId());
        }
    }


    private void onAppItemClicked(AdapterView<?> parent, @NonNull View view, int position, long id) {
        SwitchCompat appToggle = view.findViewById(R.id.switchCompat);
        // The switch is flipped first, and its new state is what updateAppSelection receives to
        // decide between insert and delete.
        appToggle.setChecked(!appToggle.isChecked());
        updateAppSelection(((AppsLoader.AppInfo) parent
                .getItemAtPosition(position)).packageName, appToggle.isChecked());
    }


    private void initAppList() {
        ListView appList = findViewById(R.id.listView);
        appsAdapter = new AppListAdapter(this, new ArrayList<>(), profileId);
        appList.setAdapter(appsAdapter);
        appList.setOnItemClickListener((parent, view, position, id) -> onAppItemClicked(parent, view, position, id));
        appsAdapter.clear();
        // forceLoad makes the loader start at once; initLoader alone would reuse an existing
        // loader with id 1 together with its data.
        LoaderManager.getInstance(this).initLoader(1, null, this).forceLoad();
    }


    // ---------------------------
    // MAIN
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_system_apps_list_layout);

        // The result is set to RESULT_OK up front, so the caller gets it however the activity is
        // closed.
        setResult(Activity.RESULT_OK);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setElevation(0);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(AppUtils.getActionBarTitle(this, R.string.string_activity_system_apps_list_title));
            Drawable backButton = AppUtils.getDrawable(R.drawable.ic_back, this);
            getSupportActionBar().setHomeAsUpIndicator(backButton);
        }

        progressBar = findViewById(R.id.progressBar);


        // When the activity is shown as a dialog, a touch outside it does not close it.
        setFinishOnTouchOutside(false);

        Spinner spinner = findViewById(R.id.spinner2);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(ActivitySystemAppsList.this,
                R.array.array_package_app_option, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // Positions 0, 1 and 2 map to user, system and selected apps. Each one clears the
                // list and restarts loader 1, so onCreateLoader builds a new AppsLoader with the
                // new filter. Any other position does nothing.
                switch (i) {
                    case 0:
                        filterMode = AppsLoader.AppFilter.VISUALIZE_USER_APPS;
                        appsAdapter.clear();
                        LoaderManager.getInstance(ActivitySystemAppsList.this).
                                restartLoader(1, null, ActivitySystemAppsList.this).forceLoad();
                        break;
                    case 1:
                        filterMode = AppsLoader.AppFilter.VISUALIZE_SYSTEM_APPS;
                        appsAdapter.clear();
                        LoaderManager.getInstance(ActivitySystemAppsList.this).
                                restartLoader(1, null, ActivitySystemAppsList.this).forceLoad();
                        break;
                    case 2:
                        filterMode = AppsLoader.AppFilter.VISUALIZE_SELECTED_APPS;
                        appsAdapter.clear();
                        LoaderManager.getInstance(ActivitySystemAppsList.this).
                                restartLoader(1, null, ActivitySystemAppsList.this).forceLoad();
                        break;
                    default:
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });


        profileId = getIntent().getLongExtra("ID_PROFILE", -1L);

        initAppList();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    // ---------------------------
    // LoaderManager
    @NonNull
    @Override
    public Loader<ArrayList<AppsLoader.AppInfo>> onCreateLoader(int id, Bundle args) {
        // The progress bar shows for every new loader and is hidden again in onLoadFinished.
        progressBar.setVisibility(View.VISIBLE);
        return new AppsLoader(ActivitySystemAppsList.this, filterMode, profileId);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<ArrayList<AppsLoader.AppInfo>> loader) {
        // On reset the adapter gets an empty list, so it drops the old loader's data.
        appsAdapter.setItems(new ArrayList<>());
    }

    @Override
    public void onLoadFinished(@NonNull Loader<ArrayList<AppsLoader.AppInfo>> loader, ArrayList<AppsLoader.AppInfo> items) {
        progressBar.setVisibility(View.GONE);
        appsAdapter.setItems(items);
        // removeUninstalled runs after every finished load, after the adapter has already received
        // the new items.
        PackageName.removeUninstalled(this);
    }
}
