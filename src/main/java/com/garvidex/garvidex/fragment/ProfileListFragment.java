/*
 * Shows the stored profiles as a list of rows that expand to edit one profile, and drives a
 * quick-start button whose small timer buttons fan out above it. A cursor loader feeds the inner
 * ProfileAdapter; a row is first expanded either by a tap or by setting pendingScrollId, which
 * onLoadFinished turns into scrollToProfile and then into an expansion on the next bind. Every
 * edit in an expanded row calls a ProfileEvent setter and then showNextProfileToast, which works
 * out the next run time in the background, calls BroadcastProviderChanged.updateListeners and
 * toasts the result. The quick-start menu state is shared through the AppPreferences flag read and
 * written by quickStartListener and updateFabState. onCreateView must build the adapter before
 * onStart starts the loader and onResume registers the empty-view observer.
 */
package com.garvidex.garvidex.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.transition.AutoTransition;
import android.transition.Fade;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.garvidex.garvidex.activity.ActivityBase;
import com.garvidex.garvidex.activity.ActivityLocation;
import com.garvidex.garvidex.activity.ActivityMain;
import com.garvidex.garvidex.activity.ActivitySystemAppsList;
import com.garvidex.garvidex.broadCast.BroadcastAlarmsHandler;
import com.garvidex.garvidex.broadCast.BroadcastProviderChanged;
import com.garvidex.garvidex.customView.CustomSwitchButton;
import com.garvidex.garvidex.customView.CustomTextTime;
import com.garvidex.garvidex.database.EventsContract;
import com.garvidex.garvidex.free.R;
import com.garvidex.garvidex.calendar.EventTrigger;
import com.garvidex.garvidex.calendar.LocationData;
import com.garvidex.garvidex.calendar.LocationStore;
import com.garvidex.garvidex.calendar.PackageName;
import com.garvidex.garvidex.calendar.ProfileEvent;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.recurrence.RecurrenceDialog;
import com.garvidex.garvidex.service.ServiceEventsHandler;
import com.garvidex.garvidex.service.ServiceLocationHandler;
import com.garvidex.garvidex.ui.AnchorView;
import com.garvidex.garvidex.ui.SnackbarHelper;
import com.garvidex.garvidex.utility.AppLogger;
import com.garvidex.garvidex.utility.AppUtils;
import com.garvidex.garvidex.utility.NotificationHelper;
import com.garvidex.garvidex.utility.PermissionUtils;
import com.garvidex.garvidex.utility.SdkVersion;
import com.garvidex.garvidex.utility.ThreadUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Gets its Cursor through the LoaderCallbacks it implements, and uses the scroll listener only to
 * drop focus when the user starts dragging the list.
 */
public class ProfileListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, AbsListView.OnScrollListener {

    /**
     * Static, so it belongs to the class rather than one fragment; each location search assigns a
     * new ProgressDialog here, replacing any earlier reference.
     */
    public static ProgressDialog progressDialog = null;
    public View rootView;
    /**
     * Id of the profile to scroll to and expand after the next load, or -1 for none.
     * saveProfileAsync, applyTime and onResume set it; onLoadFinished uses it once and resets it
     * to -1.
     */
    private long pendingScrollId = -1;
    /**
     * Null until onStart calls initLoader. onStart, onResume and onActivityResult call forceLoad
     * on it, and a new sort order replaces it with the result of restartLoader.
     */
    private Loader<Cursor> loader = null;
    private ProfileAdapter adapter;
    /**
     * When true, the next expandRow hides the action buttons even if another row is already
     * expanded. onAddClick and onResume set it, and expandRow clears it once the buttons are
     * hidden.
     */
    private boolean animateNextExpand = false;
    /**
     * Built in onCreateView: expansion uses a DecelerateInterpolator with factor 1.0 and collapse
     * one with 0.7, so collapse slows down less sharply at its end.
     */
    private Interpolator expandInterpolator;
    private Interpolator collapseInterpolator;
    /**
     * Run by changeCursor each time the adapter gets a new cursor, so rows that are added, removed
     * or reordered move over 300 ms.
     */
    private Transition listTransition;
    private Transition toggleTransition;
    /**
     * Fades the content out and then back in, one after the other; dataObserver uses it only when
     * the list goes from empty to non-empty or back.
     */
    private Transition emptyTransition;
    /**
     * Profile whose start or end time is being picked; null means applyTime inserts a new profile.
     * It is also saved and restored with the instance state, so a picker still open across
     * recreation has its target.
     */
    private ProfileEvent selectedProfile;
    private ListView listView;
    private FrameLayout mainLayout;

    // Shows the empty view when the profile list becomes empty
    private final DataSetObserver dataObserver = new DataSetObserver() {
        // Starts at -1 so the first callback never counts as a crossing: with lastCount -1 and
        // count 0 the empty view is shown without a transition.
        private int lastCount = -1;

        @Override
        public void onChanged() {
            AppLogger.logInfo(getContext(), "FragmProfili", "DataSetObserver: tabella profili OnChanged");
            int count = adapter.getCount();
            // Animates only when the list crosses between empty and non-empty: 3 to 0 and 0 to 1
            // animate, 2 to 1 does not. The delayed transition must begin before the visibility
            // change so that change is the one animated.
            if (count == 0 && lastCount > 0 || count > 0 && lastCount == 0) {
                TransitionManager.beginDelayedTransition(mainLayout, emptyTransition);
            }
            if (count == 0) {
                rootView.findViewById(R.id.profili_empty_view).setVisibility(View.VISIBLE);
            } else {
                rootView.findViewById(R.id.profili_empty_view).setVisibility(View.GONE);
            }
            lastCount = count;
            super.onChanged();
        }
    };

