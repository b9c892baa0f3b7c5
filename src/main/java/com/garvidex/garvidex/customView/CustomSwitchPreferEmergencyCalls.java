/*
 * Switch preference for emergency calls whose settings come from AppPreferences rather than the
 * preference's own persisted value. onBindViewHolder fills the summary with the stored call count
 * and minute window and sets the switch from preferences, forcing it off and formatting the title
 * as locked in the free version. A row click opens a dialog with two number pickers whose Ok
 * button saves both values and refreshes the summary. A switch click syncs the checked state and,
 * when turned on under Marshmallow or later, checks the storage permission through the fragment
 * given by setFragment, which must be set before such a click.
 */
package com.garvidex.garvidex.customView;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.preference.PreferenceViewHolder;
import androidx.preference.SwitchPreferenceCompat;

import com.garvidex.garvidex.activity.ActivityBase;
import com.garvidex.garvidex.free.R;
import com.garvidex.garvidex.fragment.SettingsFragment;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.utility.AppUtils;
import com.garvidex.garvidex.utility.NotificationHelper;
import com.garvidex.garvidex.utility.PermissionUtils;
import com.garvidex.garvidex.utility.StringUtils;

public class CustomSwitchPreferEmergencyCalls extends SwitchPreferenceCompat {

    private final Context context;
    private SwitchCompat  switchView;
    private SettingsFragment fragment;
    private TextView summaryView;

    public CustomSwitchPreferEmergencyCalls(final Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Runs on each bind, so the summary and switch are re-read from AppPreferences every time the
     * row is shown.
     */
    @Override
    @SuppressLint("DefaultLocale")
    public void onBindViewHolder(final PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        TextView tv = (TextView) holder.findViewById(R.id.custom_switch_preference_title);
        summaryView = (TextView) holder.findViewById(R.id.custom_switch_preference_summary);
        switchView = (SwitchCompat) holder.findViewById(R.id.custom_switch_preference_switch);

        // Click handling is attached to the inner switch, so switch taps go to switchClickListener
        // while row taps go to onClick.
        switchView.setOnClickListener(switchClickListener);

        if (summaryView != null)
            summaryView.setText(String.format(context.getString(R.string.string_custom_check_box),
                    AppPreferences.getEmergencyCallsNumber(getContext()), AppPreferences.getEmergencyCallsMinutes(getContext())));

        // In the free version the switch always shows off, whatever AppPreferences stores.
        if (AppUtils.isFreeVersion(context)) {
            switchView.setChecked(false);

            if (tv != null)
                tv.setText(AppUtils.formatLockedTitle(context, context.getString(R.string.string_lbl_Chiamate_Emergenza)));

        } else {
            switchView.setChecked(AppPreferences.isEmergencyCallsEnabled(getContext()));

            if (tv != null) tv.setText(context.getString(R.string.string_lbl_Chiamate_Emergenza));
        }
    }

    /**
     * Because nothing is loaded here, the checked state shown comes from the bind step, not from a
     * persisted preference value.
     */
    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // Leave blank
    }

    @Override
    protected void onClick() {
        // The options dialog never opens in the free version.
        if (AppUtils.isFreeVersion(context)) {
            return;
        }

        LayoutInflater inf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        @SuppressLint("InflateParams") View root = inf.inflate(R.layout.opzioni_chiamate_emergenza, null, false);

        final NumberPicker npChiamate = root.findViewById(R.id.pik_Numero_Chiamate);
        final NumberPicker npTime = root.findViewById(R.id.pik_Range_Minuti);

        // Call count is picked directly from 2 to 5; the minute picker holds indices 0 to 6 and
        // shows rangeValue entries in their place.
        npChiamate.setMinValue(2);
        npChiamate.setMaxValue(5);
        npTime.setMinValue(0);
        npTime.setMaxValue(6);

        final String[] rangeValue = {"2", "3", "5", "10", "15", "20", "30"};

        npTime.setDisplayedValues(rangeValue);

        npChiamate.setValue(AppPreferences.getEmergencyCallsNumber(getContext()));
        // The stored index, not the minute value, positions the picker, so it must stay within 0
        // to 6.
        npTime.setValue(AppPreferences.getEmergencyCallsMinutesIndex(getContext()));

        AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.AlertDialog);
        TextView lblChiamate = root.findViewById(R.id.lbl_Chiamate);
        TextView lblMiniuti = root.findViewById(R.id.lbl_Miniûti);

