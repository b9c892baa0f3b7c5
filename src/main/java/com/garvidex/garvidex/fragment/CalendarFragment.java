/*
 * Builds and runs a settings screen for calendar-driven behaviour. onCreateView inflates the
 * layout, loads each control from AppPreferences and wires listeners that write user changes back.
 * onResume sets the master switch from preferences before attaching its listener, and onStop
 * detaches it, so restoring state never runs the toggle logic. Most changes that affect scheduling
 * end in refreshCalendarEvents, which clears stored CalendarEvent2 rows and their schedule, then
 * enqueues a ServiceCalendarEventsHandler sync to rebuild alarms. The rootView field is set in
 * onCreateView and read by the later lifecycle and listener methods, so they rely on the view
 * having been created.
 */
package com.garvidex.garvidex.fragment;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.transition.AutoTransition;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.garvidex.garvidex.activity.ActivityElegibleEvents;
import com.garvidex.garvidex.activity.ActivityBase;
import com.garvidex.garvidex.graph.AuthManager;
import com.garvidex.garvidex.broadCast.BroadcastProviderChanged;
import com.garvidex.garvidex.customView.CustomSwitchButton;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.free.R;
import com.garvidex.garvidex.calendar.CalendarEvent2;
import com.garvidex.garvidex.service.ServiceCalendarEventsHandler;
import com.garvidex.garvidex.utility.AppUtils;
import com.garvidex.garvidex.utility.StringUtils;
import com.garvidex.garvidex.utility.AppLogger;
import com.garvidex.garvidex.utility.NotificationHelper;
import com.garvidex.garvidex.utility.PermissionUtils;

import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("deprecation")
public class CalendarFragment extends Fragment {


    /**
     * Radius options from resources, indexed by spinner position. The spinner listener turns a
     * selected position into a stored radius, so the array order must match the spinner's entries.
     */
    private static int[] radiusValues;

    /**
     * The last info dialog shown by onCalendarToggled, kept so a second toggle does not stack
     * another dialog while one is still showing.
     */
    private Dialog dialog;
    /**
     * Inflated layout root, assigned in onCreateView and used by onResume, onStop and the
     * listeners to look up views by id.
     */
    private View rootView;
    /**
     * Row around the master switch. Clicking it flips the switch, and it is disabled together with
     * the switch during the two-second lock after enabling.
     */
    private LinearLayout enableLayout;


