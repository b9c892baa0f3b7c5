/*
 * Shows the calendar events that pass the app's filters and lets the user edit those filters and
 * the Microsoft Graph sign-in. The list comes from a CursorLoader with id 100 on
 * EventsContract.CALENDAR_EVENTS_URI, sorted by the column stored in AppPreferences, and is
 * restarted on resume and whenever the sort order changes. The rule switches and key dialogs write
 * the include, exclude and all-day rules to AppPreferences and then call refreshEvents. That
 * method shows a progress bar, registers a listener with ServiceCalendarEventsHandler and asks
 * CalendarFragment to reload; the listener hides the bar and updates the empty-list label. The
 * Graph switch signs in or out through AuthManager: signing in enqueues a sync and shows the
 * account from GraphClient, and signing out deletes stored events and Office 365 calendars.
 */
package com.garvidex.garvidex.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.garvidex.garvidex.activity.ActivitySceltaCalendari;
import com.garvidex.garvidex.activity.ActivityWhiteListCalendario;
import com.garvidex.garvidex.adapter.EventListAdapter;
import com.garvidex.garvidex.calendar.CalendarEvent2;
import com.garvidex.garvidex.calendar.CalendarToFollow;
import com.garvidex.garvidex.customView.CustomSwitchButton;
import com.garvidex.garvidex.free.R;
import com.garvidex.garvidex.graph.AuthManager;
import com.garvidex.garvidex.graph.GraphClient;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.database.EventsContract;
import com.garvidex.garvidex.service.ServiceCalendarEventsHandler;
import com.garvidex.garvidex.utility.AppUtils;
import com.garvidex.garvidex.utility.NotificationHelper;
import com.garvidex.garvidex.utility.SdkVersion;
import com.microsoft.graph.concurrency.ICallback;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.models.extensions.User;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.exception.MsalClientException;
import com.microsoft.identity.client.exception.MsalException;
import com.microsoft.identity.client.exception.MsalServiceException;
import com.microsoft.identity.client.exception.MsalUiRequiredException;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.Timer;
import java.util.TimerTask;

