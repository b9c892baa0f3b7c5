package com.garvidex.garvidex.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.garvidex.garvidex.fragment.EligibleEventsFragment;
import com.garvidex.garvidex.free.R;
import com.garvidex.garvidex.utility.AppUtils;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

/**
 * Shows EligibleEventsFragment: the calendar events that silence the phone, with their rules in
 * a sliding panel. Back first collapses the panel when it is expanded.
 */
public class ActivityElegibleEvents extends AppCompatActivity {

    private EligibleEventsFragment eligibleEventsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_elegible_events);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setElevation(0);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(AppUtils.getActionBarTitle(this, R.string.lbl_eligible_events));
            Drawable backButton = AppUtils.getDrawable(R.drawable.ic_back, this);
            getSupportActionBar().setHomeAsUpIndicator(backButton);
        }

        // After recreation the FragmentManager already holds the fragment under TAG.
        FragmentManager fragmentManager = getSupportFragmentManager();
        eligibleEventsFragment = (EligibleEventsFragment) fragmentManager.findFragmentByTag(EligibleEventsFragment.TAG);
        if (eligibleEventsFragment == null) {
            eligibleEventsFragment = EligibleEventsFragment.newInstance();
            fragmentManager.beginTransaction()
                    .replace(R.id.elegible_events_content, eligibleEventsFragment, EligibleEventsFragment.TAG)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The panel is there once the fragment's view is created.
     */
    @Override
    public void onBackPressed() {
        SlidingUpPanelLayout slidingPanel = eligibleEventsFragment.slidingPanel;
        if (slidingPanel != null && slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            super.onBackPressed();
        }
    }
}