    /**
     * The layout is inflated without attaching it, and the returned root is handed back to the
     * framework.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // The Office 365 sign-in is loaded before any view is inflated or any preference is read.
        AuthManager.getInstance(getContext());
        // The superclass result is ignored because this method inflates and returns its own view.
        super.onCreateView(inflater, container, savedInstanceState);

        // View root
        rootView = inflater.inflate(R.layout.fragment_calendario,
                container, false);
        // Loaded here so SpinnerTouchListener can map a position to a radius. The stored radius is
        // then turned into its label so the spinner opens on the saved choice.
        radiusValues = getResources().getIntArray(R.array.array_radius_value);
        Spinner spinner = (Spinner) rootView.findViewById(R.id.spinner_luogo);
        // The adapter is the one the layout set on the spinner. Its getPosition finds the entry
        // whose label equals the saved radius's label.
        ArrayAdapter adp = (ArrayAdapter) spinner.getAdapter();
        int spinnerPosition = adp.getPosition(AppUtils.radiusToLabel(AppPreferences.getRadius(getActivity())));
        spinner.setSelection(spinnerPosition);

        // The spinner only reacts to selections made by the user
        SpinnerTouchListener spinnerTouchListener = new SpinnerTouchListener();
        // One object serves as both listeners: the touch callback raises a flag that the selection
        // callback requires, so selections not caused by a touch are ignored.
        spinner.setOnItemSelectedListener(spinnerTouchListener);
        spinner.setOnTouchListener(spinnerTouchListener);

        // Add new calendar event
        CustomSwitchButton add = (CustomSwitchButton) rootView.findViewById(R.id.lyt_Calendario_Add);
        // Tapping the row opens the system calendar's event editor through openCalendarEvents.
        add.setOnCustomMainLayoutClickListener(this::openCalendarEvents);

        // Hide sms functions
        rootView.findViewById(R.id.lyt_Abilita_invio_Sms).setVisibility(View.GONE);
        // These rows are hidden, and the exceptions label below is re-anchored so the layout has
        // no gap where they were.
        rootView.findViewById(R.id.lyt_calend_inserisci_testo_sms_layout).setVisibility(View.GONE);
        rootView.findViewById(R.id.lyt_calenda_label_opz_sms).setVisibility(View.GONE);
        TextView tv = (TextView) rootView.findViewById(R.id.lbl_Opzioni_Eccezioni_Calendario);
        RelativeLayout.LayoutParams labelParams = (RelativeLayout.LayoutParams) tv.getLayoutParams();
        // Anchoring the label under the radius section replaces its placement relative to the
        // hidden rows.
        labelParams.addRule(RelativeLayout.BELOW, R.id.lyt_sel_raggio_location);
        tv.setLayoutParams(labelParams);

        // Defines switch button
        CustomSwitchButton abilita_inizio_fine_evento_antic_post = (CustomSwitchButton) rootView.findViewById(R.id.lyt_abilita_inizio_fine_evento_antic_post);
        // The summary is filled with the stored minutes-before and minutes-after values.
        // saveEventOffsets rewrites it after the dialog is confirmed.
        abilita_inizio_fine_evento_antic_post.setSummary(String.format(getString(R.string.string_abilita_inizio_fine_evento_antic_post_summary), AppPreferences.getMinutesBefore(getActivity()), AppPreferences.getMinutesAfter(getActivity())));
        CustomSwitchButton abilita_blocco_chiamate = (CustomSwitchButton) rootView.findViewById(R.id.lyt_abilita_blocco_chiamate);
        CustomSwitchButton abilita_location = (CustomSwitchButton) rootView.findViewById(R.id.lyt_Abilita_location);
        // Locked features are switched off
        if (AppUtils.isFreeVersion(getContext()))
        {
            // In the free version the three switches are forced off. The matching preferences are
            // also written false, so any state stored earlier is overwritten each time the view is
            // created.
            abilita_inizio_fine_evento_antic_post.setChecked(false);
            abilita_blocco_chiamate.setChecked(false);
            abilita_location.setChecked(false);
            AppPreferences.setEventOffsetEnabled(false, getContext());
            AppPreferences.setCallBlockingEnabled(false, getContext());
            AppPreferences.setLocationEnabled(false, getContext());
        }
        else
        {
            // Otherwise each switch reflects its stored preference. This happens before the
            // listeners are attached below, so setting the state does not fire onSwitchChanged.
            abilita_inizio_fine_evento_antic_post.setChecked(AppPreferences.isEventOffsetEnabled(getContext()));
            abilita_blocco_chiamate.setChecked(AppPreferences.isCallBlockingEnabled(getContext()));
            abilita_location.setChecked(AppPreferences.isLocationEnabled(getContext()));
        }



        // Visualizza eventi idonei
        CustomSwitchButton visualize_eligible_events = (CustomSwitchButton) rootView.findViewById(R.id.lyt_cal_visualize_eligible_events);
        // Opens ActivityElegibleEvents.
        visualize_eligible_events.setOnCustomMainLayoutClickListener(this::openEligibleEvents);

        // Listeners
        abilita_inizio_fine_evento_antic_post.setOnCustomCheckedChangeListener(switchListener);
        abilita_blocco_chiamate.setOnCustomCheckedChangeListener(switchListener);
        abilita_location.setOnCustomCheckedChangeListener(switchListener);
        // Tapping the offset row's main area opens the minutes picker dialog instead of toggling
        // the switch.
        abilita_inizio_fine_evento_antic_post.setOnCustomMainLayoutClickListener(this::showEventOffsetDialog);
        CustomSwitchButton apri_calendario = (CustomSwitchButton) rootView.findViewById(R.id.lyt_Apri_Calendario);
        apri_calendario.setOnCustomMainLayoutClickListener(this::openCalendarTime);

        //onClick layout abilita calendario -> toggle switch
        enableLayout = (LinearLayout) rootView.findViewById(R.id.layout_abilita_calendario);
        // Clicking anywhere on the row inverts the master switch. Once onResume has attached
        // calendarToggleListener, this runs onCalendarToggled just as a direct tap would.
        enableLayout.setOnClickListener(view -> toggleCalendarSwitch(view));

        //OnCLick listener for checkbox
        rootView.findViewById(R.id.calend_vibrate_onoff).setOnClickListener(clickListener);
        rootView.findViewById(R.id.calend_data_onoff).setOnClickListener(clickListener);
        rootView.findViewById(R.id.calend_wireless_onoff).setOnClickListener(clickListener);
        rootView.findViewById(R.id.calend_bluetooth_onoff).setOnClickListener(clickListener);
        ((CheckBox) rootView.findViewById(R.id.calend_vibrate_onoff)).setChecked(AppPreferences.isCalendarVibrate(getContext()));
        ((CheckBox) rootView.findViewById(R.id.calend_data_onoff)).setChecked(AppPreferences.isCalendarDataOff(getContext()));
        ((CheckBox) rootView.findViewById(R.id.calend_wireless_onoff)).setChecked(AppPreferences.isCalendarWifiOff(getContext()));
        ((CheckBox) rootView.findViewById(R.id.calend_bluetooth_onoff)).setChecked(AppPreferences.isCalendarBluetoothOff(getContext()));

        //hide wi-fi option where it is not supported
        if (AppUtils.isWifiToggleUnsupported())
            rootView.findViewById(R.id.calend_wireless_onoff).setVisibility(View.GONE);


        //Help
        rootView.findViewById(R.id.calend_help).setOnClickListener(view -> showCalendarHelp(view));

        // The same root is stored in rootView for onResume, onStop and the listeners.
        return rootView;
    }


    // On Fragment resume
    // ////////////////////////////////////////////////////////////////////////
    @Override
    public void onResume() {
        // Runs each time the fragment becomes visible, so the master switch is refreshed from
        // preferences even when they were changed elsewhere.
        super.onResume();

        // Switch enable/disable fragment calendar
        SwitchCompat abilita_calendario = (SwitchCompat) rootView
                .findViewById(R.id.switch_abilita_calendario);
        // The state is set while no checked-change listener is attached (onStop removes it), so
        // this does not rerun the enable or disable logic.
        abilita_calendario.setChecked(AppPreferences.isCalendarEnabled(getContext()));
        setCalendarVisibility(AppPreferences.isCalendarEnabled(getContext()));
        abilita_calendario.setOnCheckedChangeListener(calendarToggleListener);
        // Notifies BroadcastProviderChanged so other components pick up the current state when the
        // screen returns.
        BroadcastProviderChanged.notifyStateChanged(getContext());
        BroadcastProviderChanged.updateListeners(getContext());
        // Click listeners run for direct taps on the switch, separately from its checked-change
        // listener. This one only logs an analytics event.
        abilita_calendario.setOnClickListener(view -> showEnableHelp(view));

    }


    // User events
    // ////////////////////////////////////////////////////////////////////////

    // Show dialog with calendar options
    private void showEventOffsetDialog(CustomSwitchButton item) {
        // The offset dialog is not offered in the free version.
        if (AppUtils.isFreeVersion(getActivity()))
            return;
        // The dialog layout is inflated with no parent because AlertDialog adds it as the dialog's
        // content view.
        View numberPickerView;
        LayoutInflater factory = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        numberPickerView = factory.inflate(
                R.layout.opzioni_calendario_inizio_fine, null, false);
        NumberPicker pMinutsBefore = (NumberPicker) numberPickerView
                .findViewById(R.id.pik_minuts_before);
        NumberPicker pMinutsAfter = (NumberPicker) numberPickerView
                .findViewById(R.id.pik_minuts_after);
        pMinutsBefore.setMinValue(0);
        pMinutsBefore.setMaxValue(5);
        // Both pickers hold indices 0..5 that display as minutes. For example, index 4 shows "30",
        // and preferences store the index, not the minutes.
        pMinutsBefore.setDisplayedValues(new String[]{"5", "10", "15", "20",
                "30", "60"});
        pMinutsAfter.setMinValue(0);
        pMinutsAfter.setMaxValue(5);
        pMinutsAfter.setDisplayedValues(new String[]{"5", "10", "15", "20",
                "30", "60"});
        // Stored indices preselect the pickers, so they must stay within 0..5.
        pMinutsBefore.setValue(AppPreferences.getMinutesBeforeIndex(getContext()));
        pMinutsAfter.setValue(AppPreferences.getMinutesAfterIndex(getContext()));

        // Show dialog
        // ////////////////////////////////////////////////////////////////////////
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                R.style.AlertDialog);
        TextView lBefore = (TextView) numberPickerView.findViewById(R.id.lbl_before);
        lBefore.setTextColor(AppUtils.getColor(R.color.bianco, getActivity()));
        TextView lAfter = (TextView) numberPickerView.findViewById(R.id.lbl_after);
        lAfter.setTextColor(AppUtils.getColor(R.color.bianco, getActivity()));
        // The pickers are captured by the Ok lambda and read only when it is pressed. Cancelling
        // leaves preferences untouched.
        builder.setView(numberPickerView)
                .setIcon(R.drawable.ic_chiamate)
                .setTitle(StringUtils.toSpannable(getString(R.string.string_title_dialog_inizio_fine)))
                .setPositiveButton("Ok", (d, id) -> saveEventOffsets(pMinutsBefore, pMinutsAfter, item, d, id))
                .setNegativeButton(
                        getString(R.string.string_bt_Annulla_Scelta_Eventi),
                        (d, id) -> d.cancel()).show();


    }


    /**
     * Opens the system calendar at its time view by appending "time" to the CalendarContract base
     * URI.
     */
    private void openCalendarTime(CustomSwitchButton item) {
        Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
        builder.appendPath("time");
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setData(builder.build());

        // If no installed app handles the intent, the exception is logged and nothing else
        // happens.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppLogger.logInfo(
                    getContext(),
                    "FragmCalendario",
                    e.getMessage());
        }

    }

    /**
     * Inverts the master switch. The resulting checked-change callback does the actual work.
     */
    private void toggleCalendarSwitch(View view) {
        SwitchCompat s = (SwitchCompat) rootView.findViewById(R.id.switch_abilita_calendario);
        s.setChecked(!s.isChecked());
    }

    /**
     * Shows the help text for this screen in the app's help dialog.
     */
    private void showCalendarHelp(View view) {
        CharSequence text = getText(R.string.string_help_Activity_Eccezione_Calendario);
        String title = getString(R.string.string_gest_calendario);
        NotificationHelper.showHelpDialogForMask(getActivity(), text, title);
    }

    private void showEnableHelp(View view) {
        AppUtils.logEvent(getContext(), "Abilitazione Calendario");
    }

    /**
     * Package-level and static so other code can trigger a rebuild with only a Context. Stored
     * events and the scheduled work are cleared first, so the enqueued sync starts from an empty
     * state.
     */
    static void refreshCalendarEvents(Context context) {
        CalendarEvent2.deleteAll(context);
        CalendarEvent2.cancelSchedule(context);
        ServiceCalendarEventsHandler.enqueueSync(context, ServiceCalendarEventsHandler.createRecreateAlarmsIntent(context));
    }

    /**
     * Both branches start a 250 ms AutoTransition on the container before changing visibility, so
     * the framework animates the change. Starting it after the changes would skip the animation.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setCalendarVisibility(Boolean checked) {
        // Enabled: the options scroll view is shown, the "disabled" label is hidden and the switch
        // text uses the normal colour.
        if (checked) {
            ViewGroup transitionsContainer = (ViewGroup) rootView
                    .findViewById(R.id.Act_Eccez_Rel_Lay_1);
            Transition transition = new AutoTransition().setDuration(250);
            TransitionManager.beginDelayedTransition(transitionsContainer,
                    transition);
            TextView tv = (TextView) rootView
                    .findViewById(R.id.switch_abilita_calendario_text);
            tv.setTextColor(AppUtils.getColor(R.color.sfondo, getContext()));
            rootView.findViewById(R.id.calendar_scrollView).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.lbl_calend_disabled).setVisibility(View.INVISIBLE);
        } else {
            ViewGroup transitionsContainer = (ViewGroup) rootView.findViewById(R.id.Act_Eccez_Rel_Lay_1);
            Transition transition = new AutoTransition().setDuration(250);
            TransitionManager.beginDelayedTransition(transitionsContainer,
                    transition);
            TextView tv = (TextView) rootView.findViewById(R.id.switch_abilita_calendario_text);
            tv.setTextColor(AppUtils.getColor(R.color.bianco_trasparente, getContext()));
            // INVISIBLE rather than GONE keeps the scroll view's space, so the disabled label
            // appears without reflowing the layout.
            rootView.findViewById(R.id.calendar_scrollView).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.lbl_calend_disabled).setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onStop() {
        // Detaching the listener here pairs with onResume, which sets the switch state before
        // reattaching it.
        super.onStop();
        SwitchCompat abilita_calendario = (SwitchCompat) rootView.findViewById(R.id.switch_abilita_calendario);
        abilita_calendario.setOnCheckedChangeListener(null);
    }

    // ClickListener
    // ////////////////////////////////////////////////////////////////////////
    private final View.OnClickListener clickListener = this::onOptionClicked;

    // Switch ClickListener
    // ////////////////////////////////////////////////////////////////////////
    private final CustomSwitchButton.CheckedChangeListener switchListener = this::onSwitchChanged;


    /**
     * Handles a switch change, stores the resulting state in AppPreferences and, for the location
     * and offset switches, rebuilds scheduled events.
     */
    private void onSwitchChanged(CustomSwitchButton item, boolean isChecked) {
        FragmentActivity act = getActivity();
        switch (item.getId()) {
            case R.id.lyt_Abilita_location:
                // On Marshmallow and later, turning location on needs the permission granted when
                // requested. Otherwise the switch and preference are forced off and nothing is
                // rebuilt.
                if (AppUtils.isMarshmallowOrLater()) {
                    boolean abort = false;
                    // Senza il permesso la funzione resta disattivata
                    if (isChecked && !PermissionUtils.requestLocationPermission(act, 1991)) {
                        abort = true;
                    }
                    if (abort) {
                        item.setChecked(false);
                        AppPreferences.setLocationEnabled(false, getContext());
                        return;
                    }
                }
                // Avviso se la localizzazione è disattivata
                if (!AppUtils.isLocationEnabled(act))
                    NotificationHelper.showAlertDialog(act, getString(R.string.string_importante),
                            getString(R.string.string_msg_alert_local_disabled));
                refreshCalendarEvents(act);
                // item.isChecked() is stored rather than isChecked, so any state reset on the item
                // above is what gets saved.
                AppPreferences.setLocationEnabled(item.isChecked(), getContext());
                break;
            case R.id.lyt_abilita_blocco_chiamate:
                if (isChecked) {
                    boolean continua = false;
                    // Testiamo la capability di bloccare e rifiutare
                    // le telefonate
                    if (AppUtils.isDialerApiAvailable() && !ActivityBase.ensureDefaultDialer(act)) {
                        item.setChecked(false);
                        continua = true;
                    }
                    // Verifichiamo che il permesso necessario sia autorizzato
                    if (AppUtils.isMarshmallowOrLater() && !continua && !PermissionUtils.requestCallBlockingPermission(act, 1949)) {
                        item.setChecked(false);
                    }
                }
                // Saves the switch's final state, so a failed dialer or permission check stores
                // false.
                AppPreferences.setCallBlockingEnabled(item.isChecked(), getContext());
                break;
            case R.id.lyt_Abilita_invio_Sms:
                if (AppUtils.isMarshmallowOrLater() && (isChecked && !PermissionUtils.requestSmsPermission((ActivityBase) act,
                        1954))) {
                    item.setChecked(false);
                    AppPreferences.setSmsEnabled(false, getContext());
                }
                AppPreferences.setSmsEnabled(item.isChecked(), getContext());
                break;

            // Saves the offset flag before refreshing, so rebuilt events use the new setting.
            case R.id.lyt_abilita_inizio_fine_evento_antic_post:
                AppPreferences.setEventOffsetEnabled(item.isChecked(), getContext());
                refreshCalendarEvents(act);
                break;
            default:
                break;
        }
    }

    /**
     * Listener for the main calendar switch
     */
    public final CompoundButton.OnCheckedChangeListener calendarToggleListener = (compoundButton, isChecked) -> onCalendarToggled(compoundButton, isChecked);

    /**
     * Handles the master switch. Enabling asks for calendar permission first, then stores the
     * state, updates visibility and schedules a sync. Disabling cancels every stored event and the
     * service schedule.
     */
    private void onCalendarToggled(CompoundButton compoundButton, boolean isChecked) {
        // If calendar permission is not granted when requested, the method returns before anything
        // is stored, so the saved state is left as it was.
        if (isChecked && AppUtils.isMarshmallowOrLater()) {
            if (!PermissionUtils.requestCalendarPermission(getActivity(), 1946)) {
                return;
            }
        }
        AppLogger.logInfo(
                getActivity(),
                "FragmCalendario",
                "On/Off checkbox pressed: => calendar enabled: "
                        + isChecked);
        // Dialog
        if (isChecked && AppPreferences.isCalendarInfoDialogEnabled(getContext())) {
            // Get the layout inflater
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.inflate_alertdialog_con_checkbox, null, false);
            DialogInterface.OnClickListener confirmListener = (dialog, id) -> onReminderDialogConfirm(view, dialog, id);
            // Show dialog
            if (dialog == null || !dialog.isShowing()) {
                dialog = NotificationHelper.showMessageDialog(getContext(), view, confirmListener,
                        getString(R.string.string_msg_alert_info_attiv_calend));
            }
        }
        AppPreferences.setCalendarEnabled(isChecked, getContext());
        setCalendarVisibility(isChecked);
        AppLogger.logInfo(
                getActivity(),
                "FragmCalendario",
                "On/Off checkbox pressed: => calendar enabled: "
                        + compoundButton.isChecked());
        // While enabled, the switch and its row are disabled for 2000 ms. The TimerTask runs on
        // the Timer's own thread, so re-enabling is posted to the UI thread.
        if (isChecked) {
            // Block the switch for two seconds
            compoundButton.setEnabled(false);
            enableLayout.setEnabled(false);
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    // If the fragment has been detached, getActivity() is null. The resulting
                    // exception is caught, so the timer is still cancelled.
                    try {
                        getActivity().runOnUiThread(() -> {
                            compoundButton.setEnabled(true);
                            enableLayout.setEnabled(true);
                        });
                    } catch (Exception e) {
                    }
                    // Cancelling after the single run ends the Timer's background thread.
                    timer.cancel();
                }
            }, 2000);

            // Schedula il prossimo aggiornamento calendario
            ServiceCalendarEventsHandler.addListener(context -> {
                if (context != null) {
                    BroadcastProviderChanged.notifyStateChanged(context);
                    BroadcastProviderChanged.updateListeners(context);
                }
            });
            // Asks the service to recreate alarms from the calendar now that the feature is on.
            ServiceCalendarEventsHandler.enqueueSync(getContext(), ServiceCalendarEventsHandler.createRecreateAlarmsIntent(getContext()));
        } else {
            // Cancella tutti gli eventi programmati
            for (CalendarEvent2 ev : CalendarEvent2
                    .query(getContext()
                            .getContentResolver(), null, null)) {
                ev.cancel(getContext());
            }
            // Annulla anche lo schedule del servizio
            CalendarEvent2.cancelSchedule(getContext());
            BroadcastProviderChanged.notifyStateChanged(getContext());
            BroadcastProviderChanged.updateListeners(getContext());
        }
    }

    /**
     * Saves the clicked checkbox's state and shows a toast only when an option is turned on.
     */
    private void onOptionClicked(View view) {
        // Save the checkbox's checked state
        switch (view.getId()) {
            case R.id.calend_vibrate_onoff:
                CheckBox vibrate_onoff = (CheckBox) view;
                AppPreferences.setCalendarVibrate(vibrate_onoff.isChecked(), getContext());
                if (vibrate_onoff.isChecked())
                    Toast.makeText(getContext(), getString(R.string.string_vibrazione_on),
                            Toast.LENGTH_LONG).show();
                break;
            case R.id.calend_wireless_onoff:
                CheckBox wireless_onoff = (CheckBox) view;
                AppPreferences.setCalendarWifiOff(wireless_onoff.isChecked(), getContext());
                if (wireless_onoff.isChecked())
                    Toast.makeText(getContext(), getString(R.string.string_wifi_off),
                            Toast.LENGTH_LONG).show();
                break;
            case R.id.calend_data_onoff:
                CheckBox data_onoff = (CheckBox) view;
                AppPreferences.setCalendarDataOff(data_onoff.isChecked(), getContext());
                if (data_onoff.isChecked())
                    Toast.makeText(getContext(), getString(R.string.string_data_off),
                            Toast.LENGTH_LONG).show();
                break;
            case R.id.calend_bluetooth_onoff:
                CheckBox bluetooth_onoff = (CheckBox) view;
                AppPreferences.setCalendarBluetoothOff(bluetooth_onoff.isChecked(), getContext());
                if (bluetooth_onoff.isChecked())
                    Toast.makeText(getContext(), getString(R.string.string_bluetooth_off),
                            Toast.LENGTH_LONG).show();
                break;

            default:
                break;
        }
        // Aggiorna l'evento attivo se presente
        if (CalendarEvent2.hasRunning(getContext().getContentResolver())) {
            CalendarEvent2 active = CalendarEvent2.getActiveEvent(getContext()
                    .getContentResolver());
            if (active != null) {
                active.apply(getContext(), false);
                ServiceCalendarEventsHandler.enqueueSync(getContext(), ServiceCalendarEventsHandler.createRecreateAlarmsIntent(getContext()));
            }
        }
    }


    /**
     * Handles Ok on the info dialog. A ticked checkbox turns the dialog off for later enables, and
     * the dialog is closed either way.
     */
    private void onReminderDialogConfirm(View view, DialogInterface dialog, int id) {
        CheckBox doNotShowAgain = (CheckBox) view
                .findViewById(R.id.dialog_checkBox);
        if (doNotShowAgain.isChecked()) {
            AppPreferences.setCalendarInfoDialogEnabled(getContext(), false);
        }
        dialog.cancel();
    }

    /**
     * Stores the picker indices, rebuilds events and updates the row summary. The summary converts
     * each index back to minutes through the displayed values, so index 2 gives
     * Integer.valueOf("15") = 15.
     */
    private void saveEventOffsets(NumberPicker pMinutsBefore, NumberPicker pMinutsAfter, CustomSwitchButton item, DialogInterface dialog, int id) {
        AppPreferences.setMinutesBeforeIndex(
                pMinutsBefore.getValue(), getContext());
        AppPreferences.setMinutesAfterIndex(
                pMinutsAfter.getValue(), getContext());
        refreshCalendarEvents(getActivity());
        if (item != null) {
            item.setSummary(String.format(getString(R.string.string_abilita_inizio_fine_evento_antic_post_summary),
                    Integer.valueOf(pMinutsBefore.getDisplayedValues()[pMinutsBefore.getValue()]),
                    Integer.valueOf(pMinutsAfter.getDisplayedValues()[pMinutsAfter.getValue()])));
        }
    }


    /**
     * Opens the system calendar's event editor through ACTION_EDIT on the events URI. A missing
     * handler is only logged.
     */
    private void openCalendarEvents(CustomSwitchButton item) {
        Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
        builder.appendPath("events");
        Intent intent = new Intent(Intent.ACTION_EDIT)
                .setData(builder.build());

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppLogger.logInfo(getContext(),
                    "FragmCalendario",
                    e.getMessage());
        }
    }

    /**
     * Opens ActivityElegibleEvents.
     */
    private void openEligibleEvents(CustomSwitchButton item) {
        startActivity(new Intent(getActivity(), ActivityElegibleEvents.class));
    }

    // Spinner listener
    class SpinnerTouchListener implements AdapterView.OnItemSelectedListener, View.OnTouchListener {
        /**
         * Set by any touch and cleared after a handled selection. Selections from setSelection or
         * layout leave it false and are ignored.
         */
        private boolean userTouched = false;

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            // Maps the position to a radius through radiusValues. Events are rebuilt only when
            // location is enabled, since the radius has no effect otherwise.
            if (userTouched) {
                AppPreferences.setRadius(radiusValues[i], getActivity());
                if (AppPreferences.isLocationEnabled(getActivity()))
                    refreshCalendarEvents(getContext());
                userTouched = false;
            }
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Returning true consumes the touch, so the spinner's own handling does not run.
            // Calling performClick on ACTION_UP is what still opens the dropdown.
            if (event.getAction() == MotionEvent.ACTION_UP)
                view.performClick();
            userTouched = true;
            return true;
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    }


}
