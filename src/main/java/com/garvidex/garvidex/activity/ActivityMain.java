package com.garvidex.garvidex.activity;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.garvidex.garvidex.calendar.ProfileEvent;
import com.garvidex.garvidex.customView.CustomSwitchButton;
import com.garvidex.garvidex.fragment.CalendarFragment;
import com.garvidex.garvidex.fragment.FragmWhiteListProf;
import com.garvidex.garvidex.fragment.ProfileListFragment;
import com.garvidex.garvidex.free.R;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.service.ServiceLocationHandler;
import com.garvidex.garvidex.utility.AppLogger;
import com.garvidex.garvidex.utility.AppUtils;
import com.garvidex.garvidex.utility.LicenseGate;
import com.garvidex.garvidex.utility.PermissionUtils;
import com.google.android.material.tabs.TabLayout;

import java.lang.ref.WeakReference;

/**
 * The main screen: the profiles, calendar and whitelist pages under tabs, and the way to the
 * settings, the places and the calendar whitelist. It opens the privacy policy until that is
 * accepted, and starts the licence check.
 */
public class ActivityMain extends ActivityBase {

    private static final String[] PAGE_TAGS = {"page_profiles", "page_calendar", "page_whitelist"};
    private static final int REQUEST_LOCATION_SETTINGS = 1992;

    /**
     * Held weakly and set while the activity is between onStart and onStop, as in
     * ActivitySettings.
     */
    private static WeakReference<ActivityMain> instance = null;

    private TabLayout tabs;

    public static ActivityMain getInstance() {
        return instance != null ? instance.get() : null;
    }

    /**
     * Refreshes the pages of the visible main screen, if any, on its UI thread.
     */
    public static void refreshActiveInstance() {
        ActivityMain activity = getInstance();
        if (activity != null) {
            activity.runOnUiThread(activity::refreshPages);
        }
    }

    /**
     * Posts a refresh of the profiles page (list and quick start button).
     */
    public void scheduleProfileRefresh() {
        runOnUiThread(this::refreshPages);
    }

    /**
     * Mobile data per profile is a premium option, locked in this free build.
     */
    public boolean isPremiumUnlocked() {
        return !AppUtils.isFreeVersion(this);
    }

    public void postProfileUpdate(ProfileEvent profile, String label) {
        ProfileListFragment page = getProfilesPage();
        if (page != null) {
            page.applyLabel(profile, label);
        }
    }