    /**
     * Handles taps on the main quick-start button in order: refuse while any trigger is running,
     * stop a running quick start, start an untimed one when the menu is already open, or else open
     * the menu of timer buttons.
     */
    private final View.OnClickListener quickStartListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Begins the 300 ms transition before any branch changes visibility, so the backdrop
            // and icon changes made below are animated.
            beginButtonTransition();
            if (EventTrigger.hasAnyRunning(getContext())) {
                Toast.makeText(getContext(), getString(R.string.string_toast_widg_serv_gia_in_esec), Toast.LENGTH_LONG)
                        .show();
                return;
            }
            // Since && binds tighter than ||, this reads as (quick start running and menu open) or
            // service running; cancelQuickStart runs, then updateFabState(false) closes the menu
            // and resets the button.
            if (AppPreferences.isQuickStartRunning(getActivity()) && AppPreferences.isQuickMenuOpen(getActivity())
                    || AppPreferences.isServiceRunning(getActivity())) {
                ServiceEventsHandler.cancelQuickStart(getActivity());
                updateFabState(false);
                return;
            }
            // Shows the transparent backdrop behind the menu; tapping it reaches
            // onBackgroundClick, which closes the menu again.
            rootView.findViewById(R.id.sfondo_trasparente).setVisibility(View.VISIBLE);
            // A second tap on the main button while the menu is open starts a quick start with
            // duration 0, the one choice without a timer button.
            if (AppPreferences.isQuickMenuOpen(getContext())) {
                startQuickTimer(0);
                return;
            }
            // While a quick start runs, the main button turns into a red stop icon; otherwise it
            // shows the ic_infinite drawable for the untimed choice. Lollipop and newer tint the
            // background, older versions set its color.
            if (AppPreferences.isQuickStartRunning(getActivity())) {
                ((FloatingActionButton) view.findViewById(R.id.actMain_button_avvio_rapido))
                        .setImageDrawable(AppUtils.getDrawable(R.drawable.ic_stop, getContext()));
                if (SdkVersion.isLollipopOrNewer()) {
                    view.findViewById(R.id.actMain_button_avvio_rapido)
                            .setBackgroundTintList(ColorStateList.valueOf(AppUtils.getColor(R.color.rosso, getActivity())));
                } else {
                    view.findViewById(R.id.actMain_button_avvio_rapido)
                            .setBackgroundColor(AppUtils.getColor(R.color.rosso, getActivity()));
                }
            } else {
                ((FloatingActionButton) view.findViewById(R.id.actMain_button_avvio_rapido))
                        .setImageDrawable(AppUtils.getDrawable(R.drawable.ic_infinite, getContext()));
            }
            // The third argument grows from the 30 to the 5 button and differs by SDK level;
            // updateFabState passes the same factors to hideMiniFab, so both sets must be changed
            // together.
            if (SdkVersion.isLollipopOrNewer()) {
                AppUtils.showMiniFab((FloatingActionButton) rootView.findViewById(R.id.fab30Minuti), getContext(), 1.7);
                AppUtils.showMiniFab((FloatingActionButton) rootView.findViewById(R.id.fab15Minuti), getContext(), 3.2);
                AppUtils.showMiniFab((FloatingActionButton) rootView.findViewById(R.id.fab5Minuti), getContext(), 4.7);
            } else {
                AppUtils.showMiniFab((FloatingActionButton) rootView.findViewById(R.id.fab30Minuti), getContext(), 1.0);
                AppUtils.showMiniFab((FloatingActionButton) rootView.findViewById(R.id.fab15Minuti), getContext(), 2.0);
                AppUtils.showMiniFab((FloatingActionButton) rootView.findViewById(R.id.fab5Minuti), getContext(), 3.0);
            }
            // Stored in AppPreferences rather than in a field, so this listener, onBackgroundClick
            // and updateFabState all read the same open or closed state.
            AppPreferences.setQuickMenuOpen(Boolean.TRUE, getContext());
        }
    };

    /**
     * One listener serves the three timer buttons; onTimerButtonClick tells them apart by view id.
     */
    private final View.OnClickListener fabClickListener = view -> onTimerButtonClick(view);

    public ProfileListFragment() {
    }

    /**
     * Inserts a profile on a worker thread. The context is read on the calling thread before the
     * task starts, so the background work does not call getContext. pendingScrollId is written
     * from the worker thread and read later in onLoadFinished on the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    private void saveProfileAsync(final ProfileEvent profile) {

        final Context _context = getContext();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (_context != null && profile != null) {
                    ContentResolver resolver = _context.getContentResolver();
                    ProfileEvent.addProfile(resolver, profile);
                    // Remember the id so the new row can be expanded once the list is reloaded
                    pendingScrollId = profile.getId();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void nothing) {
                // Runs on the main thread after the insert, even when the null checks skipped it.
                BroadcastProviderChanged.updateListeners(_context);
                super.onPostExecute(nothing);
            }
        }.execute();
    }

    /**
     * Cancels the profile through profile.cancel, then deletes its row, both off the main thread;
     * returns FALSE without touching anything when the context or profile is null.
     */
    @SuppressLint("StaticFieldLeak")
    private void deleteProfileAsync(final ProfileEvent profile) {
        final Context _context = getContext();
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                if (_context != null && profile != null) {
                    profile.cancel(_context);
                    return ProfileEvent.deleteProfile(_context.getContentResolver(), profile);
                }
                return Boolean.FALSE;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // Only a successful delete notifies listeners, stops location tracking for a
                // profile that ServiceLocationHandler still lists, and shows the short
                // confirmation snackbar.
                if (success) {
                    BroadcastProviderChanged.updateListeners(_context);

                    if (ServiceLocationHandler.isEventLocationListed(profile)) {
                        ServiceLocationHandler.stopLocationTracking(_context, profile);
                    }

                    // getString throws IllegalStateException when the fragment is no longer
                    // attached, which can happen by the time the task finishes; the exception is
                    // swallowed so the delete still counts.
                    try {
                        SnackbarHelper.show(rootView,
                                getString(R.string.string_2),
                                null, 2000, null);
                    } catch (Exception ex) {
                    }
                }
            }
        }.execute();
    }

    /**
     * Called after nearly every edit. The context comes from getContext, then getActivity, then
     * the root view, so the task has one even after the fragment is detached; getNextRunTime runs
     * in the background and listeners are notified in onPostExecute.
     */
    @SuppressLint("StaticFieldLeak")
    private void showNextProfileToast(final ProfileEvent profile) {

        Context context = getContext();
        if (context == null) {
            context = getActivity();
        }
        if (context == null && rootView != null) {
            context = rootView.getContext();
        }

        final Context toastContext = context;

        new AsyncTask<Void, Void, Long>() {

            @Override
            protected Long doInBackground(Void... params) {

                if (profile == null) {
                    return null;
                }

                return ProfileEvent.getNextRunTime(toastContext, profile);
            }

            @Override
            protected void onPostExecute(Long nextEvent) {

                BroadcastProviderChanged.updateListeners(toastContext);

                // A result of 0 gives no toast; any other value is shown as date and time, for
                // example "next profile 12/03, 18:30" in the device format. Exceptions raised
                // while building the toast are ignored.
                if (nextEvent != 0) {
                    try {
                        Toast.makeText(toastContext,
                                toastContext.getString(R.string.string_toast_prossimo_profilo) + " "
                                        + DateUtils.formatDateTime(toastContext,
                                        nextEvent,
                                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE),
                                Toast.LENGTH_LONG).show();
                    } catch (Exception ex) {
                    }
                }
            }
        }.execute();
    }

    /**
     * Closes the menu first through updateFabState(true), then sends the quick-start broadcast to
     * BroadcastAlarmsHandler with "durata" set to 5, 15 or 30 from the timer buttons, or 0 from a
     * second tap on the main button.
     */
    private void startQuickTimer(int duration) {

        updateFabState(true);

        Intent i = new Intent(getContext(), BroadcastAlarmsHandler.class)
                .addCategory("CATEGORY_START_AVVIO_RAPIDO")
                .putExtra("durata", duration);

        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getActivity().sendBroadcast(i);
    }

    /**
     * Nothing is deleted unless the snackbar's OK action is tapped within its 5000 ms; the id is
     * turned into a string here so the action and the where clause use the same text.
     */
    private void confirmDelete(ProfileEvent profile, View view) {
        final String profileId = String.valueOf(profile.getId());
        SnackbarHelper.show(view,
                getString(R.string.string_1),
                SnackbarHelper.SnackbarAction.create(() -> deleteProfile(profile, profileId), getString(R.string.string_ok)), 5000, null);
    }

    /**
     * Starts the background delete, then on the calling thread switches off the whitelist rows
     * that pointed at the profile, and brings back the action buttons that expandRow hid while the
     * row was open.
     */
    private void deleteProfile(ProfileEvent profile, final String profileId) {

        deleteProfileAsync(profile);

        // Detach the deleted profile from the whitelist rows that referenced it
        String where = "_idEvento='" + profileId + "'";
        ContentValues values = new ContentValues();
        // Whitelist rows that referenced the profile, matched by the text form of its id, are
        // reset to "tutti" and switched off.
        values.put("_idEvento", "tutti");
        values.put("attivato", 0);
        // The update runs on the calling thread right away, so it does not wait for the background
        // delete to finish.
        getContext().getContentResolver().update(EventsContract.EXCEPTIONS_URI, values, where, null);

        animateActionButtons(R.anim.translate_x_delta_in, R.anim.translate_y_delta_in, View.VISIBLE);
    }


    /**
     * Maps each timer button to its duration; any other id is ignored.
     */
    private void onTimerButtonClick(View v) {

        switch (v.getId()) {
            case R.id.fab15Minuti:
                startQuickTimer(15);
                break;
            case R.id.fab30Minuti:
                startQuickTimer(30);
                break;
            case R.id.fab5Minuti:
                startQuickTimer(5);
                break;
            default:
                break;
        }
    }

    /**
     * Free versions stop at 3 profiles, counted from the rows currently in the adapter: with 3
     * rows loaded the dialog shows and nothing is added. Otherwise selectedProfile is cleared so
     * applyTime takes its insert branch, and animateNextExpand makes sure the new row's expansion
     * hides the action buttons.
     */
    private void onAddClick(View view) {
        if (AppUtils.isFreeVersion(getContext())) {
            int profileCount = adapter.getCount();
            if (profileCount >= 3) {
                NotificationHelper.showPremiumInfoDialog(getContext(),
                        getContext().getString(R.string.string_attenzione),
                        getContext().getString(R.string.string_dialog_freeVersion_max_profiles),
                        AppUtils.getDrawable(R.drawable.ic_attenzione, getContext()));

                return;
            }
        }
        selectedProfile = null;
        animateNextExpand = true;
        // The hour, minute and field are not used on the insert path; only the null
        // selectedProfile matters.
        applyTime(0, 0, null);
    }

    /**
     * Tapping the backdrop closes the quick menu and redraws the main button from the stored
     * quick-start flag; the backdrop is hidden last, inside the running transition.
     */
    private void onBackgroundClick(View view) {
        beginButtonTransition();
        updateFabState(AppPreferences.isQuickStartRunning(getActivity()));
        view.setVisibility(View.INVISIBLE);
    }

    private void onHelpClick(View view) {
        CharSequence message = getText(R.string.string_help_Activity_Main);
        String title = getString(R.string.string_profiles);

        NotificationHelper.showHelpDialogForMask(getActivity(), message, title);
    }

    /**
     * Saves the column name as the sort order and restarts loader 0, so onCreateLoader builds a
     * new cursor loader. Returns true only for the two sort items, so other items are left to the
     * menu.
     */
    private boolean handleSortMenuItem(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_act_ecc_order_name:
                AppPreferences.setSortOrder("nomeEvento", getContext());
                // The new loader replaces the stored one, so later forceLoad calls reach the
                // loader that uses the new order.
                loader = getLoaderManager().restartLoader(0, null, this);
                return true;

            case R.id.menu_item_frg_prof_ora:
                AppPreferences.setSortOrder("oraInizio", getContext());
                loader = getLoaderManager().restartLoader(0, null, this);
                return true;
        }
        return false;
    }

    /**
     * Picker callback: does nothing when no profile is selected, and logs any exception instead of
     * letting it reach the picker. A field other than "oraInizio" is treated as the end time.
     */
    private void onTimeSet(String field,
                           TimePickerDialog timePickerDialog,
                           int hourOfDay, int minute, int second) {

        try {
            if (selectedProfile == null)
                return;
            ProfileEvent eventApp = new ProfileEvent(selectedProfile);

            if (field.equals("oraInizio")) {
                eventApp.getStartClock().set(hourOfDay, minute);
            } else {
                eventApp.getEndClock().set(hourOfDay, minute);
            }

            // The selected profile itself is updated by applyTime, which also clears the
            // selection.
            applyTime(hourOfDay, minute, field);

        } catch (Exception e) {
            AppLogger.logError(getContext(), "FragmProfili",
                    "showTimerPickerDialog", e, true);
        }
    }

    /**
     * Two paths: with no selected profile it inserts a new ProfileEvent built from the context;
     * otherwise it sets the chosen clock, marks the profile for scroll-and-expand after the next
     * load, shows the toast and clears the selection.
     */
    private void applyTime(int hourOfDay, int minute, String field) {
        if (selectedProfile == null) {
            // Add new profile
            ProfileEvent profile = new ProfileEvent(getContext());
            saveProfileAsync(profile);

        } else {
            if (field.equals("oraInizio")) {
                selectedProfile.getStartClock().set(hourOfDay, minute);
            } else {
                selectedProfile.getEndClock().set(hourOfDay, minute);
            }

            // Set before showNextProfileToast's broadcast, so the load that follows scrolls back
            // to and expands the edited row.
            pendingScrollId = selectedProfile.getId();
            showNextProfileToast(selectedProfile);
            selectedProfile = null;
        }
    }


    /**
     * Searches the adapter's ids one by one (for 20 rows, up to 20 checks). When found, the row is
     * marked expanded and scrolled to the top; an id not in the list, such as a deleted one,
     * changes nothing.
     */
    private void scrollToProfile(long id) {

        // Look up the row position of the profile in the (sorted) list
        int itemCount = adapter.getCount();
        int position = -1;
        for (int i = 0; i < itemCount; i++) {
            if (adapter.getItemId(i) == id) {
                position = i;
                break;
            }
        }

        if (position >= 0) {
            // Only sets the expanded id; the row opens when it is bound again as it scrolls into
            // view.
            adapter.expandProfile(id);
            listView.smoothScrollToPositionFromTop(position, 0);
        }

    }

    /**
     * Static, so it can be used with any root view that holds the quick-start button. It has three
     * states: disabled with a gray forbidden icon while any trigger runs, add or stop while quick
     * start runs, and an enabled play button otherwise.
     */
    public static void updateQuickStartButton(View rootView, Context context, boolean serviceRunning) {

        // While a trigger is running no other quick start can be launched
        FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.actMain_button_avvio_rapido);
        if (EventTrigger.hasAnyRunning(context)) {
            fab.setEnabled(false);
            fab.setImageDrawable(AppUtils.getDrawable(R.drawable.ic_vietato, context));
            fab.setBackgroundTintList(ColorStateList.valueOf(AppUtils.getColor(R.color.grigio, context)));
        } else if (serviceRunning) {
            // Here serviceRunning is the quick-start flag; the service flag then chooses a green
            // add icon when the service is off or a red stop icon when it is on. This branch
            // leaves the enabled state unchanged.
            if (!AppPreferences.isServiceRunning(context)) {
                fab.setImageDrawable(AppUtils.getDrawable(R.drawable.ic_add_circle, context));
                fab.setBackgroundTintList(ColorStateList.valueOf(AppUtils.getColor(R.color.verde, context)));
            } else {
                fab.setImageDrawable(AppUtils.getDrawable(R.drawable.ic_stop, context));
                fab.setBackgroundTintList(ColorStateList.valueOf(AppUtils.getColor(R.color.rosso, context)));
            }
        } else {
            fab.setEnabled(true);
            fab.setImageDrawable(AppUtils.getDrawable(R.drawable.ic_play, context));
            fab.setBackgroundTintList(ColorStateList.valueOf(AppUtils.getColor(R.color.colore_floating_Button, context)));
        }
    }

    /**
     * Animates layout changes under the root layout for 300 ms but leaves out the three timer
     * buttons and the add button, which showMiniFab, hideMiniFab and animateActionButtons animate
     * themselves. Callers must run it before changing visibility in the same frame.
     */
    private void beginButtonTransition() {

        Transition transition = new AutoTransition()
                .setDuration(300)
                .excludeTarget(R.id.fab5Minuti, true)
                .excludeTarget(R.id.fab15Minuti, true)
                .excludeTarget(R.id.fab30Minuti, true)
                .excludeTarget(R.id.actMain_button_add, true);

        TransitionManager.beginDelayedTransition((ViewGroup) rootView.findViewById(R.id.frgListaEventi_root_layout),
                transition);
    }

    /**
     * Removes any dialog already tagged "label_dialog" in the same transaction, so only one rename
     * dialog exists, and adds to the back stack so Back closes it.
     */
    private void showLabelDialog(ProfileEvent profile) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        Fragment previous = getFragmentManager().findFragmentByTag("label_dialog");
        if (previous != null) {
            transaction.remove(previous);
        }
        transaction.addToBackStack(null);
        ProfileTextDialogFragment.newInstance(profile, ProfileTextDialogFragment.EditMode.NOME_PROFILO).show(transaction, "label_dialog");
    }

    /**
     * Anchors the sort menu to the tapped view; the chosen item goes to handleSortMenuItem.
     */
    private void showSortMenu(View view) {
        PopupMenu popupMenu = new PopupMenu(getContext(), view);
        popupMenu.setOnMenuItemClickListener(this::handleSortMenuItem);
        popupMenu.getMenuInflater().inflate(R.menu.menu_frg_prof_sort, popupMenu.getMenu());
        popupMenu.show();
        // Close the menu automatically after five seconds
        new Handler().postAtTime(popupMenu::dismiss, SystemClock.uptimeMillis() + 5000L);
    }

    /**
     * The picker starts at the current time, or at the selected profile's start or end clock when
     * one is set. The field key travels through the lambda to onTimeSet; errors from showing the
     * dialog, such as after the state is saved, are logged.
     */
    private void showTimePicker(String field) {
        TimePickerDialog.OnTimeSetListener listener =
                (dialog, hourOfDay, minute, second) -> onTimeSet(field, dialog, hourOfDay, minute, second);
        Calendar now = Calendar.getInstance();
        TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(listener,
                now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND),
                DateFormat.is24HourFormat(getContext()));
        timePickerDialog.setThemeDark(true);
        if (selectedProfile != null) {
            if (field.equals("oraInizio")) {
                timePickerDialog.setStartTime(selectedProfile.getStartClock().getHour(), selectedProfile.getStartClock().getMinute());
            } else {
                timePickerDialog.setStartTime(selectedProfile.getEndClock().getHour(), selectedProfile.getEndClock().getMinute());
            }
        }
        timePickerDialog.setTitle(getString(R.string.string_main_slz_ora));
        try {
            timePickerDialog.show(getActivity().getSupportFragmentManager(), "TimerPickerDialog");
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logError(getActivity(), "FragmProfili", "showTimerPickerDialog()", e, true);
        }
    }

    /**
     * Finds the four action buttons through the activity rather than rootView. The quick-start and
     * help buttons share the first animation and the add and sort buttons the second. Callers pass
     * the delta_in animations with VISIBLE to show them, or delta_out with GONE to hide them.
     */
    @SuppressLint("RestrictedApi")
    private void animateActionButtons(int firstAnimation, int secondAnimation, int visibility) {
        Animation firstAnim = AnimationUtils.loadAnimation(getActivity(), firstAnimation);
        Animation secondAnim = AnimationUtils.loadAnimation(getActivity(), secondAnimation);
        FloatingActionButton addButton = (FloatingActionButton) getActivity().findViewById(R.id.actMain_button_add);
        addButton.setAnimation(secondAnim);
        addButton.setVisibility(visibility);
        FloatingActionButton quickStartButton = (FloatingActionButton) getActivity()
                .findViewById(R.id.actMain_button_avvio_rapido);
        quickStartButton.setAnimation(firstAnim);
        quickStartButton.setVisibility(visibility);
        ImageButton sortButton = (ImageButton) getActivity().findViewById(R.id.frgProf_Sort_Btn);
        sortButton.setAnimation(secondAnim);
        sortButton.setVisibility(visibility);
        ImageButton helpButton = (ImageButton) getActivity().findViewById(R.id.profili_help);
        helpButton.setAnimation(firstAnim);
        helpButton.setVisibility(visibility);
    }

    /**
     * Closes the quick menu only when the stored flag says it is open: the backdrop is hidden and
     * each timer button slides back with the same factor it was shown with, plus an offset of
     * -150, -300 or -450 (-100, -200, -300 before Lollipop). The main button is then redrawn in
     * every case.
     */
    public void updateFabState(boolean serviceRunning) {
        if (AppPreferences.isQuickMenuOpen(getContext())) {
            beginButtonTransition();
            rootView.findViewById(R.id.sfondo_trasparente).setVisibility(View.INVISIBLE);
            if (SdkVersion.isLollipopOrNewer()) {
                AppUtils.hideMiniFab(getContext(), (FloatingActionButton) rootView.findViewById(R.id.fab30Minuti), 1.7, -150);
                AppUtils.hideMiniFab(getContext(), (FloatingActionButton) rootView.findViewById(R.id.fab15Minuti), 3.2, -300);
                AppUtils.hideMiniFab(getContext(), (FloatingActionButton) rootView.findViewById(R.id.fab5Minuti), 4.7, -450);
            } else {
                AppUtils.hideMiniFab(getContext(), (FloatingActionButton) rootView.findViewById(R.id.fab30Minuti), 1.0, -100);
                AppUtils.hideMiniFab(getContext(), (FloatingActionButton) rootView.findViewById(R.id.fab15Minuti), 2.0, -200);
                AppUtils.hideMiniFab(getContext(), (FloatingActionButton) rootView.findViewById(R.id.fab5Minuti), 3.0, -300);
            }
            AppPreferences.setQuickMenuOpen(Boolean.FALSE, getContext());
        }
        updateQuickStartButton(rootView, getContext(), serviceRunning);
    }

    /**
     * Only loader id 0 is used; the id and arguments are ignored.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle data) {
        return ProfileEvent.getProfilesCursorLoader(getContext());
    }

    /**
     * Releases the old cursor so the adapter holds no reference to it once the loader resets.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.changeCursor(null);
    }

    /**
     * The cursor is swapped in before the pending scroll, because scrollToProfile searches the
     * adapter's new rows. The pending id is used once, so later reloads do not jump back to it.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.changeCursor(data);

        if (pendingScrollId != -1) {
            scrollToProfile(pendingScrollId);
            pendingScrollId = -1;
        }
    }

    /**
     * Sets the new label and then shows the toast, whose broadcast lets listeners react to the
     * change.
     */
    public void applyLabel(ProfileEvent profile, String label) {
        profile.setTitle(label);
        showNextProfileToast(profile);
    }

    /**
     * Same pattern as applyLabel, for the SMS text.
     */
    public void applySmsText(ProfileEvent profile, String text) {
        profile.setSmsText(text);
        showNextProfileToast(profile);
    }

    /**
     * 1012 is the request code used by openExceptionAppsList; reloading rebinds the rows, so the
     * excluded-apps count is read again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1012) {
            loader.forceLoad();
        }
    }

    /**
     * Inflates the layout, restores the adapter state saved under the keys written by
     * onSaveInstanceState, builds the transitions, and connects all buttons. The adapter must
     * exist here because onStart and onResume use it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_profili, container, false);

        // (Re)load state (e.g. list of selected items) for adapter.
        long expandedId = -1;
        long[] selectedIds = null;
        Bundle previousDayMap = null;

        if (savedInstanceState != null) {
            expandedId = savedInstanceState.getLong("expandedId");
            selectedIds = savedInstanceState.getLongArray("selectedProfili");
            previousDayMap = savedInstanceState.getBundle("previousDayMap");
            selectedProfile = savedInstanceState.getParcelable("selectedProfilo");
        }

        expandInterpolator = new DecelerateInterpolator(1.0f);
        collapseInterpolator = new DecelerateInterpolator(0.7f);


        // Set up transition animations.
        listTransition = new AutoTransition();
        listTransition.setDuration(300);
        toggleTransition = new AutoTransition();
        toggleTransition.setDuration(150);
        toggleTransition.setInterpolator(new AccelerateDecelerateInterpolator());

        // Sequential ordering makes the fade-in begin only after the fade-out ends, so each takes
        // the full 300 ms.
        emptyTransition = new TransitionSet()
                .setOrdering(TransitionSet.ORDERING_SEQUENTIAL)
                .addTransition(new Fade(Fade.OUT))
                .addTransition(new Fade(Fade.IN))
                .setDuration(300);

        rootView.findViewById(R.id.profili_empty_view);
        mainLayout = rootView.findViewById(R.id.main);

        listView = rootView.findViewById(R.id.profili_list);
        // A recycled row must not keep the focus
        listView.setRecyclerListener(view -> {
            if (view.hasFocus()) {
                view.clearFocus();
            }
        });

        // The restored expanded id becomes the adapter's selectedId, so the row that was open
        // before recreation opens again when it is bound.
        adapter = new ProfileAdapter(getContext(), expandedId, selectedIds, previousDayMap, listView);
        listView.setAdapter(adapter);
        listView.setVerticalScrollBarEnabled(true);
        listView.setOnCreateContextMenuListener(this);
        listView.setOnScrollListener(this);


        // Single profile onclick event
        rootView.findViewById(R.id.actMain_button_add).setOnClickListener(this::onAddClick);

        // Quick start buttons
        rootView.findViewById(R.id.actMain_button_avvio_rapido).setOnClickListener(quickStartListener);
        rootView.findViewById(R.id.fab5Minuti).setOnClickListener(fabClickListener);
        rootView.findViewById(R.id.fab15Minuti).setOnClickListener(fabClickListener);
        rootView.findViewById(R.id.fab30Minuti).setOnClickListener(fabClickListener);
        // The main button's first look comes from the stored quick-start flag, before any tap.
        updateQuickStartButton(rootView, getContext(), AppPreferences.isQuickStartRunning(getActivity()));


        // Background rootView, onclick event
        rootView.findViewById(R.id.sfondo_trasparente).setOnClickListener(this::onBackgroundClick);

        rootView.findViewById(R.id.frgProf_Sort_Btn).setOnClickListener(this::showSortMenu);


        // Help button onclick event
        rootView.findViewById(R.id.profili_help).setOnClickListener(this::onHelpClick);

        return rootView;
    }

    /**
     * Unregisters the observer that onResume registers; DataSetObservable throws
     * IllegalStateException when an observer is registered twice, so the two calls must stay
     * paired. The quick menu is closed on the way out.
     */
    @Override
    public void onPause() {

        super.onPause();
        adapter.unregisterDataSetObserver(dataObserver);

        updateFabState(AppPreferences.isQuickStartRunning(getActivity()));
    }

    @Override
    public void onResume() {

        super.onResume();

        adapter.registerDataSetObserver(dataObserver);

        // A caller can ask for a profile to be shown by putting its id in the intent; the id
        // becomes the pending scroll and a reload carries it out in onLoadFinished.
        Intent intent = getActivity().getIntent();

        if (intent.hasExtra("garvidex.scroll.to.profilo")) {
            long profileId = intent.getLongExtra("garvidex.scroll.to.profilo", -1);
            if (profileId != -1) {
                pendingScrollId = profileId;
                if (loader != null)
                    loader.forceLoad();
            }
            // Removed so the same request does not scroll again on every later resume.
            intent.removeExtra("garvidex.scroll.to.profilo");
        }

        // The observer reacts only to changes, so an already-empty table must show the empty view
        // here.
        if (!ProfileEvent.hasEvents(getContext().getContentResolver()))
            rootView.findViewById(R.id.profili_empty_view).setVisibility(View.VISIBLE);

        // Makes the next expansion hide the action buttons even if a row is still marked as
        // expanded.
        animateNextExpand = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Store the state of the adapter into the outState.
        outState.putLong("expandedId", adapter.getExpandedId());
        outState.putLongArray("selectedProfili", adapter.getSelectedIds());
        outState.putBundle("previousDayMap", adapter.getDayMap());
        outState.putParcelable("selectedProfilo", selectedProfile);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    /**
     * When a drag starts, focus is cleared so a focused row view does not keep it while rows
     * scroll and are recycled; failures such as a missing activity are ignored.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        if (AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState) {
            try {
                View focusView = getActivity().getCurrentFocus();
                if (focusView != null)
                    focusView.clearFocus();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * The first start creates loader 0; later starts force a reload on the existing loader and
     * attach the adapter again. The adapter is attached before super.onStart.
     */
    @Override
    public void onStart() {

        if (loader != null) {
            loader.forceLoad();
            listView.setAdapter(adapter);
        } else {
            loader = getLoaderManager().initLoader(0, null, this);
        }

        if (listView.getAdapter() == null) {
            listView.setAdapter(adapter);
        }

        super.onStart();
    }

    /**
     * Binds each cursor row to a fresh ProfileEvent and a ProfileRowHolder kept in the view's tag.
     * Expansion state lives in three fields: selectedId decides which profile is expanded and is
     * saved, expandedRow is the holder to collapse next, and expandedId is a one-time target for
     * scrollRunnable.
     */
    private class ProfileAdapter extends CursorAdapter {
        /**
         * Filled from the saved state in the constructor; bindView gives these rows the highlight
         * background and full opacity.
         */
        private final HashSet<Long> selectedIds = new HashSet<>();
        /**
         * Bottom margin, in pixels, given to the expand area while a row collapses.
         */
        private final int expandHeight;
        private final LayoutInflater inflater;
        private final Typeface typeface;
        private final ListView listView;
        /**
         * Kept only so getDayMap can return it for the saved state; a restored Bundle replaces
         * this empty one.
         */
        private Bundle previousDayMap = new Bundle();
        private long selectedId;
        private long expandedId = -1;
        private ProfileRowHolder expandedRow;  // The currently expanded profile row.
        /**
         * Decides in bindExpandArea whether the vibrate checkbox is shown at all.
         */
        private boolean hasVibrator;
        private final Context context;

        // Scrolls the row that has just been expanded fully into view
        private final Runnable scrollRunnable = new Runnable() {
            @Override
            public void run() {
                // Uses expandedId once and then resets it to -1, so one expansion gives at most
                // one scroll; when the row is off screen nothing scrolls but the id is still
                // cleared.
                if (expandedId != -1) {
                    View v = findRowView(expandedId);
                    if (v != null) {
                        final Rect rowRect = new Rect(v.getLeft(),
                                v.getTop(),
                                v.getRight(),
                                v.getBottom());

                        listView.requestChildRectangleOnScreen(v, rowRect, false);
                    }
                    expandedId = -1;
                }
            }
        };


        /**
         * Starts with no cursor and flags 0, so the adapter does not requery on its own; cursors
         * come only from changeCursor. aSelectedId is the saved expanded id.
         */
        ProfileAdapter(Context aContext, long aSelectedId, long[] seletedIds, Bundle map, ListView listView) {
            super(aContext, null /* cursor */, 0 /* flags */);

            context = aContext;

            inflater = LayoutInflater.from(aContext);
            this.listView = listView;

            Resources res = aContext.getResources();
            typeface = Typeface.create("sans-serif", Typeface.NORMAL);

            selectedId = aSelectedId;
            if (map != null) {
                previousDayMap = map;
            }
            if (seletedIds != null) {
                addAllIds(seletedIds, selectedIds);
            }

            // A missing vibrator service makes the cast-and-call throw NullPointerException, which
            // is treated as no vibrator.
            try {
                hasVibrator = ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).hasVibrator();
            } catch (NullPointerException ex) {
                hasVibrator = false;
            }

            // getDimension returns pixels as a float, truncated here to an int.
            expandHeight = (int) res.getDimension(R.dimen.collapse_expand_height);
        }

        /**
         * Opens the app list for this profile with request code 1012; onActivityResult reloads the
         * list when it returns.
         */
        private void openExceptionAppsList(ProfileEvent profile, CustomSwitchButton csb) {

            startActivityForResult(
                    new Intent(getActivity(), ActivitySystemAppsList.class).putExtra("ID_PROFILE", profile.getId()),
                    1012);
        }

        /**
         * Turning blocking on may stop early: if the dialer API exists and the app is not the
         * default dialer, the switch is set back off; on Marshmallow and later, a permission
         * request stores the profile id and returns without applying. Turning it off always
         * applies.
         */
        private void onBlockCallsChanged(ProfileEvent profile, CustomSwitchButton csb, boolean checked) {
            if (checked) {
                if (AppUtils.isDialerApiAvailable() && !ActivityBase.ensureDefaultDialer(getActivity())) {
                    csb.setChecked(false);
                    return;
                }
                if (AppUtils.isMarshmallowOrLater() && !PermissionUtils.requestCallBlockingPermission(getActivity(), 1950)) {
                    AppPreferences.savePendingProfileId(profile.getId(), context);
                    return;
                }
            }

            profile.setCallBlocking(checked);
            showNextProfileToast(profile);
        }

        private void onEditLabel(ProfileEvent profile, View view) {
            showLabelDialog(profile);
        }

        /**
         * Remembers the row's profile for onTimeSet, opens the picker for the start time, expands
         * the row and posts the scroll so it runs after layout.
         */
        private void onStartClick(ProfileRowHolder viewHolder, View view) {
            selectedProfile = viewHolder.profile;
            showTimePicker("oraInizio");
            expandRow(viewHolder, true);
            viewHolder.rowLayout.post(scrollRunnable);

        }

        /**
         * Same as onStartClick for the end time; onTimeSet treats any key other than "oraInizio"
         * as the end time.
         */
        private void onEndClick(ProfileRowHolder viewHolder, View view) {
            selectedProfile = viewHolder.profile;
            showTimePicker("oraFine");
            expandRow(viewHolder, true);
            viewHolder.rowLayout.post(scrollRunnable);

        }

        /**
         * Handles the on/off switch. Enabling locks the switch for two seconds, can be refused
         * when contacts permission is missing, and warns when location services are off; disabling
         * always applies. A collapsed row is then dimmed to 0.3 when off.
         */
        private void onEnabledChanged(final ProfileRowHolder viewHolder,
                                      ProfileEvent aProfile,
                                      CompoundButton aButtonView, boolean aIsChecked) {
            List<AnchorView> listaAnchorExclusion = new ArrayList<>();
            listaAnchorExclusion.add(new AnchorView(rootView.findViewById(R.id.frgProf_Sort_Btn)));
            listaAnchorExclusion.add(new AnchorView(rootView.findViewById(R.id.actMain_button_add)));

            if (aIsChecked) {
                // Block the switch for two seconds to avoid rapid toggling
                viewHolder.enabledSwitch.setEnabled(false);

                // The TimerTask runs on the timer's own thread, so the switch is enabled again
                // through runOnUiThread; cancelling the timer ends that thread after its single
                // run.
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        try {
                            getActivity().runOnUiThread(() -> viewHolder.enabledSwitch.setEnabled(true));
                        } catch (Exception ex) {
                        }
                        timer.cancel();
                    }
                }, 2000);

                AppLogger.logInfo(getActivity(), "FragmProfili", "On/Off checkbox pressed: => profile enabled!!");

                if (AppUtils.isMarshmallowOrLater()
                        && AppUtils.profilesRequireContacts(getActivity().getContentResolver())
                        && !PermissionUtils.checkPermissions((ActivityBase) getActivity(), 1944)) {
                    // Unchecking here fires this listener again with false, which takes the
                    // disable branch and saves the profile as off.
                    viewHolder.enabledSwitch.setChecked(false);
                    return;
                }

                if (aProfile.isSaved() && !AppUtils.isLocationEnabled(context)) {
                    NotificationHelper.showAlertDialog(context,
                            getString(R.string.string_importante),
                            getString(R.string.string_msg_alert_local_disabled));
                }

                aProfile.setEnabled(true);
                showNextProfileToast(aProfile);

            } else {
                AppLogger.logInfo(getActivity(), "FragmProfili", "On/Off checkbox pressed: => profile disabled!!");
                aProfile.setEnabled(false);
                showNextProfileToast(aProfile);
            }
            if (!isExpanded(aProfile)) {
                setRowAlpha(viewHolder, aIsChecked);
            }
        }

        /**
         * Expands the row from its days label and scrolls it fully into view after layout.
         */
        private void onSummaryClick(ProfileRowHolder viewHolder, View view) {
            expandRow(viewHolder, true /* fade */);
            viewHolder.rowLayout.post(scrollRunnable);
        }

        /**
         * Toggles the row: collapse when this profile is the selected one, expand otherwise.
         */
        private void onArrowClick(ProfileEvent profile, ProfileRowHolder viewHolder, View view) {
            if (isExpanded(profile)) {
                collapseRow(viewHolder, true /* fade */);
            } else {
                expandRow(viewHolder, true /* fade */);
            }
        }

        private void onTitleClick(ProfileRowHolder viewHolder, View view) {
            expandRow(viewHolder, true /* fade */);
            viewHolder.rowLayout.post(scrollRunnable);
        }

        private void onDeleteClick(ProfileEvent profile, View view) {
            confirmDelete(profile, view);
        }

        private void onRowClick(ProfileEvent profile, final ProfileRowHolder viewHolder, View view) {

            if (isExpanded(profile)) {
                collapseRow(viewHolder, true /* fade */);
            } else {
                expandRow(viewHolder, true /* fade */);
            }
        }

        /**
         * Shows a toast only when something changed. A null rule always counts as a change, and
         * rules are compared ignoring case. The start moves to the dialog's date at the profile's
         * own start hour and minute, with seconds and milliseconds set to zero.
         */
        private void onRecurrenceSet(ProfileEvent profile, String rrule, Time aNewStartTime) {
            boolean somethingChanged = false;
            AppLogger.logInfo(getActivity(), "FragmProfili", "RRULE: -> " + rrule);

            if (!(rrule != null && rrule.equalsIgnoreCase(profile.getRrule()))) {
                profile.setRrule(rrule);
                somethingChanged = true;
            }

            // New start date combined with the profile's start time
            Calendar newCal = Calendar.getInstance();

            // android.text.format.Time uses a 0-11 month like Calendar, so month and day carry
            // over unchanged; Calendar resolves the fields together when getTimeInMillis is
            // called.
            newCal.set(Calendar.DAY_OF_MONTH, aNewStartTime.monthDay);
            newCal.set(Calendar.YEAR, aNewStartTime.year);
            newCal.set(Calendar.MONTH, aNewStartTime.month);

            newCal.set(Calendar.HOUR_OF_DAY, profile.getStartClock().getHour());
            newCal.set(Calendar.MINUTE, profile.getStartClock().getMinute());
            newCal.set(Calendar.SECOND, 0);
            newCal.set(Calendar.MILLISECOND, 0);

            if (newCal.getTimeInMillis() != profile.getStartMillis()) {
                profile.setStartMillis(newCal.getTimeInMillis());
                somethingChanged = true;
            }

            if (somethingChanged) {
                showNextProfileToast(profile);
            }
        }

        /**
         * Enabled rows show at full opacity and disabled ones at 0.3; only the times, title,
         * tomorrow label and days label fade.
         */
        private void setRowAlpha(final ProfileRowHolder viewHolder, boolean enabled) {
            float alpha = enabled ? 1.0f : 0.3f;
            try {
                viewHolder.startTime.setAlpha(alpha);
                viewHolder.endTime.setAlpha(alpha);
                viewHolder.titleLabel.setAlpha(alpha);
                viewHolder.tomorrowLabel.setAlpha(alpha);
                viewHolder.daysLabel.setAlpha(alpha);

            } catch (IllegalArgumentException ex) {
                // Do nothing
            }
        }

        /**
         * Looks up every row view once and stores the holder as the view's tag. newView calls it,
         * and bindView does too for a view without a tag.
         */
        private ProfileRowHolder createHolder(View view) {
            ProfileRowHolder tag = new ProfileRowHolder();
            tag.rowLayout = view.findViewById(R.id.profilo_item);

            tag.tomorrowLabel = view.findViewById(R.id.tomorrowLabel);
            tag.startTime = view.findViewById(R.id.oraStart);
            tag.endTime = view.findViewById(R.id.oraEnd);
            // In 12h format the time text is sized from a different dimension
            if (!DateFormat.is24HourFormat(context)) {
                float textSizeSP = getResources().getDimension(2131165655)
                        / context.getResources().getDisplayMetrics().density;

                tag.startTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSP);
                tag.endTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSP);
            }

            tag.startTime.setFormat(context.getResources().getDimensionPixelSize(2131165652));
            tag.endTime.setFormat(context.getResources().getDimensionPixelSize(2131165652));

            // Profile on/off switch
            tag.enabledSwitch = view.findViewById(R.id.onoff);
            tag.enabledSwitch.setTypeface(typeface);

            tag.daysLabel = view.findViewById(R.id.daysOfWeek);
            tag.titleLabel = view.findViewById(R.id.label);
            tag.deleteButton = view.findViewById(R.id.delete);
            tag.summaryView = view.findViewById(R.id.summary);
            tag.expandArea = view.findViewById(R.id.expand_area);
            tag.hairline = view.findViewById(R.id.hairline);
            tag.arrowView = view.findViewById(R.id.arrow);

            // Expand/collapse stuff.
            tag.editLabel = view.findViewById(R.id.edit_label);

            tag.collapseExpand = view.findViewById(R.id.collapse_expand);

            tag.vibrateCheck = view.findViewById(R.id.vibrate_onoff);
            tag.wifiCheck = view.findViewById(R.id.wireless_onoff);
            tag.bluetoothCheck = view.findViewById(R.id.bluetooth_onoff);
            tag.addLocationButton = view.findViewById(R.id.button_luogo_add);
            tag.locationSpinner = view.findViewById(R.id.spinner_luogo);
            // Each row gets its own location adapter, filled with the location names present when
            // the holder is created.
            tag.locationSpinner.setAdapter(createLocationAdapter());

            tag.dataCheck = view.findViewById(R.id.data_onoff);

            tag.smsSwitch = view.findViewById(R.id.cust_swc_btn_invio_sms);
            tag.smsLabel = view.findViewById(R.id.label_sms);

            tag.callBlockSwitch = view.findViewById(R.id.cust_swc_btn_blocco_chiamate);
            tag.exceptionAppsSwitch = view.findViewById(R.id.exception_apps_list);
            tag.smsTextSwitch = view.findViewById(R.id.cust_swc_btn_invio_sms_testo_sms);

            tag.recurrenceLayout = view.findViewById(R.id.lyt_ripetizioni);
            tag.recurrenceText = view.findViewById(R.id.lyt_ripetizioni_text);
            tag.excludedAppsLabel = view.findViewById(R.id.label_app_escluse_count);

            view.setTag(tag);
            return tag;
        }

        /*Returns the row highlight color, slightly lighter than the theme color*/
        private int getRowColor() {
            // Moves each channel 9% of the way toward 255, for example red 100 becomes 100 +
            // (int)(0.09 × 155) = 113, 0 becomes 22, and 255 stays 255.
            int COLOR_EVIDENZIA = AppUtils.getThemeColor(getContext());

            int red = Color.red(COLOR_EVIDENZIA);
            red += (int) (0.09f * (255.0f - (float) red));

            int green = Color.green(COLOR_EVIDENZIA);
            green += (int) (0.09f * (255.0f - (float) green));

            int blue = Color.blue(COLOR_EVIDENZIA);
            blue += (int) (0.09f * (255.0f - (float) blue));

            return Color.rgb(red, green, blue);
        }

        /**
         * Highlighted rows get the lighter theme color and 8 of elevation; other rows go back to
         * the normal drawable with no elevation.
         */
        private void setRowBackground(LinearLayout rowLayout, boolean isHighlight) {
            if (isHighlight) {
                rowLayout.setBackgroundColor(getRowColor());
                ViewCompat.setElevation(rowLayout, 8.0F);
            } else {
                rowLayout.setBackgroundResource(R.drawable.profilo_background_normal);
                ViewCompat.setElevation(rowLayout, 0.0F);
            }
        }

        /**
         * Fills the expand area each time a row expands: the label or a placeholder, the
         * excluded-apps count read from the content resolver, and the check states. SMS controls
         * are always hidden, vibrate needs a vibrator, and the data toggle is hidden when the
         * activity is not premium-unlocked.
         */
        @SuppressLint("SetTextI18n")
        private void bindExpandArea(final ProfileRowHolder viewHolder, final ProfileEvent profile) {
            try {
                if (profile.getTitle() != null && profile.getTitle().length() > 0) {
                    viewHolder.editLabel.setText(profile.getTitle());
                } else {
                    viewHolder.editLabel.setText(R.string.string_label);
                }
            } catch (Exception e) {
                AppLogger.logError(getContext(), "FragmProfili",
                        "bindExpandArea()",
                        e, true);
            }

            // Number of apps excluded for this profile
            int count_apps_esculse = PackageName.countForProfile(context.getContentResolver(), profile.getId());
            if (count_apps_esculse == 0)
                viewHolder.excludedAppsLabel.setText(getText(R.string.string_applicazioni_escluse_nessuna));
            else
                viewHolder.excludedAppsLabel.setText(getText(R.string.string_applicazioni_escluse_count) + "    " + count_apps_esculse);

            viewHolder.editLabel.setOnClickListener(v -> onEditLabel(profile, v));

            viewHolder.smsTextSwitch.setVisibility(View.GONE);
            viewHolder.smsSwitch.setVisibility(View.GONE);
            viewHolder.smsLabel.setVisibility(View.GONE);

            viewHolder.recurrenceLayout.setOnClickListener(v -> showRecurrenceDialog(profile, v));

            // Vibrate Checkbox
            if (!hasVibrator) {
                viewHolder.vibrateCheck.setVisibility(View.GONE);
            } else {
                viewHolder.vibrateCheck.setVisibility(View.VISIBLE);
                if (!profile.isVibrateOn())
                    viewHolder.vibrateCheck.setChecked(false);
                else
                    viewHolder.vibrateCheck.setChecked(true);
            }


            ActivityMain activityMain = (ActivityMain) getActivity();
            // With no activity attached, the data toggle is shown.
            if (activityMain != null && !activityMain.isPremiumUnlocked()) {
                viewHolder.dataCheck.setVisibility(View.GONE);
            } else {
                viewHolder.dataCheck.setVisibility(View.VISIBLE);
                if (!profile.isDataOff())
                    viewHolder.dataCheck.setChecked(false);
                else
                    viewHolder.dataCheck.setChecked(true);
            }


            if (AppUtils.isWifiToggleUnsupported()) {
                viewHolder.wifiCheck.setVisibility(View.GONE);
            }

            viewHolder.wifiCheck.setChecked(profile.isWifiOff());
            viewHolder.bluetoothCheck.setChecked(profile.isBluetoothOff());
            // The listener is removed before setChecked so showing the stored value does not run
            // onBlockCallsChanged; it is set again at the end.
            viewHolder.callBlockSwitch.setOnCustomCheckedChangeListener(null);
            viewHolder.callBlockSwitch.setChecked(profile.isCallBlocking());

            viewHolder.vibrateCheck.setOnClickListener(v -> onVibrateToggle(profile, v));
            viewHolder.wifiCheck.setOnClickListener(v -> onWifiToggle(profile, v));
            viewHolder.bluetoothCheck.setOnClickListener(v -> onBluetoothToggle(profile, v));
            viewHolder.dataCheck.setOnClickListener(v -> onDataToggle(profile, v));

            viewHolder.exceptionAppsSwitch.setOnCustomMainLayoutClickListener(csv -> openExceptionAppsList(profile, csv));
            viewHolder.callBlockSwitch.setOnCustomCheckedChangeListener((csv, isChecked) -> onBlockCallsChanged(profile, csv, isChecked));
        }

        /**
         * Copies saved ids into the set; duplicates collapse into one entry.
         */
        private void addAllIds(long[] fromIds, HashSet<Long> toIds) {
            for (long id : fromIds) {
                toIds.add(id);
            }
        }

        // variation of the standard animation ViewTreeObserver.OnPreDrawListener pattern
        private void collapseRow(final ProfileRowHolder viewHolder, boolean fade) {
            // selectedId is cleared first, so isExpanded is false for this profile from now on and
            // the row's next bind shows it collapsed.
            selectedId = -1;
            expandedRow = null;

            // Show the action buttons again
            animateActionButtons(R.anim.translate_x_delta_in,
                    R.anim.translate_y_delta_in,
                    View.VISIBLE);

            // Similar code in expandRow.
            final int startHeight = viewHolder.rowLayout.getHeight();
            // A highlighted profile keeps its highlight background after collapsing, in line with
            // bindView.
            if (!viewHolder.profile.isHighlighted()) {
                setRowBackground(viewHolder.rowLayout, false);
            }
            viewHolder.expandArea.setVisibility(View.GONE);
            setRowAlpha(viewHolder, viewHolder.enabledSwitch.isChecked());
            viewHolder.arrowView.setContentDescription(getString(R.string.string_expand_profilo));
            // Without fade the collapsed state is set at once and no animation runs.
            if (!fade) {
                viewHolder.arrowView.setRotation(0);
                viewHolder.hairline.setTranslationY(0);
                viewHolder.hairline.setVisibility(View.VISIBLE);
                viewHolder.summaryView.setAlpha(1);
                viewHolder.summaryView.setVisibility(View.VISIBLE);
                return;
            }
            // Transient state keeps the ListView from recycling this row while its height is being
            // animated.
            viewHolder.rowLayout.setHasTransientState(true);

            final ViewTreeObserver observer = listView.getViewTreeObserver();
            observer.addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            // The listener removes itself so it runs for a single frame; at that
                            // point the layout holds the collapsed height with the expand area
                            // gone.
                            if (observer.isAlive()) {
                                observer.removeOnPreDrawListener(this);
                            }

                            // Example: expanded 400 px to collapsed 120 px; at value 0.5 the row
                            // is 400 + (-280 × 0.5) = 260 px high and the expand area's top margin
                            // is -140 px, while the arrow turns from 180 back to 0 degrees.
                            final int endHeight = viewHolder.rowLayout.getHeight();

                            // First setup the elements for the animation
                            viewHolder.expandArea.setVisibility(View.VISIBLE);
                            viewHolder.deleteButton.setVisibility(View.GONE);
                            viewHolder.summaryView.setVisibility(View.VISIBLE);
                            viewHolder.hairline.setVisibility(View.VISIBLE);
                            viewHolder.summaryView.setAlpha(1.0f);

                            ValueAnimator animator = ValueAnimator
                                    .ofFloat(0.0f, 1.0f)
                                    .setDuration(250);
                            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                    Float value = (Float) valueAnimator.getAnimatedValue();

                                    ViewGroup.LayoutParams lp = viewHolder.rowLayout.getLayoutParams();
                                    lp.height = (int) (startHeight + (endHeight - startHeight) * value);

                                    FrameLayout.LayoutParams relParams = (FrameLayout.LayoutParams)
                                            viewHolder.expandArea.getLayoutParams();
                                    relParams.setMargins(0, (int) ((endHeight - startHeight) * value),
                                            0, expandHeight);

                                    // Rotate the arrow.
                                    viewHolder.arrowView.setRotation((1.0f - value) * 180.0f);

                                    viewHolder.deleteButton.setAlpha(value);
                                    viewHolder.summaryView.setAlpha(value);
                                    viewHolder.hairline.setAlpha(value);

                                    viewHolder.rowLayout.requestLayout();
                                }
                            });
                            animator.setInterpolator(collapseInterpolator);
                            // After the animation is complete, reset the height to wrap_content.
                            animator.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    ViewGroup.LayoutParams lp = viewHolder.rowLayout.getLayoutParams();
                                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;

                                    FrameLayout.LayoutParams relParams = (FrameLayout.LayoutParams)
                                            viewHolder.expandArea.getLayoutParams();
                                    relParams.setMargins(0, 0, 0, expandHeight);

                                    viewHolder.expandArea.setVisibility(View.GONE);
                                    viewHolder.arrowView.setRotation(0);
                                    viewHolder.rowLayout.setHasTransientState(false);
                                }
                            });
                            animator.start();
                            // Returning false cancels this frame's draw, so the row is never shown
                            // at its collapsed height before the animation starts at the expanded
                            // one.
                            return false;
                        }
                    });
        }

        /**
         * Position 0 of this list is handled by the row's selection listener as clearing the
         * profile's location id to 0.
         */
        private ArrayAdapter<String> createLocationAdapter() {
            List<String> locationNames = LocationStore.getLocationNames(getContext().getContentResolver(), context);

            ArrayAdapter<String> locationAdapter = new ArrayAdapter<>(getContext(),
                    android.R.layout.simple_spinner_item,
                    locationNames);
            locationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            return locationAdapter;
        }


        // performs the opposite of collapseRow.
        private void expandRow(final ProfileRowHolder viewHolder, boolean fade) {
            // No animation when this profile is already the selected one, so rebinding an open row
            // or tapping it again does not replay the expansion.
            fade &= selectedId != viewHolder.profile.getId();

            // If another row is expanded, collapse it.
            if ((expandedRow != null) && (expandedRow != viewHolder) && selectedId != viewHolder.profile.getId()) {
                collapseRow(expandedRow, fade);
            }

            // The action buttons are hidden only when nothing was open before or when
            // animateNextExpand asks for it; moving from one open row to another leaves them
            // hidden as they are.
            if (expandedRow == null || animateNextExpand) {
                // Hide the action buttons
                animateActionButtons(R.anim.translate_x_delta_out,
                        R.anim.translate_y_delta_out,
                        View.GONE);

                animateNextExpand = false;
            }

            bindExpandArea(viewHolder, viewHolder.profile);

            // All three ids are set before the animation, so isExpanded, the saved state and
            // scrollRunnable already see this profile.
            selectedId = viewHolder.profile.getId();
            expandedRow = viewHolder;
            expandedId = viewHolder.profile.getId();

            // Similar code in collapseRow.
            final int startHeight = viewHolder.rowLayout.getHeight();
            setRowBackground(viewHolder.rowLayout, true);
            viewHolder.expandArea.setVisibility(View.VISIBLE);
            viewHolder.deleteButton.setVisibility(View.VISIBLE);
            setRowAlpha(viewHolder, true);
            viewHolder.arrowView.setContentDescription(getString(R.string.string_collapse_profilo));
            if (!fade) {
                viewHolder.arrowView.setRotation(180);
                viewHolder.summaryView.setVisibility(View.GONE);
                viewHolder.hairline.setVisibility(View.GONE);
                viewHolder.deleteButton.setVisibility(View.VISIBLE);
                return;
            }
            viewHolder.rowLayout.setHasTransientState(true);

            final ViewTreeObserver observer = listView.getViewTreeObserver();
            observer.addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            if (observer.isAlive()) {
                                observer.removeOnPreDrawListener(this);
                            }

                            // Example: collapsed 120 px, expanded 400 px; the row starts at 120
                            // and the expand area at a top margin of -280, and at value 0.25 the
                            // row is 190 px high with a margin of -210, sliding the area down as
                            // it grows.
                            final int endHeight = viewHolder.rowLayout.getHeight();
                            final int collapseHeight = viewHolder.collapseExpand.getHeight();

                            // Set up the layout in start state.
                            ViewGroup.LayoutParams lp = viewHolder.rowLayout.getLayoutParams();
                            lp.height = startHeight;
                            FrameLayout.LayoutParams relParams = (FrameLayout.LayoutParams)
                                    viewHolder.expandArea.getLayoutParams();
                            relParams.setMargins(0, -(endHeight - startHeight),
                                    0, collapseHeight);
                            viewHolder.rowLayout.requestLayout();

                            // Set up the animator to animate the expansion.
                            ValueAnimator animator = ValueAnimator
                                    .ofFloat(0.0f, 1.0f)
                                    .setDuration(300);
                            animator.setInterpolator(expandInterpolator);
                            animator.addUpdateListener(
                                    new ValueAnimator.AnimatorUpdateListener() {
                                        @Override
                                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                            Float value = (Float) valueAnimator.getAnimatedValue();

                                            // For each value from 0 to 1, animates from start state to end state.
                                            ViewGroup.LayoutParams lp = viewHolder.rowLayout.getLayoutParams();
                                            lp.height = (int) (startHeight + (endHeight - startHeight) * value);

                                            FrameLayout.LayoutParams relParams = (FrameLayout.LayoutParams)
                                                    viewHolder.expandArea.getLayoutParams();
                                            relParams.setMargins(0, (int) (-(endHeight - startHeight) * (1.0f - value)),
                                                    0, collapseHeight);

                                            // Rotate the arrow.
                                            viewHolder.arrowView.setRotation(180.0f * value);

                                            // Fade in and out the other items.
                                            viewHolder.summaryView.setAlpha(1.0f - value);
                                            viewHolder.hairline.setAlpha(1.0f - value);

                                            viewHolder.rowLayout.requestLayout();
                                        }
                                    });
                            // Set the end state explicitly once the animation is over.
                            animator.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    ViewGroup.LayoutParams lp = viewHolder.rowLayout.getLayoutParams();
                                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;

                                    viewHolder.arrowView.setRotation(180.0f);

                                    viewHolder.summaryView.setAlpha(1.0f);
                                    viewHolder.hairline.setAlpha(1.0f);

                                    viewHolder.summaryView.setVisibility(View.GONE);
                                    viewHolder.hairline.setVisibility(View.GONE);
                                    viewHolder.deleteButton.setVisibility(View.VISIBLE);
                                    viewHolder.rowLayout.setHasTransientState(false);
                                }
                            });
                            animator.start();
                            // Returning false skips the frame that would show the full height, so
                            // the first frame drawn is the start state.
                            return false;
                        }
                    });
        }

        /**
         * Comparison by profile id, so a recycled view bound to another profile reads as
         * collapsed.
         */
        private boolean isExpanded(ProfileEvent profile) {
            return selectedId == profile.getId();
        }

        /**
         * Any dialog already shown under the tag is dismissed, so only one remains. Only recurring
         * profiles pass their start time, time zone and rule; others open with default arguments.
         */
        private void showRecurrenceDialog(ProfileEvent profile, View v) {
            FragmentManager fm = getFragmentManager();
            RecurrenceDialog recurrenceDialog = (RecurrenceDialog) fm
                    .findFragmentByTag("recurrencePickerDialogFragment");
            if (recurrenceDialog != null) {
                // Dismiss the old dialog so we have a new one.
                recurrenceDialog.dismiss();
            }

            recurrenceDialog = new RecurrenceDialog();

            if (profile.isRecurring()) {
                Bundle b = new Bundle();
                b.putLong("bundle_event_start_time", profile.getStartMillis());
                b.putString("bundle_event_time_zone", AppUtils.getTimeZone(getActivity(), null));
                b.putString("bundle_event_rrule", profile.getRrule());

                recurrenceDialog.setArguments(b);
            }

            recurrenceDialog.setOnRecurrenceSetListener((rrule, time) -> onRecurrenceSet(profile, rrule, time));
            recurrenceDialog.show(fm, "recurrencePickerDialogFragment");
        }

        /**
         * The checkbox has already toggled when the click arrives, so its new state is stored; the
         * toast for the next profile always shows, and the vibration toast only when it was turned
         * on.
         */
        private void onVibrateToggle(ProfileEvent profile, View v) {
            CheckBox cb = (CheckBox) v;

            profile.setVibrateOn(cb.isChecked());
            showNextProfileToast(profile);

            if (profile.isVibrateOn())
                Toast.makeText(getContext(),
                        getString(R.string.string_vibrazione_on),
                        Toast.LENGTH_LONG).show();

        }

        /**
         * Same pattern as onVibrateToggle: the checked state means Wi-Fi off, and the extra toast
         * shows only when it was turned off.
         */
        private void onWifiToggle(ProfileEvent profile, View v) {
            CheckBox cb = (CheckBox) v;

            profile.setWifiOff(cb.isChecked());
            showNextProfileToast(profile);

            if (profile.isWifiOff())
                Toast.makeText(getContext(),
                        getString(R.string.string_wifi_off),
                        Toast.LENGTH_LONG).show();
        }

        /**
         * Same pattern for Bluetooth: checked means off, with the extra toast only when turned
         * off.
         */
        private void onBluetoothToggle(ProfileEvent profile, View v) {
            CheckBox cb = (CheckBox) v;

            profile.setBluetoothOff(cb.isChecked());
            showNextProfileToast(profile);

            if (profile.isBluetoothOff())
                Toast.makeText(getContext(),
                        getString(R.string.string_bluetooth_off),
                        Toast.LENGTH_LONG).show();
        }

        /**
         * Same pattern for mobile data: checked means off, with the extra toast only when turned
         * off.
         */
        private void onDataToggle(ProfileEvent profile, View v) {
            CheckBox cb = (CheckBox) v;

            profile.setDataOff(cb.isChecked());
            showNextProfileToast(profile);

            if (profile.isDataOff())
                Toast.makeText(getContext(),
                        getString(R.string.string_data_off),
                        Toast.LENGTH_LONG).show();
        }

        /**
         * Collapses any open row with animation and marks the new id; the row itself expands when
         * it is bound, since isExpanded then matches. Asking for the id already selected changes
         * nothing.
         */
        void expandProfile(long aProfileId) {
            if (selectedId != aProfileId) {
                ProfileRowHolder vh = expandedRow;
                if (vh != null) {
                    // collapse any expanded row
                    collapseRow(vh, true);
                }
                selectedId = aProfileId;
            }
        }

        /**
         * Builds a new ProfileEvent from the cursor's current row on every bind and attaches it to
         * the holder, so all click lambdas set here act on this bind's profile.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Produces a ProfileEvent object for this row
            final ProfileEvent eventApp = new ProfileEvent(cursor);

            ProfileRowHolder holder;
            if (view.getTag() == null) {
                holder = createHolder(view);
            } else {
                holder = (ProfileRowHolder) view.getTag();
            }
            final ProfileRowHolder viewHolder = holder;
            viewHolder.profile = eventApp;

            // The listener is removed before the state is synced, so binding never calls
            // onEnabledChanged.
            viewHolder.enabledSwitch.setOnCheckedChangeListener(null);

            if (viewHolder.enabledSwitch.isChecked() != eventApp.isEnabled()) {
                // Detach the switch while changing its state, then put it back in place
                ViewGroup viewSwitchParent = (ViewGroup) (viewHolder.enabledSwitch.getParent());
                // The switch goes back at the index it came from, so the row's layout order stays
                // the same.
                int posizione = viewSwitchParent.indexOfChild(viewHolder.enabledSwitch);
                viewSwitchParent.removeView(viewHolder.enabledSwitch);
                viewHolder.enabledSwitch.setChecked(eventApp.isEnabled());
                viewSwitchParent.addView(viewHolder.enabledSwitch, posizione);
            }
            if (selectedIds.contains(viewHolder.profile.getId())) {
                setRowBackground(viewHolder.rowLayout, true);
                setRowAlpha(viewHolder, true);
            } else {
                setRowBackground(viewHolder.rowLayout, false);
                // Rows that are not in the saved set are dimmed according to the switch state that
                // was just synced.
                setRowAlpha(viewHolder, viewHolder.enabledSwitch.isChecked());
            }

            // Set the start time
            viewHolder.startTime.setTime(eventApp.getStartClock().getHour(), eventApp.getStartClock().getMinute());
            viewHolder.startTime.setClickable(true);
            viewHolder.startTime.setOnClickListener(v -> onStartClick(viewHolder, v));

            // Set the End time
            viewHolder.endTime.setTime(eventApp.getEndClock().getHour(), eventApp.getEndClock().getMinute());
            viewHolder.endTime.setClickable(true);
            viewHolder.endTime.setOnClickListener(v -> onEndClick(viewHolder, v));

            // The highlight color on the title and background is applied on top of the selection
            // styling above; collapseRow keeps this background for highlighted profiles.
            if (eventApp.isHighlighted()) {
                viewHolder.titleLabel.setTextColor(AppUtils.getColor(R.color.colore_floating_Button, getContext()));
                setRowBackground(viewHolder.rowLayout, true);
            } else {
                viewHolder.titleLabel.setTextColor(AppUtils.getColor(R.color.bianco, getContext()));
            }

            CompoundButton.OnCheckedChangeListener onCheckedChangeListener =
                    (v, isChecked) -> onEnabledChanged(viewHolder, eventApp, v, isChecked);

            viewHolder.enabledSwitch.setOnCheckedChangeListener(onCheckedChangeListener);

            viewHolder.recurrenceText.setText(eventApp.getRecurrenceText(getActivity()));

            if (viewHolder.profile.isRecurring()) {
                // Recurring profile, show the days
                viewHolder.tomorrowLabel.setVisibility(View.GONE);
                viewHolder.daysLabel.setVisibility(View.VISIBLE);
                viewHolder.daysLabel.setText(eventApp.getRecurrenceText(getActivity()));
                viewHolder.daysLabel.setOnClickListener(v -> onSummaryClick(viewHolder, v));
            } else {
                // One time profile
                viewHolder.daysLabel.setVisibility(View.GONE);
                viewHolder.tomorrowLabel.setVisibility(View.VISIBLE);
                String timeLabel = eventApp.getTimeLabel();
                // "NOW" shows the now text, "TODAY" the today text, and any other value the
                // tomorrow text.
                String label = !timeLabel.equals("NOW")
                        ? !timeLabel.equals("TODAY")
                        ? ProfileListFragment.this.getResources().getString(R.string.tomorrow)
                        : ProfileListFragment.this.getResources().getString(R.string.today)
                        : ProfileListFragment.this.getResources().getString(R.string.now);
                viewHolder.tomorrowLabel.setText(label);
            }

            // A bound open row becomes expandedRow, so a later expansion elsewhere can collapse it
            // even after recycling. expandRow then runs without animation; since selectedId
            // already matches, fade would be cleared anyway.
            boolean isExpanded = isExpanded(eventApp);
            if (isExpanded) {
                expandedRow = viewHolder;
            }

            viewHolder.expandArea.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
            viewHolder.deleteButton.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
            viewHolder.summaryView.setVisibility(isExpanded ? View.GONE : View.VISIBLE);
            viewHolder.hairline.setVisibility(isExpanded ? View.GONE : View.VISIBLE);
            viewHolder.arrowView.setRotation(isExpanded ? 180 : 0);

            if (isExpanded) {
                expandRow(viewHolder, false);
            }

            viewHolder.arrowView.setOnClickListener(v -> onArrowClick(eventApp, viewHolder, v));
            // A title of only spaces counts as empty and shows the placeholder; a real title gets
            // two trailing spaces, and only then is a click handler set on it.
            if (!eventApp.getTitle().trim().isEmpty()) {
                viewHolder.titleLabel.setText(String.format("%s  ", eventApp.getTitle()));
                viewHolder.titleLabel.setVisibility(View.VISIBLE);
                viewHolder.titleLabel.setContentDescription(
                        ProfileAdapter.this.context.getResources().getString(R.string.string_label_description) + " " + eventApp.getTitle());
                viewHolder.titleLabel.setOnClickListener(v -> onTitleClick(viewHolder, v));
            } else {
                viewHolder.titleLabel.setVisibility(View.VISIBLE);
                viewHolder.titleLabel.setText(getString(R.string.string_senza_titolo));
            }

            viewHolder.deleteButton.setOnClickListener(v -> onDeleteClick(eventApp, v));

            viewHolder.rowLayout.setOnClickListener(v -> onRowClick(eventApp, viewHolder, v));

            // Add location button
            viewHolder.addLocationButton.setOnClickListener(new View.OnClickListener() {

                // Needs network access; otherwise a toast explains why and nothing opens.
                private void searchLocation() {
                    if (!AppUtils.isNetworkAvailable(getContext())) {
                        Toast.makeText(getContext(), R.string.string_msg_errore_conn, Toast.LENGTH_LONG).show();
                        return;
                    }
                    ThreadUtils.run(() -> showSearchDialog());
                }

                // Shows a cancelable progress dialog, kept in the static field, and then opens the
                // location screen.
                private void showSearchDialog() {
                    if (SdkVersion.isLollipopOrNewer()) {
                        progressDialog = new ProgressDialog(getContext(), R.style.AlertDialog);
                    } else {
                        progressDialog = new ProgressDialog(getContext());
                    }

                    progressDialog.setTitle(getString(R.string.string_loading));
                    progressDialog.setMessage(getString(R.string.string_searching));
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setCancelable(true);
                    progressDialog.show();

                    openLocationScreen();
                }

                private void onHintDialogClick(View dialogView, DialogInterface dialog, int which) {
                    // Checked box: do not show the hint again
                    if (dialogView != null && ((CheckBox) dialogView.findViewById(R.id.dialog_checkBox)).isChecked()) {
                        // A ticked box stores false with setLocationHintShown; an unticked one
                        // leaves the preference as it is. The search continues either way.
                        AppPreferences.setLocationHintShown(getContext(), false);
                    }
                    dialog.cancel();
                    searchLocation();
                }

                private void openLocationScreen() {
                    ActivityLocation.setOpenedFromList(false);
                    startActivity(new Intent(getContext(), ActivityLocation.class));
                }

                @Override
                public void onClick(View view) {

                    // Free versions allow 2 stored locations; with 2 or more the premium dialog
                    // shows and no search starts.
                    if (AppUtils.isFreeVersion(getContext())
                            && LocationStore.count(getContext().getContentResolver()) >= 2) {
                        NotificationHelper.showPremiumInfoDialog(getContext(),
                                getContext().getString(R.string.string_attenzione),
                                getContext().getString(R.string.string_dialog_freeVersion_max_location),
                                AppUtils.getDrawable(R.drawable.ic_attenzione, getContext()));
                        return;
                    }

                    // When the hint is due, the search waits for the dialog's positive button;
                    // without an inflater the dialog gets a null view and the checkbox step is
                    // skipped.
                    if (AppPreferences.shouldShowLocationHint(getContext())) {
                        LayoutInflater layoutInflater = (LayoutInflater) getContext()
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View hintView = null;
                        if (layoutInflater != null) {
                            hintView = layoutInflater.inflate(R.layout.inflate_alertdialog_con_checkbox, null, false);
                        }
                        final View dialogView = hintView;
                        DialogInterface.OnClickListener btnPositiveListener =
                                (dialog, which) -> onHintDialogClick(dialogView, dialog, which);
                        NotificationHelper.showMessageDialog(ProfileAdapter.this.context, hintView, btnPositiveListener,
                                getString(R.string.string_msg_posizione));
                    } else {
                        searchLocation();
                    }
                }
            });

            // The spinner is set only for profiles with a location id above 0, by finding the
            // stored location name in the row's adapter.
            if (eventApp.getDbId() > 0L) {
                Spinner locationSpinner = viewHolder.locationSpinner;
                int spinnerPosition = ((ArrayAdapter<String>) locationSpinner.getAdapter())
                        .getPosition(eventApp.getLocationName());
                locationSpinner.setSelection(spinnerPosition);
            }

            // Reacts only to selections made by the user touching the spinner
            class LocationSelectionListener implements AdapterView.OnItemSelectedListener, View.OnTouchListener {

                /**
                 * The spinner also reports selections made by code, such as the setSelection
                 * above. The flag is set on touch and cleared after one handled selection, so only
                 * choices the user makes change the profile.
                 */
                private boolean userSelect = false;

                @Override
                public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
                    if (userSelect) {
                        // Position 0 clears the location id to 0; any other name is looked up in
                        // LocationStore, and a name with no match leaves the id unchanged.
                        if (position == 0) {
                            eventApp.setDbId(0L);
                        } else {
                            String selItem = adapter.getItemAtPosition(position).toString();

                            LocationData loc = LocationStore.findByName(getContext().getContentResolver(), selItem);
                            if (loc != null)
                                eventApp.setDbId(loc.id);
                        }

                        showNextProfileToast(eventApp);
                        userSelect = false;
                    }
                }

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // performClick on release keeps click handling consistent for accessibility;
                    // returning false lets the spinner still get the touch and open.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        v.performClick();
                    }
                    ((Spinner) v).getSelectedItemPosition();
                    userSelect = true;
                    return false;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                }
            }

            LocationSelectionListener locationSelectionListener = new LocationSelectionListener();
            viewHolder.locationSpinner.setOnItemSelectedListener(locationSelectionListener);
            viewHolder.locationSpinner.setOnTouchListener(locationSelectionListener);
        }

        @Override
        public void changeCursor(Cursor cursor) {
            super.changeCursor(cursor);

            try {
                // Every new cursor, including the null from onLoaderReset, animates the list;
                // errors from the transition are ignored so the swap still happens.
                TransitionManager.beginDelayedTransition(listView, listTransition);
            } catch (Exception ignore) {
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A position the cursor cannot reach returns null.
            if (!getCursor().moveToPosition(position)) {
                return null;
            }

            View retView = convertView;
            if (null == retView) {
                // Views are created only when none is recycled; bindView then fills in both new
                // and reused ones.
                retView = newView(context, getCursor(), parent);
            }
            bindView(retView, context, getCursor());
            return retView;
        }

        /**
         * @return id of expanded profile; -1 if none
         */
        long getExpandedId() {
            return selectedId;
        }

        Bundle getDayMap() {
            return previousDayMap;
        }

        /**
         * Returns the ids of the selected profiles.
         */
        long[] getSelectedIds() {
            // Copies the set into a primitive array for putLongArray; the order follows HashSet
            // iteration, which the restoring set does not need.
            long[] ids = new long[selectedIds.size()];
            int i = 0;
            for (long id : selectedIds) {
                ids[i++] = id;
            }
            return ids;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final View view = inflater.inflate(R.layout.row_list_profili, parent, false);

            // The holder is created here so bindView finds it in the tag on first use.
            createHolder(view);
            return view;
        }

        @Override
        public int getViewTypeCount() {
            // Every row uses the same layout, so the ListView recycles any row view for any
            // position.
            return 1;
        }

        /**
         * getChildAt covers only the child views on screen, so positions past them return null and
         * are skipped; for example with 50 profiles and 8 visible rows only the first 8 children
         * are checked. Returns null when the profile is not on screen.
         */
        private View findRowView(long id) {
            View v;
            ProfileRowHolder vh;
            int count = listView.getCount();
            for (int i = 0; i < count; i++) {
                v = listView.getChildAt(i);
                if (v != null) {
                    vh = (ProfileRowHolder) v.getTag();
                    if (vh != null && vh.profile.getId() == id) {
                        return v;
                    }
                }
            }
            return null;
        }

        /*Holder kept as tag of every profile row*/
        class ProfileRowHolder {

            LinearLayout rowLayout;
            TextView tomorrowLabel;
            CustomTextTime startTime;
            CustomTextTime endTime;

            CompoundButton enabledSwitch;

            TextView daysLabel;
            TextView titleLabel;    // Name of the profile shows here.
            ImageButton deleteButton;
            View summaryView;       // Contains everything but the expandArea; need this so we can fade it out.
            View hairline;
            View arrowView;
            View expandArea;
            /**
             * Replaced on every bind, so it always names the profile the row shows now rather than
             * one it showed before recycling.
             */
            ProfileEvent profile;

            // Expanded area.
            TextView editLabel;
            View collapseExpand;
            CheckBox vibrateCheck;
            CheckBox wifiCheck;
            CheckBox bluetoothCheck;
            CheckBox dataCheck;
            ImageButton addLocationButton;
            Spinner locationSpinner;

            RelativeLayout recurrenceLayout;
            TextView recurrenceText;

            CustomSwitchButton smsSwitch;
            public TextView smsLabel;

            CustomSwitchButton callBlockSwitch;
            CustomSwitchButton exceptionAppsSwitch;
            CustomSwitchButton smsTextSwitch;
            TextView excludedAppsLabel;

        }


    }

}