        lblChiamate.setTextColor(AppUtils.getColor(R.color.bianco, context));
        lblMiniuti.setTextColor(AppUtils.getColor(R.color.bianco, context));


        dialog.setView(root)
                .setIcon(R.drawable.ic_chiamate)
                .setTitle(StringUtils.toSpannable(context.getString(R.string.string_lbl_Chiamate_Emergenza)))
                .setPositiveButton("Ok", (d, which) -> saveEmergencyCallSettings(npChiamate, npTime, d, which))
                .setNegativeButton(context.getString(R.string.string_bt_Annulla_Scelta_Eventi), (d, which) -> d.cancel())
                .show();
    }

    /**
     * Minutes are parsed from the displayed entry at the picked index: index 4 shows "15", so 15
     * is saved as minutes and 4 as the index. Both are kept so the summary can show minutes and
     * the picker can reopen at the same position.
     */
    private void saveEmergencyCallSettings(NumberPicker npChiamate, NumberPicker npTime, DialogInterface dialog, int which) {
        AppPreferences.setEmergencyCallsNumber(npChiamate.getValue(), getContext());
        AppPreferences.setEmergencyCallsMinutes(Integer.parseInt(npTime.getDisplayedValues()[npTime.getValue()]), getContext());
        AppPreferences.setEmergencyCallsMinutesIndex(npTime.getValue(), getContext());
        if (summaryView != null)
            summaryView.setText(String.format(context.getString(R.string.string_custom_check_box),
                    AppPreferences.getEmergencyCallsNumber(getContext()), AppPreferences.getEmergencyCallsMinutes(getContext())));
    }

    private final View.OnClickListener switchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {//  Se la versione è Free, disabilita sempre la check box
            // A free-version switch turned on is forced back off on both the preference and the
            // inner switch before the sync below.
            if (switchView.isChecked())
                if (AppUtils.isFreeVersion(context)) {
                    NotificationHelper.showPremiumInfoDialog(getContext(),
                            getContext().getString(R.string.string_attenzione),
                            getContext().getString(R.string.string_dialog_freeVersion_summary),
                            AppUtils.getDrawable(R.drawable.ic_attenzione,getContext())
                    );
                    CustomSwitchPreferEmergencyCalls.this.setChecked(false);
                    switchView.setChecked(false);
                }

            // The preference state follows the switch after any forced uncheck, so both agree.
            CustomSwitchPreferEmergencyCalls.this.setChecked(switchView.isChecked());

            if (switchView.isChecked() && AppUtils.isMarshmallowOrLater()) {
                // The permission step is abandoned when the fragment has no activity attached.
                if (fragment.getActivity() == null) return;
                // When checkStoragePermission returns false, emergency calls are stored as
                // disabled and the preference is unchecked.
                if (!PermissionUtils.checkStoragePermission((ActivityBase) fragment.getActivity())) {
                    AppPreferences.setEmergencyCallsEnabled(false, fragment.getActivity());
                    CustomSwitchPreferEmergencyCalls.this.setChecked(false);
                } else {
                    // When it returns true, the permission dialog is shown if the stored flag asks
                    // for it or the system reports that a rationale should be shown.
                    if (AppPreferences.shouldShowStoragePermissionDialog(fragment.getActivity()) || ActivityCompat.shouldShowRequestPermissionRationale(fragment.getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        new PermissionDialog(fragment.getActivity(),
                                R.string.string_autorizzazioni_external_data,
                                "DIALOG_EX_STORAGE_PERMISSION",
                                null,
                                () -> openPermissionSettings(),
                                null
                        ).show();
                    }
                }
            }
        }

        // Requests the storage permission with request code 1957, then clears the stored flag so
        // that flag alone no longer brings the dialog back.
        private void openPermissionSettings() {
            PermissionUtils.requestStoragePermission(fragment.getActivity(), 1957);
            AppPreferences.setShowStoragePermissionDialog(fragment.getActivity(), false);
        }
    };

    public void setFragment(SettingsFragment fragment) {
        this.fragment = fragment;
    }
}