    public void postProfileSmsText(ProfileEvent profile, String smsText) {
        ProfileListFragment page = getProfilesPage();
        if (page != null) {
            page.applySmsText(profile, smsText);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!AppPreferences.isPrivacyAccepted(this)) {
            startActivity(new Intent(this, ActivityPrivacy.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_main);

        FragmentManager fm = getSupportFragmentManager();
        if (savedInstanceState == null) {
            fm.beginTransaction()
                    .add(R.id.actMain_container, new ProfileListFragment(), PAGE_TAGS[0])
                    .add(R.id.actMain_container, new CalendarFragment(), PAGE_TAGS[1])
                    .add(R.id.actMain_container, new FragmWhiteListProf(), PAGE_TAGS[2])
                    .commitNow();
        }

        tabs = findViewById(R.id.actMain_tabs);
        tabs.addTab(tabs.newTab().setText(R.string.actMain_tab_profiles));
        tabs.addTab(tabs.newTab().setText(R.string.actMain_tab_calendar));
        tabs.addTab(tabs.newTab().setText(R.string.actMain_tab_whitelist));
        int selected = savedInstanceState != null ? savedInstanceState.getInt("selected_page", 0) : 0;
        tabs.selectTab(tabs.getTabAt(selected));
        showPage(selected);
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showPage(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        handleIntent(getIntent());

        new LicenseGate(this).startLicenseCheck();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The profiles page reads "garvidex.scroll.to.profilo" from the activity's intent.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * ServiceLocationHandler opens this screen with "connectionResult" when the location
     * settings must be turned on: the user is shown the settings resolution.
     */
    private void handleIntent(Intent intent) {
        if (intent != null && "connectionResult".equals(intent.getAction())
                && ServiceLocationHandler.pendingResolution != null) {
            try {
                ServiceLocationHandler.pendingResolution.startResolutionForResult(this, REQUEST_LOCATION_SETTINGS);
            } catch (IntentSender.SendIntentException e) {
                AppLogger.logError(this, "ActivityMain", "connectionResult", e, true);
            }
        }
    }

    private void showPage(int position) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        for (int i = 0; i < PAGE_TAGS.length; i++) {
            Fragment page = fm.findFragmentByTag(PAGE_TAGS[i]);
            if (page != null) {
                if (i == position) {
                    transaction.show(page);
                } else {
                    transaction.hide(page);
                }
            }
        }
        transaction.commitNow();
    }

    /**
     * Rebuilds the pages' views from the stored state, so a switch that asked for a refused
     * permission shows off again.
     */
    private void reloadPages() {
        FragmentManager fm = getSupportFragmentManager();
        for (String tag : PAGE_TAGS) {
            Fragment page = fm.findFragmentByTag(tag);
            if (page != null) {
                // Two transactions: in one, the detach and attach would cancel out
                fm.beginTransaction().detach(page).commitNow();
                fm.beginTransaction().attach(page).commitNow();
            }
        }
    }

    private ProfileListFragment getProfilesPage() {
        return (ProfileListFragment) getSupportFragmentManager().findFragmentByTag(PAGE_TAGS[0]);
    }

    private void refreshPages() {
        ProfileListFragment page = getProfilesPage();
        if (page != null && page.isAdded() && page.getView() != null) {
            page.updateFabState(AppPreferences.isQuickStartRunning(this));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        instance = new WeakReference<>(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (getInstance() == this) {
            instance = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (tabs != null) {
            outState.putInt("selected_page", tabs.getSelectedTabPosition());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_main_settings) {
            startActivity(new Intent(this, ActivitySettings.class));
            return true;
        } else if (id == R.id.menu_main_places) {
            startActivity(new Intent(this, ActivityGestLocation.class));
            return true;
        } else if (id == R.id.menu_main_calendar_whitelist) {
            startActivity(new Intent(this, ActivityWhiteListCalendario.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Finishes what a page started before asking for a permission: the switch that asked is
     * turned on again once the permission is granted, and a profile waiting for call blocking
     * (request 1950) gets it. A refusal shows the permission snackbar.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (!granted) {
            PermissionUtils.showPermissionSnackbar(this);
            if (requestCode == 1950) {
                AppPreferences.savePendingProfileId(-1, this);
            }
            reloadPages();
            return;
        }
        switch (requestCode) {
            case 1946:
                CalendarFragment calendarPage = (CalendarFragment) getSupportFragmentManager().findFragmentByTag(PAGE_TAGS[1]);
                View calendarSwitch = findViewById(R.id.switch_abilita_calendario);
                if (calendarPage != null && calendarSwitch != null) {
                    calendarPage.calendarToggleListener.onCheckedChanged(
                            (android.widget.CompoundButton) calendarSwitch, true);
                }
                break;
            case 1949:
                checkSwitch(R.id.lyt_abilita_blocco_chiamate);
                break;
            case 1954:
                checkSwitch(R.id.lyt_Abilita_invio_Sms);
                break;
            case 1991:
                checkSwitch(R.id.lyt_Abilita_location);
                break;
            case 1950:
                ProfileEvent profile = ProfileEvent.findById(getContentResolver(), AppPreferences.getPendingProfileId(this));
                if (profile != null) {
                    profile.setCallBlocking(true);
                    ProfileEvent.getNextRunTime(this, profile);
                }
                AppPreferences.savePendingProfileId(-1, this);
                break;
            default:
                // 1944 (contacts) and 1955 (storage): the page's next action finds the permission.
                break;
        }
        refreshPages();
    }

    private void checkSwitch(int id) {
        CustomSwitchButton button = findViewById(id);
        if (button != null) {
            button.setChecked(true);
        }
    }
}