public class EligibleEventsFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

	public static final String TAG = "Garvidex: " + SettingsFragment.class.getSimpleName();

	/**
	 * Collapsed two seconds after the view is created, and again each time the faded area outside
	 * the panel is tapped.
	 */
	public SlidingUpPanelLayout slidingPanel;

	/**
	 * Replaced by setupListView on every onResume and null before the first one, so the loader
	 * callbacks and updateEmptyLabel check for null before touching it.
	 */
	private EventListAdapter adapter;
	private View rootView;
	/**
	 * Shared by the sign-in flow and the wait for a running sync; dismissProgressDialog closes
	 * whichever dialog was created last.
	 */
	private ProgressDialog progressDialog;
	private AuthManager authManager;
	/**
	 * Set only by the callback from createAuthCallback; the silent attempt made on view creation
	 * passes its token straight to GraphClient without storing it here.
	 */
	private String accessToken;
	private CustomSwitchButton microsoftGraphSwitch;

	public static EligibleEventsFragment newInstance() {
		return new EligibleEventsFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		rootView = inflater.inflate(R.layout.fragment_calendar_elegible_events, container, false);

		// Loader id 100 is the same id restarted in onResume and by the order menu; each restart
		// calls onCreateLoader again, so a newly saved sort order takes effect.
		getLoaderManager().initLoader(100, null, this);

		SwitchCompat rule_exclude_switch = (SwitchCompat) rootView.findViewById(R.id.checkbox_rule_exclude);
		SwitchCompat rule_include_switch = (SwitchCompat) rootView.findViewById(R.id.checkbox_rule_include);
		CustomSwitchButton escludi_alldayevents = (CustomSwitchButton) rootView.findViewById(R.id.switch_escludi_tutto_il_giorno);

		rootView.findViewById(R.id.button_order).setOnClickListener(this::showOrderMenu);

		slidingPanel = (SlidingUpPanelLayout) rootView.findViewById(R.id.sliding_layout);
		slidingPanel.setFadeOnClickListener(this::collapsePanel);

		// The TimerTask runs on the timer's own thread, so the collapse is posted to the UI
		// thread, and it is skipped when the fragment has no activity by then.
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				Activity activity = getActivity();
				if (activity != null) {
					activity.runOnUiThread(() -> {
						slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
					});
				}
			}
		}, 2000);


		// Free version: the switches are forced off and the stored rules reset every time the view
		// is created, and both rule titles get the locked format. The listeners are attached only
		// after this block, so these setChecked calls fire no handlers.
		if (AppUtils.isFreeVersion(getContext())) {
			rule_include_switch.setChecked(false);
			rule_exclude_switch.setChecked(false);
			updateIncludeUi(false);
			updateExcludeUi(false);
			escludi_alldayevents.setChecked(false);

			AppPreferences.setIncludeEnabled(false,getContext());
			AppPreferences.setExcludeEnabled(false,getContext());
			AppPreferences.setAllDayExcluded(false,getContext());

			TextView lblIncludiSeContiene = (TextView) rootView.findViewById(R.id.textView564);
			CharSequence sequenzaConTesto = lblIncludiSeContiene.getText();
			lblIncludiSeContiene.setText(AppUtils.formatLockedTitle(getActivity(), sequenzaConTesto));
			TextView lblEscludiSeContiene = (TextView) rootView.findViewById(R.id.textView53);
			sequenzaConTesto = lblEscludiSeContiene.getText();
			lblEscludiSeContiene.setText(AppUtils.formatLockedTitle(getActivity(), sequenzaConTesto));

		} else {
			// Restores the saved state before the listeners exist, so this does not write the
			// preferences back or start a refresh.
			rule_include_switch.setChecked(AppPreferences.isIncludeEnabled(getContext()));
			rule_exclude_switch.setChecked(AppPreferences.isExcludeEnabled(getContext()));
			escludi_alldayevents.setChecked(AppPreferences.isAllDayExcluded(getContext()));
			updateIncludeUi(AppPreferences.isIncludeEnabled(getContext()));
			updateExcludeUi(AppPreferences.isExcludeEnabled(getContext()));
		}

		// The all-day choice has no free-version check, so toggling it is stored and refreshes the
		// events in either version.
		escludi_alldayevents.setOnCustomCheckedChangeListener(this::onAllDayToggled);

		// In the paid version the checked listener stores the state and refreshes; in the free
		// version only the click listener reacts, reverting a new check and showing the premium
		// dialog.
		rule_include_switch.setOnCheckedChangeListener(this::onIncludeChecked);
		rule_include_switch.setOnClickListener(view -> onIncludeClicked(rule_include_switch, view));

		rule_exclude_switch.setOnCheckedChangeListener(this::onExcludeChecked);
		rule_exclude_switch.setOnClickListener(view -> onExcludeClicked(rule_exclude_switch, view));

		rootView.findViewById(R.id.lyt_act_cal_rule_include_keys_button).setOnClickListener(this::onIncludeKeysClicked);
		rootView.findViewById(R.id.lyt_act_cal_rule_exclude_keys_button).setOnClickListener(this::onExcludeKeysClicked);
		microsoftGraphSwitch = (CustomSwitchButton) rootView.findViewById(R.id.microsoft_graph_signin);
		microsoftGraphSwitch.setOnCustomMainLayoutClickListener(this::onGraphSignInClicked);
		microsoftGraphSwitch.setOnCustomSwitchViewClickListener(this::onGraphSwitchClicked);

		authManager = AuthManager.getInstance(getContext());

		// Attempt to load account, if it exists
		authManager.acquireTokenSilent(new AuthenticationCallback() {
			@Override
			public void onSuccess(IAuthenticationResult authenticationResult) {
				microsoftGraphSwitch.setChecked(true);
				microsoftGraphSwitch.setInfoVisibility(View.VISIBLE);
				GraphClient.getInstance().fetchUser(authenticationResult.getAccessToken(), createGraphCallback());
			}

			@Override
			public void onError(MsalException exception) {
				microsoftGraphSwitch.setInfoVisibility(View.GONE);
				microsoftGraphSwitch.setChecked(false);
			}

			@Override
			public void onCancel() {
				microsoftGraphSwitch.setInfoVisibility(View.INVISIBLE);
				microsoftGraphSwitch.setChecked(false);
			}
		});

		CustomSwitchButton Scegli_Calendari_Annulla_Nome = (CustomSwitchButton) rootView.findViewById(R.id.lyt_ActCal_Scegli_Calendari);
		Scegli_Calendari_Annulla_Nome.setOnCustomMainLayoutClickListener(this::onSelectCalendarsClicked);

		return rootView;
	}

	/**
	 * Reached for both user clicks and programmatic setChecked calls, which is why the
	 * free-version guard comes first.
	 */
	private void onIncludeChecked(CompoundButton compoundButton, boolean checked) {
		if (AppUtils.isFreeVersion(getContext())) {
			return;
		}
		AppPreferences.setIncludeEnabled(checked, getContext());
		refreshEvents();
		updateIncludeUi(checked);
	}

	/**
	 * Unchecking the include switch again triggers onIncludeChecked, which returns early in the
	 * free version.
	 */
	private void onIncludeClicked(SwitchCompat rule_include_switch, View view) {
		// Only an attempt to turn the switch on is blocked; turning it off needs no dialog.
		if((AppUtils.isFreeVersion(getContext())) && (rule_include_switch.isChecked())){
			NotificationHelper.showPremiumInfoDialog(
					getContext(),
					getString(R.string.string_attenzione),
					getString(R.string.string_dialog_freeVersion_summary),
					AppUtils.getDrawable(R.drawable.ic_attenzione, getContext()));
			rule_include_switch.setChecked(false);
		}
	}

	private void onExcludeChecked(CompoundButton compoundButton, boolean checked) {
		if (AppUtils.isFreeVersion(getContext())) {
			return;
		}
		AppPreferences.setExcludeEnabled(checked, getContext());
		refreshEvents();
		updateExcludeUi(checked);
	}

	private void onExcludeClicked(SwitchCompat rule_exclude_switch, View view) {
		if ((AppUtils.isFreeVersion(getContext())) && (rule_exclude_switch.isChecked())) {
			NotificationHelper.showPremiumInfoDialog(
					getContext(),
					getString(R.string.string_attenzione),
					getString(R.string.string_dialog_freeVersion_summary),
					AppUtils.getDrawable(R.drawable.ic_attenzione, getContext()));
			rule_exclude_switch.setChecked(false);
		}
	}

	private void onAllDayToggled(CustomSwitchButton customSwitchButton, boolean checked) {
		AppPreferences.setAllDayExcluded(checked, getContext());
		refreshEvents();
	}

	/**
	 * The dialog is prefilled with the stored include key, and the text confirmed with OK goes to
	 * saveIncludeRule.
	 */
	private void onIncludeKeysClicked(View view) {
		InputDialogHelper dialog =
				new InputDialogHelper(
						getActivity(),
						this::saveIncludeRule);

		String title = getString(R.string.string_input_dialog_role_include_title);
		String message = getString(R.string.string_input_dialog_role_message);
		String currentValue = AppPreferences.getIncludeKey(getActivity());
		dialog.show(title, message, currentValue);
	}

	/**
	 * Same flow as the include dialog, using the exclude key and saveExcludeRule.
	 */
	private void onExcludeKeysClicked(View view) {
		InputDialogHelper dialog =
				new InputDialogHelper(
						getActivity(),
						this::saveExcludeRule);

		String title = getString(R.string.string_input_dialog_role_exclude_title);
		String message = getString(R.string.string_input_dialog_role_message);
		String currentValue = AppPreferences.getExcludeKey(getActivity());
		dialog.show(title, message, currentValue);
	}

	/**
	 * Works as a toggle. If a token can be obtained silently the user is signed in, so this click
	 * signs out. Any error is taken to mean there is no usable account and starts sign-in; cancel
	 * does nothing.
	 */
	private void onGraphSignInClicked(CustomSwitchButton customSwitchButton) {
		authManager.acquireTokenSilent(new AuthenticationCallback() {
			@Override
			public void onSuccess(IAuthenticationResult authenticationResult) {
				onSignOutSuccess();
			}

			@Override
			public void onError(MsalException exception) {
				// Need to sign in
				startSignIn();
			}

			@Override
			public void onCancel() {
			}
		});
	}

	private void onGraphSwitchClicked(CustomSwitchButton customSwitchButton) {
		// Force call to OnClick to trigger authentication
		microsoftGraphSwitch.performClick();
	}

	/**
	 * While a sync is running the calendar selection is not opened directly. showLoadingAndWait
	 * runs on the looper of a new HandlerThread, polls until the sync ends, then opens
	 * ActivitySceltaCalendari and quits that looper, ending the thread.
	 */
	private void onSelectCalendarsClicked(CustomSwitchButton customSwitchButton) {
		if (ServiceCalendarEventsHandler.syncRunning) {
			HandlerThread thread = new HandlerThread("ThreadProgressDialog");
			thread.start();
			Handler handler = new Handler(thread.getLooper());
			handler.post(this::showLoadingAndWait);
		} else {
			startActivity(new Intent(getActivity(), ActivitySceltaCalendari.class));
		}
	}

	/**
	 * Stores the chosen sort order and reloads the events.
	 */
	private boolean onOrderMenuItemSelected(MenuItem item) {
		// Each stored value is a column name that onCreateLoader passes as the sort order, and the
		// restart reloads the list in that order.
		switch (item.getItemId()) {
			case R.id.menu_calen_eleg_events_order_name:
				AppPreferences.setOrderBy("nomeEvento", getContext());
				getLoaderManager().restartLoader(100, null, this);
				return true;
			case R.id.menu_calen_eleg_events_order_date:
				AppPreferences.setOrderBy("dataInizioEffettiva", getContext());
				getLoaderManager().restartLoader(100, null, this);
				return true;
			case R.id.menu_calen_eleg_events_order_calendar:
				AppPreferences.setOrderBy("_idCalendario", getContext());
				getLoaderManager().restartLoader(100, null, this);
				return true;
			default:
				return false;
		}
	}

	/**
	 * Both outcomes post their UI work with runOnUiThread, whatever thread calls back, and do
	 * nothing once the fragment has no activity.
	 */
	private ICallback<User> createGraphCallback() {
		return new ICallback<User>() {
			@Override
			public void success(User user) {
				Log.d("AUTH", "User: " + user.displayName);
				// Accounts without a mail address show their userPrincipalName instead.
				String accountName = user.mail != null ? user.mail : user.userPrincipalName;
				if (getActivity() != null) {
					getActivity().runOnUiThread(() -> showAccountInfo(accountName));
				}
			}

			@Override
			public void failure(ClientException ex) {
				Log.e("AUTH", "Error getting /me", ex);
				if (getActivity() != null) {
					getActivity().runOnUiThread(() -> hideProgress());
				}
			}

			private void showAccountInfo(String account) {
				dismissProgressDialog();

				if (microsoftGraphSwitch != null)
				{
					microsoftGraphSwitch.setInfoVisibility(View.VISIBLE);
					microsoftGraphSwitch.setInfoText("Account: "+account);
				}
			}

			private void hideProgress() {
				dismissProgressDialog();
			}
		};
	}

	/**
	 * Used for both the silent and the interactive attempt. On MsalUiRequiredException, or a
	 * client error with code "no_current_account", it starts an interactive attempt with a new
	 * callback of the same kind, so a failed silent attempt moves on to the sign-in screen.
	 */
	private AuthenticationCallback createAuthCallback() {
		return new AuthenticationCallback() {
			@Override
			public void onSuccess(IAuthenticationResult authenticationResult) {
				accessToken = authenticationResult.getAccessToken();
				Log.d("AUTH", "Access token acquired");
				GraphClient.getInstance().fetchUser(accessToken,
						createGraphCallback());
				// updateSignInState(true) shows the signed-in toast and enqueues a calendar sync
				// for the new account.
				updateSignInState(true);
				microsoftGraphSwitch.setChecked(true);
			}

			@Override
			public void onError(MsalException exception) {
                /* Failed to acquireToken */
				if (exception instanceof MsalUiRequiredException) {
					Log.d("AUTH", "Interactive login required");
					authenticateInteractive();
				} else if (exception instanceof MsalClientException) {
					MsalClientException clientException = (MsalClientException) exception;
					if (clientException.getErrorCode().equals("no_current_account")) {
						Log.d("AUTH", "No current account, interactive login required");
						authenticateInteractive();
					} else {
						Log.e("AUTH", "Client error authenticating", exception);
						Toast.makeText(getContext(), exception.getMessage(), Toast.LENGTH_LONG).show();
					}
				} else if (exception instanceof MsalServiceException) {
					Log.e("AUTH", "Service error authenticating", exception);
					Toast.makeText(getContext(), exception.getMessage(), Toast.LENGTH_LONG).show();
				}

				// Runs after every error, including those that just started an interactive
				// attempt: the switch goes off for now and is set on again when that attempt
				// succeeds.
				dismissProgressDialog();
				microsoftGraphSwitch.setChecked(false);
				microsoftGraphSwitch.setInfoVisibility(View.GONE);
			}

			@Override
			public void onCancel() {
				/* User canceled the authentication */
				Log.d("AUTH", "Authentication canceled");
				Toast.makeText(getContext(), "Authentication canceled", Toast.LENGTH_LONG).show();
				dismissProgressDialog();
				microsoftGraphSwitch.setChecked(false);
				microsoftGraphSwitch.setInfoVisibility(View.GONE);
			}
		};
	}

	private void authenticateInteractive() {
		authManager.acquireTokenInteractive(getActivity(),
				createAuthCallback());
	}

	private void authenticateSilently() {
		authManager.acquireTokenSilent(createAuthCallback());
	}

	/**
	 * No dialog exists until one of the show methods has run, hence the null check.
	 */
	private void dismissProgressDialog()
	{
		if (progressDialog != null)
			progressDialog.dismiss();
	}

	/**
	 * Runs on the HandlerThread started by onSelectCalendarsClicked, so Looper.myLooper() below is
	 * that thread's looper. The timer first checks after one second, then every second after that.
	 */
	private void showLoadingAndWait() {
		if (SdkVersion.isLollipopOrNewer()) {
			progressDialog = new ProgressDialog(getActivity(), R.style.AlertDialog);
		} else {
			progressDialog = new ProgressDialog(getActivity());
		}
		progressDialog.setTitle(getString(R.string.string_loading));
		progressDialog.setMessage(getString(R.string.string_searching));
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(true);
		progressDialog.show();

		// The looper of the thread started for this wait, quit once the dialog is closed.
		final Looper looper = Looper.myLooper();
		Timer timer = new Timer();
		// check every second whether the sync has finished, then open the calendar selection
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				if (!ServiceCalendarEventsHandler.syncRunning) {
					if (getActivity() != null) {
						startActivity(new Intent(getActivity(), ActivitySceltaCalendari.class));
					}
					// Cleanup happens whether or not the activity was still there: the timer stops
					// polling, the dialog closes and quitting the looper lets the HandlerThread
					// end.
					timer.cancel();
					progressDialog.cancel();
					looper.quitSafely();
				}
			}
		}, 1000, 1000);
	}

	/**
	 * A bare dialog with no title or message, shown only by startSignIn and closed by the auth and
	 * Graph callbacks through dismissProgressDialog.
	 */
	private void showProgressDialog() {
		if  (SdkVersion.isLollipopOrNewer()) {
			progressDialog = new ProgressDialog(getActivity(), R.style.AlertDialog);
		} else {
			progressDialog = new ProgressDialog(getActivity());
		}
		progressDialog.show();
	}

	/**
	 * Shows the dialog before the silent attempt; if that attempt fails, createAuthCallback moves
	 * on to the interactive one, and the same dialog stays up until a callback dismisses it.
	 */
	private void startSignIn() {
		showProgressDialog();
		authenticateSilently();
	}

	/**
	 * Signing out also clears the synced data, through updateSignInState(false).
	 */
	private void onSignOutSuccess() {
		authManager.signOut();
		updateSignInState(false);
	}

	/**
	 * Called on every resume, so each visit gets a new adapter. It starts with no cursor and the
	 * list stays empty until onLoadFinished hands it the loaded data.
	 */
	private void setupListView() {
		ListView lv = (ListView) rootView.findViewById(R.id.list);

		adapter = new EventListAdapter(
				getActivity(),
				null,
				0,
				true,
				ActivityWhiteListCalendario.class.getName(),
				lv);

		lv.setOnItemClickListener((parent, v, position, id) -> onEventItemClick(parent, v, position, id));
		lv.setAdapter(adapter);
	}

	private void onEventItemClick(AdapterView<?> parent, View v, int position, long id) {
		adapter.handleItemClick(v);
	}


	/**
	 * The progress bar stays visible and the summary hidden until ServiceCalendarEventsHandler
	 * calls the listener registered here, which hides the bar and recomputes the empty label. Each
	 * call registers another listener.
	 */
	private void refreshEvents() {
		rootView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.lbl_summary).setVisibility(View.GONE);
		ServiceCalendarEventsHandler.addListener(context -> onCalendarEventsChanged(context));
		CalendarFragment.refreshCalendarEvents(getActivity());
	}

	/**
	 * Signing in starts a sync of the events. Signing out deletes every stored event and the
	 * followed Office 365 calendars, so none of that account's data stays in the list.
	 */
	private void updateSignInState(boolean signedIn) {
		microsoftGraphSwitch.setChecked(signedIn);
		if (signedIn) {
			Toast.makeText(getContext(), "User successfully signed in", Toast.LENGTH_LONG).show();
			ServiceCalendarEventsHandler.enqueueSync(getActivity(), ServiceCalendarEventsHandler.createIntent(getActivity()));
		} else {
			Toast.makeText(getContext(), "User successfully signed out", Toast.LENGTH_LONG).show();
			microsoftGraphSwitch.setInfoVisibility(View.GONE);
			CalendarEvent2.deleteAll(getContext());
			CalendarToFollow.deleteOffice365Calendars(rootView.getContext().getContentResolver());
		}
	}

	/**
	 * Restarts the loader so changes made elsewhere, such as in the calendar selection, show on
	 * return.
	 */
	@Override
	public void onResume() {
		super.onResume();
		getLoaderManager().restartLoader(100, null, this);
		setupListView();
	}

	/**
	 * A null projection, selection and arguments load every column of every row; only the sort
	 * order comes from preferences, and it is read anew on each restart.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoader(
				rootView.getContext(),
				EventsContract.CALENDAR_EVENTS_URI,
				null,
				null,
				null,
				AppPreferences.getOrderBy(getContext()));
	}

	/**
	 * Drops the adapter's cursor when the loader is reset.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (adapter != null) {
			adapter.changeCursor(null);
		}
	}

	/**
	 * Data delivered before the first setupListView is ignored, because the adapter is still null.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if (adapter != null) {
			adapter.changeCursor(data);
			updateEmptyLabel();
		}
	}

	/**
	 * The popup items map to the sort columns in onOrderMenuItemSelected.
	 */
	private void showOrderMenu(View v) {
		PopupMenu menuShow = new PopupMenu(rootView.getContext(), v);
		menuShow.setOnMenuItemClickListener(this::onOrderMenuItemSelected);

		MenuInflater inflater = menuShow.getMenuInflater();
		inflater.inflate(R.menu.menu_calen_eleg_events_order, menuShow.getMenu());

		menuShow.show();

		// close the menu automatically after ten seconds
		new Handler().postAtTime(menuShow::dismiss, SystemClock.uptimeMillis() + 10000);
	}

	private void collapsePanel(View view) {
		slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
	}

	/**
	 * Left unchanged while a sync is running, so the empty-list text is not shown for a list that
	 * is still being filled. After that, 0 rows shows the label and 1 or more rows hides it;
	 * nothing changes while there is no adapter or cursor.
	 */
	private void updateEmptyLabel() {

		if (ServiceCalendarEventsHandler.syncRunning) {
			return;
		}

		TextView labelSummary = (TextView) rootView.findViewById(R.id.lbl_summary);

		try {
			if (adapter != null && adapter.getCursor() != null) {
				if (adapter.getCursor().getCount() == 0) {
					labelSummary.setVisibility(View.VISIBLE);
				} else {
					labelSummary.setVisibility(View.INVISIBLE);
				}
			}
		} catch (Exception ex){
			labelSummary.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Called by ServiceCalendarEventsHandler when it has finished, so the view update is posted to
	 * the UI thread and skipped once the fragment has no activity.
	 */
	private void onCalendarEventsChanged(Context context) {
		if (getActivity() != null) {
			getActivity().runOnUiThread(this::hideProgressAndUpdate);
		}
	}

	private void hideProgressAndUpdate() {
		updateEmptyLabel();
		rootView.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
	}

	/**
	 * Stores the new key, redraws the summary so it shows that key, and reloads the events only
	 * when the include rule is enabled.
	 */
	private void saveIncludeRule(String value) {
		AppPreferences.setIncludeKey(value, getActivity());
		updateIncludeUi(AppPreferences.isIncludeEnabled(getContext()));
		if (AppPreferences.isIncludeEnabled(getActivity())) {
			refreshEvents();
		}
	}

	/**
	 * The summary is the fixed text followed by the key in brackets. For example, with the key
	 * "work" it reads "<summary> [work]", greyed out when the rule is disabled.
	 */
	private void updateIncludeUi(boolean value) {
		if (value) {
			rootView.findViewById(R.id.textView564).setEnabled(true);
			rootView.findViewById(R.id.textView565).setEnabled(true);
		} else {
			rootView.findViewById(R.id.textView564).setEnabled(false);
			rootView.findViewById(R.id.textView565).setEnabled(false);
		}

		TextView lblIncludiSeContiene = (TextView) rootView.findViewById(R.id.textView565);
		String sequenza = getString(R.string.string_includi_se_contiene_summary);
		String sequenzaConTesto =
				sequenza +
				" [" +
				AppPreferences.getIncludeKey(getActivity()) +
				"]";
		lblIncludiSeContiene.setText(AppUtils.formatSummary(getActivity(), sequenzaConTesto, value));
	}

	/**
	 * Mirrors saveIncludeRule for the exclude key: store it, redraw the summary, then refresh only
	 * if the exclude rule is enabled.
	 */
	private void saveExcludeRule(String value) {
		AppPreferences.setExcludeKey(value, getActivity());
		updateExcludeUi(AppPreferences.isExcludeEnabled(getContext()));
		if (AppPreferences.isExcludeEnabled(getActivity())) {
			refreshEvents();
		}
	}

	/**
	 * Same layout as updateIncludeUi: both exclude labels follow the enabled state, and the
	 * summary reads "<summary> [key]" with the stored exclude key.
	 */
	private void updateExcludeUi(boolean value) {
		if (value) {
			rootView.findViewById(R.id.textView53).setEnabled(true);
			rootView.findViewById(R.id.textView54).setEnabled(true);
		} else {
			rootView.findViewById(R.id.textView53).setEnabled(false);
			rootView.findViewById(R.id.textView54).setEnabled(false);
		}

		TextView lblEscludiSeContiene = (TextView) rootView.findViewById(R.id.textView54);
		String sequenza = getString(R.string.string_escludi_se_contiene_summary);
		String sequenzaConTesto =
				sequenza +
				" [" +
				AppPreferences.getExcludeKey(getActivity()) +
				"]";
		lblEscludiSeContiene.setText(
				AppUtils.formatSummary(getActivity(),
						sequenzaConTesto, value));
	}

	/**
	 * Receives the text confirmed in the input dialog.
	 */
	private interface InputListener {
		/**
		 * Called when the user confirms the dialog.
		 *
		 * @param input The entered text.
		 */
		void onInput(String input);
	}

	/**
	 * Simple dialog with an EditText prefilled with the current value.
	 */
	private static class InputDialogHelper {
		private final Context activity;
		final InputListener listener;

		InputDialogHelper(Context context, InputListener listener) {
			activity = context;
			this.listener = listener;
		}

		/**
		 * The text is passed exactly as typed, without trimming, and an empty string is passed on
		 * too.
		 */
		private void onOkClicked(EditText input, DialogInterface dialog, int whichButton) {
			listener.onInput(input.getText().toString());
		}

		/**
		 * Enter input | OK/Cancel dialog using caller as listener for result.
		 */
		void show(String title, String message, String currentValue) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialog);
			// Create EditText
			EditText input = new EditText(activity);
			input.setText(currentValue);
			input.setInputType(InputType.TYPE_CLASS_TEXT);
			// Puts the cursor at the end of the prefilled value, so typing appends to it.
			input.setSelection(input.length());

			builder.setIcon(R.mipmap.ic_launcher);
			builder.setTitle(title);
			builder.setMessage(message);
			builder.setCancelable(true);
			builder.setView(input);
			builder.setPositiveButton(
					"OK",
					(dialog, whichButton) -> onOkClicked(input, dialog, whichButton));
			builder.setNegativeButton(
					activity.getString(R.string.string_btAnnulla),
					(dialog, whichButton) -> {
						// Cancel closes the dialog without calling the listener, leaving the
						// stored value unchanged.
						dialog.cancel();
					});

			// Create dialog
			builder.create().show();
		}
	}
}
