/*
 * Keeps a list of whitelist entries, each tying a contact, a contact group or all incoming calls
 * to a calendar event, stored through the content provider at
 * EventsContract.CONTENT_URI_WHITELIST_CALENDAR. Loader 0 reads the rows in the stored sort order
 * and hands them to a CursorAdapter that setupList rebuilds on every resume. Rows are switched on
 * or off, deleted after a snackbar confirmation, or linked to another event by tapping them. New
 * entries go through a popup menu, then the contact picker (request 1001) or the group chooser
 * (1002), then the event chooser (request 123). The static updateMode flag tells onActivityResult
 * whether that last result inserts a new row or updates an existing one.
 */
package com.garvidex.garvidex.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.garvidex.garvidex.customView.PermissionDialog;
import com.garvidex.garvidex.database.EventsContract;
import com.garvidex.garvidex.free.R;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.ui.SnackbarHelper;
import com.garvidex.garvidex.calendar.EventTrigger;
import com.garvidex.garvidex.calendar.CalendarEvent2;
import com.garvidex.garvidex.service.ServiceCalendarEventsHandler;
import com.garvidex.garvidex.service.ServiceEventsHandler;
import com.garvidex.garvidex.utility.AppUtils;
import com.garvidex.garvidex.utility.AlarmScheduler;
import com.garvidex.garvidex.utility.ContactHelper;
import com.garvidex.garvidex.utility.StringUtils;
import com.garvidex.garvidex.utility.AppLogger;
import com.garvidex.garvidex.utility.NotificationHelper;
import com.garvidex.garvidex.utility.PermissionUtils;
import com.garvidex.garvidex.utility.SdkVersion;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the loader callbacks so the list is filled from a background query and reloaded when
 * the sort order changes.
 */
public class ActivityWhiteListCalendario extends ActivityBase implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Set to true by openEventPicker and to false by chooseAllCalls, onContactPicked and
     * onGroupPicked. Request 123 in onActivityResult reads it to choose between updating a row and
     * inserting one. Because it is static, every instance of the activity shares it.
     */
    private static boolean updateMode;
    /**
     * Replaced by a new adapter on each onResume and null before the first one, so loader
     * callbacks check it for null.
     */
    private CursorAdapter adapter;
    /**
     * Taken from initLoader in onCreate. onResume force-loads it so rows changed while the
     * activity was paused are read again.
     */
    private Loader<Cursor> cursorLoader;
    private ListView listView;
    private PopupMenu popupMenu;
    /**
     * Static, so a denial that arrives while the snackbar is still showing does not stack a second
     * one.
     */
    private static SnackbarHelper permissionSnackbar;
    /**
     * Receives the row id when switching a row on is refused because permissions are missing.
     */
    private String pendingRowId;
    /**
     * Created and shown on the HandlerThread started for a row tap, then cancelled from the timer
     * thread once syncing ends.
     */
    private ProgressDialog progressDialog;
    private final View.OnClickListener addClickListener = this::showAddPopup;
    /**
     * On Marshmallow and later, the method returns before any menu is built when
     * PermissionUtils.checkPermissions refuses request 1943. The storage dialog appears when its
     * preference is on or Android asks for a rationale. The popup is then built and shown either
     * way.
     */
    private void showAddPopup(View v) {
        if (AppUtils.isMarshmallowOrLater()) {
            if (!PermissionUtils.checkPermissions(this, 1943))
                return;
            if (AppPreferences.isExternalStorageDialogEnabled(this) || ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.READ_EXTERNAL_STORAGE")) {
                // The decline callback, showPopupMenu, reads the popupMenu field. That field is
                // assigned a few lines below, before any button of the dialog can be pressed.
                new PermissionDialog(this, R.string.string_autorizzazioni_external_data, "DIALOG_EX_STORAGE_PERMISSION"
                        , null
                        , this::requestExternalStoragePermission
                        , this::showPopupMenu).show();
            }
        }
        popupMenu = new PopupMenu(this, v);
        popupMenu.setOnMenuItemClickListener(this::onAddMenuItemClick);
        MenuInflater menuInflater = popupMenu.getMenuInflater();
        menuInflater.inflate(R.menu.menu_scegli_tipo_ins, popupMenu.getMenu());
        // Counts the whitelist rows only to decide whether the fourth menu item is usable. A null
        // cursor counts as empty.
        Cursor cursor = getContentResolver().query(EventsContract.CONTENT_URI_WHITELIST_CALENDAR, null, null, null, null);
        if (cursor == null || cursor.getCount() == 0) {
            MenuItem menuItem = popupMenu.getMenu().getItem(3);
            menuItem.setEnabled(false);
        }
        if (cursor != null)
            cursor.close();
        popupMenu.show();
        // Posted to the main looper. The menu closes 5000 ms after it opens, whether or not the
        // user has picked anything.
        new Handler().postAtTime(popupMenu::dismiss, SystemClock.uptimeMillis() + 5000);
    }

    /**
     * A tap relinks the tapped row to another calendar event. The id is the row's id from the
     * adapter's cursor. While ServiceCalendarEventsHandler.syncRunning is set, the picker opens
     * only after syncing ends.
     */
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (ServiceCalendarEventsHandler.syncRunning) {
                // Each tap during a sync starts its own thread and looper. The progress dialog is
                // built on that thread, and the looper is quit when the picker opens.
                HandlerThread handlerThread = new HandlerThread("ThreadProgressDialog");
                handlerThread.start();
                Handler mHandler = new Handler(handlerThread.getLooper());
                mHandler.post(() -> showProgressThenPick(id));
            } else {
                openEventPicker(id);
            }
        }

        // Runs on the tap's HandlerThread, not on the main thread. A Timer polls the static sync
        // flag until it clears. It then opens the picker, stops itself, closes the dialog and ends
        // the looper.
        private void showProgressThenPick(long id) {
            if (SdkVersion.isLollipopOrNewer())
                progressDialog = new ProgressDialog(ActivityWhiteListCalendario.this, R.style.AlertDialog);
            else
                progressDialog = new ProgressDialog(ActivityWhiteListCalendario.this);
            progressDialog.setTitle(getString(R.string.string_loading));
            progressDialog.setMessage(getString(R.string.string_searching));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(true);
            progressDialog.show();
            // The looper of the thread started for this tap, quit once the picker opens.
            Looper looper = Looper.myLooper();
            Timer timer = new Timer();
            TimerTask tt = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's own thread. If the flag stays set, the task repeats
                    // every second and the dialog stays up unless the user cancels it.
                    if (!ServiceCalendarEventsHandler.syncRunning) {
                        openEventPicker(id);
                        timer.cancel();
                        progressDialog.cancel();
                        looper.quitSafely();
                    }
                }
            };
            // First check after 1000 ms, then one every 1000 ms. The timer is cancelled on the
            // first run that finds the flag cleared.
            timer.scheduleAtFixedRate(tt, 1000, 1000);
        }
    };
    /**
     * Handles taps on a row's avatar. The cursor is moved to the row that owns the tapped view and
     * read by column position. Position 3 holds the contact id and position 7 the group id. A
     * contact id of 0 marks a non-contact row, whose group members are listed. Otherwise the
     * contact is opened in the contacts app.
     */
    private final View.OnClickListener avatarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // getPositionForView returns -1 for a view that is not part of the list anymore, and
            // then nothing happens.
            if (listView.getPositionForView(v) == -1)
                return;
            adapter.getCursor().moveToPosition(listView.getPositionForView(v));

            long idContatto = adapter.getCursor().getLong(3);
            if (idContatto == 0) {
                long idGruppo = adapter.getCursor().getLong(7);
                // A row whose contact id and group id are both 0 gets no reaction to an avatar
                // tap.
                if (idGruppo != 0) {
                    showContactGroupsDialog(idGruppo);
                }
            } else {
                Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, idContatto);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        }
    };
    /**
     * Attached to each row's switch in bindView, so v is the switch, and findViewById on it
     * returns the switch itself. The checked state has already flipped when onClick runs.
     * Switching on requires the permission check to pass. If it fails, the switch is flipped back
     * and nothing is written.
     */
    private final View.OnClickListener toggleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int positionForView = listView.getPositionForView(v);
            // getItemId gives the _id of the row at that position in the adapter's cursor.
            String id = Long.toString(adapter.getItemId(positionForView));

            ContentValues values = new ContentValues();
            SwitchCompat activeSwitch = v.findViewById(R.id.ckb_Attivato_row_List_Eccezioni);
            if (activeSwitch.isChecked()) {
                if (AppUtils.isMarshmallowOrLater()) {
                    if (!PermissionUtils.checkPermissions(ActivityWhiteListCalendario.this, 1943)) {
                        pendingRowId = id;
                        ((SwitchCompat) v).setChecked(false);
                        return;
                    }
                }
                values.put("attivato", 1);
            } else {
                values.put("attivato", 0);
            }

            // Updates a single row by appending its id to the table URI, so id 42 addresses
            // CONTENT_URI_WHITELIST_CALENDAR/42. The attivato column holds 1 for on and 0 for off.
            getContentResolver().update(android.net.Uri.parse(EventsContract.CONTENT_URI_WHITELIST_CALENDAR + "/" + id), values, null, null);
            if (activeSwitch.isChecked()) {
                SnackbarHelper.show(v, ActivityWhiteListCalendario.this.getString(R.string.string_6), null, 2000, null);
            } else {
                SnackbarHelper.show(v, ActivityWhiteListCalendario.this.getString(R.string.string_7), null, 2000, null);
            }
        }
    };
    /**
     * A long press does not delete at once. It offers a snackbar, and returning true consumes the
     * press so no item click follows.
     */
    private final AdapterView.OnItemLongClickListener itemLongClickListener = (parent, view, position, id) -> confirmDelete(parent, view, position, id);

    private boolean confirmDelete(AdapterView<?> parent, View view, int position, long id) {
        // The row id is captured as a string for the snackbar's OK action. The user has 5000 ms to
        // confirm before the offer goes away.
        String rowId = String.valueOf(id);
        SnackbarHelper.show(parent
                , getString(R.string.string_1)
                , SnackbarHelper.SnackbarAction.create(() -> deleteException(rowId, view), getString(R.string.string_ok))
                , 5000
                , null);
        return true;
    }

    /**
     * Asks for storage access with request code 1956 and turns the preference off. From then on,
     * the dialog in showAddPopup depends only on Android's rationale check.
     */
    private void requestExternalStoragePermission() {
        PermissionUtils.requestStoragePermission(this, 1956);
        AppPreferences.setExternalStorageDialogEnabled(this, false);
    }

    /**
     * The dialog's decline path, which shows the menu that showAddPopup already built.
     */
    private void showPopupMenu() {
        popupMenu.show();
    }

    /**
     * Registered on the adapter in onResume and removed in onPause. When the list data changes
     * while the events service runs and a calendar event is active, the pending alarm is cancelled
     * and a new CALENDAR_EVENT trigger is scheduled.
     */
    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            AppLogger.logInfo(ActivityWhiteListCalendario.this, "ActivityWhiteListCalendario", "DataSet whitelist onChanged!!!");
            final Context contextIn = ActivityWhiteListCalendario.this;
            if (ServiceEventsHandler.isServiceRunning(contextIn) && CalendarEvent2.hasRunning(contextIn.getContentResolver())) {
                AlarmScheduler.cancel();
                AlarmScheduler.schedule(contextIn, EventTrigger.TriggerType.CALENDAR_EVENT, null);
            }
        }
    };

    /**
     * Wires up the action bar and the add and sort buttons, hides the SMS options and starts
     * loader 0. The adapter does not exist yet, so a load that finishes before onResume only
     * updates the empty-list label.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_whitelist_calendario);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setElevation(0);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(AppUtils.getActionBarTitle(this, R.string.string_lbl_white_list_calendario));
            Drawable dr = AppUtils.getDrawable(R.drawable.ic_back, this);
            getSupportActionBar().setHomeAsUpIndicator(dr);
        }

        findViewById(R.id.actEccCal_button_add).setOnClickListener(addClickListener);
        findViewById(R.id.actEccCal_button_order).setOnClickListener(v -> showOrderMenu(v));
        findViewById(R.id.layout_sms_options).setVisibility(View.GONE);
        cursorLoader = LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    /**
     * Handles the add menu. In the free version, groups are refused silently and contacts are
     * capped at 3 rows. For example, with 3 rows listed, getCount() is 3, so the premium dialog
     * opens instead of the picker. Clearing the whitelist asks for confirmation first. After that
     * case, the method falls through and returns false.
     */
    private boolean onAddMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item_inserisci_gruppo:
                if (AppUtils.isFreeVersion(this)) {
                    return false;
                }

                // The result comes back under request 1002 and goes to onGroupPicked.
                startActivityForResult(new Intent(this, ActivitySceltaGruppi.class), 1002);
                return true;
            case R.id.item_inserisci_contatto:
                if (AppUtils.isFreeVersion(this)) {
                    // getCount counts every listed row, including group and all-calls rows, so
                    // those count toward the free-version cap.
                    if (adapter.getCount() >= 3) {
                        NotificationHelper.showPremiumInfoDialog(this, getString(R.string.string_attenzione), getString(R.string.string_dialog_freeVersion_max_eccezioni), AppUtils.getDrawable(R.drawable.ic_attenzione, this));
                        return false;
                    }
                }
                addContact();
                return true;
            case R.id.item_all_incoming_calls:
                chooseAllCalls();
                return true;
            case R.id.item_clear_whitelist:
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
                builder.setTitle(StringUtils.toSpannable(getString(R.string.string_attenzione)));
                builder.setMessage(StringUtils.toSpannable(getString(R.string.string_1)));
                builder.setCancelable(true);
                builder.setPositiveButton(
                        "OK", (dialogInterface, which) -> deleteAllExceptions(dialogInterface, which));
                builder.setNegativeButton(
                        getString(R.string.string_btAnnulla), (dialogInterface, which) -> dialogInterface.dismiss());
                builder.show();
                break;
        }
        return false;
    }

    /**
     * The row is deleted before any feedback is shown. An IllegalArgumentException from showing
     * the snackbar on the pressed row's view is ignored, so the delete stands.
     */
    private void deleteException(String rowId, View view) {
        getContentResolver().delete(android.net.Uri.parse(EventsContract.CONTENT_URI_WHITELIST_CALENDAR + "/" + rowId), null, null);
        try {
            SnackbarHelper.show(view
                    , getString(R.string.string_2)
                    , null
                    , 2000
                    , null);
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * Calls delete on the table URI with no selection, then closes the confirmation dialog.
     */
    private void deleteAllExceptions(DialogInterface dialogInterface, int which) {
        getContentResolver().delete(EventsContract.CONTENT_URI_WHITELIST_CALENDAR, null, null);
        dialogInterface.dismiss();
    }

    /**
     * Saves the column name to sort by, then restarts loader 0. onCreateLoader reads the new order
     * from preferences.
     */
    private boolean onOrderMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_act_ecc_order_events:
                AppPreferences.setWhitelistCalendarOrder("_idEventoCalendario", this);
                LoaderManager.getInstance(this).restartLoader(0, null, this);
                return true;
            case R.id.menu_act_ecc_order_name:
                AppPreferences.setWhitelistCalendarOrder("persona", this);
                LoaderManager.getInstance(this).restartLoader(0, null, this);
                return true;
        }
        return false;
    }

    /**
     * Only loader id 0 exists. The stored preference is passed as the SQL sort order, either
     * "_idEventoCalendario" or "persona" as set by onOrderMenuItemClick.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        if (i == 0) {
            return new CursorLoader(
                    ActivityWhiteListCalendario.this,
                    EventsContract.CONTENT_URI_WHITELIST_CALENDAR,
                    null,
                    null,
                    null,
                    AppPreferences.getWhitelistCalendarOrder(ActivityWhiteListCalendario.this));
        }
        return null;
    }


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (adapter != null) {
            // changeCursor closes the adapter's previous cursor, so each load's cursor is closed
            // once a newer one arrives.
            adapter.changeCursor(data);
        }
        // Runs even when the adapter is still null. The label is set by its own query, not by the
        // loaded cursor.
        updateEmptyLabel();
    }

    /**
     * Removes the cursor from the adapter so the list stops referring to it once the loader
     * releases it.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (adapter != null) {
            adapter.changeCursor(null);  //swap out the old cursor
        }
    }

    /**
     * resultCode is not read, and an absent Intent is treated as nothing to do. Request 123
     * carries the event chooser's answer. Request 1001 carries a picked contact, and 1002 a chosen
     * group, and both lead on to the event chooser.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0:
                Toast.makeText(this, getString(R.string.string_errore), Toast.LENGTH_LONG).show();
                break;
            case 123:   //ActivitySceltaEventi
                if (!updateMode && data != null) {
                    insertException(data);
                } else if (data != null) {
                    updateEventForException(data);
                }
                break;
            case 1001:
                if (data == null) {
                    return;
                }
                try {
                    // A picked contact URI ends in the contact id, so .../contacts/57 gives "57".
                    // Any exception from reading it is only logged.
                    onContactPicked(data.getData().getLastPathSegment());
                } catch (Exception ex) {
                    AppLogger.logInfo(this, "FragmCalendario", ex.getMessage());
                }
                break;
            case 1002:
                if (data == null) {
                    return;
                }
                // The group id comes under the key built from the package name plus ".ID", the
                // group name under "nomeGruppo".
                onGroupPicked(data.getExtras().getString(getPackageName() + ".ID"), data.getExtras().getString("nomeGruppo"));
                break;
            default:
                break;
        }
    }

    /**
     * Names and photos are refreshed first, so the load forced next reads the updated rows.
     */
    @Override
    public void onResume() {
        super.onResume();

        refreshPersonNames();
        if (cursorLoader != null)
            cursorLoader.forceLoad();
        else
            cursorLoader = LoaderManager.getInstance(this).restartLoader(0, null, this);

        // Builds a new adapter with no cursor. The cursor arrives through onLoadFinished. The
        // observer goes on this new adapter, which is the one onPause later removes it from.
        setupList();
        adapter.registerDataSetObserver(dataSetObserver);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume. Both use the same adapter, since the field
        // changes only in setupList.
        adapter.unregisterDataSetObserver(dataSetObserver);
    }

    //Imposto le informazioni aggiuntive nella listView
    private void setupList() {
        listView = findViewById(R.id.list_Eccezioni_Calendario);
        // Flags 0 means the adapter does not watch the cursor itself. Fresh data comes only from
        // the loader.
        adapter = new CursorAdapter(this, null, 0) {

            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                return getLayoutInflater().inflate(R.layout.row_list_whitelist, parent, false);
            }

            // Columns are looked up by name. Rows with attivato 0 get disabled views and grey
            // icons. The photo_uri value "iconaGruppi" marks group and all-calls rows and selects
            // the group icon. A null photo gives the default contact icon. Any other value is
            // loaded with Picasso, and disabled rows get a light grey filter over the photo.
            @Override
            public void bindView(View view, Context context, Cursor mCursor) {
                // Find the columns of interest, extract the values, and fill the TextViews
                CircleImageView civ_contatto = view.findViewById(R.id.CircleImageView);
                String mPhotoUri = mCursor.getString(mCursor.getColumnIndex("photo_uri"));

                // Clears any filter left on a recycled row view before deciding whether this row
                // needs one.
                civ_contatto.setColorFilter(null);
                TextView nome = view.findViewById(R.id.txt_Contatto_Row_List_Eccezioni);
                if (mCursor.getInt(mCursor.getColumnIndex("attivato")) == 0) {

                    nome.setText(mCursor.getString(mCursor.getColumnIndex("persona")));
                    nome.setEnabled(false);
                    civ_contatto.setEnabled(false);

                    if (mPhotoUri != null) {
                        if (mPhotoUri.equals("iconaGruppi")) {
                            civ_contatto.setImageResource(R.drawable.ic_gruppi_disabled);
                        } else {
                            Picasso.get().load(android.net.Uri.parse(mPhotoUri)).noFade().into(civ_contatto);
                            civ_contatto.setColorFilter(AppUtils.getColor(R.color.grigio_molto_chiaro,context));
                        }
                    } else {
                        civ_contatto.setImageResource(R.drawable.ic_contatto_disabled);
                    }
                } else {
                    nome.setText(mCursor.getString(mCursor.getColumnIndex("persona")));
                    nome.setEnabled(true);
                    civ_contatto.setEnabled(true);

                    if (mPhotoUri != null) {
                        if (mPhotoUri.equals("iconaGruppi")) {
                            civ_contatto.setImageResource(R.drawable.ic_gruppi_enabled);
                        } else {
                            Picasso.get().load(android.net.Uri.parse(mPhotoUri)).noFade().into(civ_contatto);
                        }
                    } else {
                        civ_contatto.setImageResource(R.drawable.ic_contatto_enabled);
                    }
                }

                TextView txt_evento = view.findViewById(R.id.txt_evento_row_list_eccezioni);
                //Nome evento inferiore
                if (mCursor.getString(mCursor.getColumnIndex("_idEventoCalendario")).equals("tutti")) {
                    txt_evento.setText(ActivityWhiteListCalendario.this.getString(R.string.string_tutti));
                } else if (mCursor.getString(mCursor.getColumnIndex("NomeEventoCAlAndroid")) == null) {
                    txt_evento.setText(ActivityWhiteListCalendario.this.getString(R.string.string_senza_titolo));
                } else {
                    txt_evento.setText(mCursor.getString(mCursor.getColumnIndex("NomeEventoCAlAndroid")));
                }

                TextView lbl_evento = view.findViewById(R.id.txt_lbl_evento_row_list_eccezioni);
                lbl_evento.setText(ActivityWhiteListCalendario.this.getString(R.string.string_txt_row_list_calendario));

                if (mCursor.getInt(mCursor.getColumnIndex("attivato")) == 0) {
                    txt_evento.setEnabled(false);
                    lbl_evento.setEnabled(false);
                } else {
                    txt_evento.setEnabled(true);
                    lbl_evento.setEnabled(true);
                }

                // The switch mirrors attivato == 1. The click listeners are shared across rows and
                // find their row through listView.getPositionForView.
                SwitchCompat activeSwitch = view.findViewById(R.id.ckb_Attivato_row_List_Eccezioni);
                if (mCursor.getInt(mCursor.getColumnIndex("attivato")) == 1) {
                    activeSwitch.setChecked(true);
                } else {
                    activeSwitch.setChecked(false);
                }
                activeSwitch.setOnClickListener(toggleClickListener);
                civ_contatto.setOnClickListener(avatarClickListener);
            }

            // Overrides the default getView. It first drops focus from the activity's focused
            // view. It returns null when the cursor cannot reach the position and reuses
            // convertView when one is given.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = ActivityWhiteListCalendario.this.getCurrentFocus();
                if (v != null) {
                    v.clearFocus();
                }

                if (!this.getCursor().moveToPosition(position))
                    return null;

                View view;
                if (convertView == null) {
                    view = this.newView(ActivityWhiteListCalendario.this, this.getCursor(), parent);
                } else {
                    view = convertView;
                }
                this.bindView(view, ActivityWhiteListCalendario.this, this.getCursor());
                return view;
            }
        };
        // The item click, long-click and per-view listeners all read the same adapter field, so
        // they always work on the adapter built here.
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(itemLongClickListener);
    }

    /**
     * Writes the new event id and name into the existing row. The row id is taken from the
     * "id_eccezione" extra of the chooser's result, and the event extras use keys built from the
     * package name.
     */
    private void updateEventForException(Intent data) {
        ContentValues values = new ContentValues();
        values.put("_idEventoCalendario", data.getExtras().getString(getPackageName() + ".ID"));
        values.put("NomeEventoCAlAndroid", data.getExtras().getString(getPackageName() + "NOME_EVENTO_CAL_ANDROID"));

        getContentResolver().update(android.net.Uri.parse(EventsContract.CONTENT_URI_WHITELIST_CALENDAR + "/" + data.getExtras().getString("id_eccezione")), values, null, null);
    }

    /**
     * Picks the row shape by which extra is present. "idGruppo" gives a group row with a numeric
     * _idGruppo. "allCalls" gives a row whose _idGruppo is "allCalls" and whose name is the
     * localized all-calls label. Anything else gives a contact row with id, name, photo and
     * number. These keys match the extras onGroupPicked, chooseAllCalls and onContactPicked put on
     * the chooser intent. If the result has no extras, nothing is inserted.
     */
    private void insertException(Intent data) {
        ContentValues map = new ContentValues();
        if (data.getExtras() != null) {
            if (data.getExtras().containsKey("idGruppo")) {
                // Long.valueOf throws NumberFormatException if the group id extra is not numeric.
                Long idGruppo = Long.valueOf(data.getExtras().getString("idGruppo"));
                String nomeGruppo = data.getExtras().getString("nomeGruppo");

                map.put("_idEventoCalendario", data.getExtras().getString(getPackageName() + ".ID"));
                map.put("NomeEventoCAlAndroid", data.getExtras().getString(getPackageName() + "NOME_EVENTO_CAL_ANDROID"));
                map.put("persona", nomeGruppo);
                map.put("photo_uri", "iconaGruppi");
                map.put("_idGruppo", idGruppo);
                getContentResolver().insert(EventsContract.CONTENT_URI_WHITELIST_CALENDAR, map);
            } else if (data.getExtras().containsKey("allCalls")) {
                map.put("_idEventoCalendario", data.getExtras().getString(getPackageName() + ".ID"));
                map.put("NomeEventoCAlAndroid", data.getExtras().getString(getPackageName() + "NOME_EVENTO_CAL_ANDROID"));
                map.put("_idGruppo", "allCalls");
                map.put("persona", getString(R.string.string_all_incoming_calls));
                map.put("photo_uri", "iconaGruppi");

                getContentResolver().insert(EventsContract.CONTENT_URI_WHITELIST_CALENDAR, map);
            } else {
                map.put("_idEventoCalendario", data.getExtras().getString(getPackageName() + ".ID"));
                map.put("NomeEventoCAlAndroid", data.getExtras().getString(getPackageName() + "NOME_EVENTO_CAL_ANDROID"));
                map.put("persona", data.getExtras().getString("nomeContatto"));
                map.put("photo_uri", data.getExtras().getString("photoUri"));
                map.put("_idContatto", data.getExtras().getLong("idContatto"));
                map.put("numeroContatto", data.getExtras().getString("number"));
                getContentResolver().insert(EventsContract.CONTENT_URI_WHITELIST_CALENDAR, map);
            }
        }
    }

    /**
     * Shows the sort menu and dismisses it after 10000 ms if it is still open.
     */
    private void showOrderMenu(View v) {
        PopupMenu popup_menu = new PopupMenu(this, v);
        popup_menu.setOnMenuItemClickListener(this::onOrderMenuItemClick);
        popup_menu.getMenuInflater().inflate(R.menu.menu_act_ecc_order, popup_menu.getMenu());
        popup_menu.show();
        new Handler().postAtTime(popup_menu::dismiss, SystemClock.uptimeMillis() + 10000);
    }

    /**
     * When CalendarEvent2 reports no events, only a snackbar appears. Otherwise the chooser gets
     * the row id as a string and updateMode turns true, so its result updates that row. This
     * method is also reached from the Timer thread in showProgressThenPick.
     */
    private void openEventPicker(long id) {
        if (!CalendarEvent2.hasEvents(getContentResolver())) {
            SnackbarHelper.show(listView
                    , getString(R.string.string_5)
                    , null
                    , 2000
                    , null);
            return;
        }

        Intent i = new Intent(ActivityWhiteListCalendario.this, ActivitySceltaEventi.class);
        i.putExtra("id_eccezione", Long.toString(id));
        i.putExtra("Activity", ActivityWhiteListCalendario.class.getName());
        startActivityForResult(i, 123);
        ActivityWhiteListCalendario.updateMode = true;
    }

    /**
     * Lists the members of a contact group in a dialog. An empty group gets a one-element array
     * holding the "empty" text, and the loop leaves it untouched. Otherwise the array has one slot
     * per member, so a group of 2 shows 2 names.
     */
    private void showContactGroupsDialog(Long idGruppo) {
        ContactHelper contactHelper = new ContactHelper(this);
        ArrayList<ContactHelper.ContactGroupEntry> groups = contactHelper.getGroupContacts(idGruppo);
        String[] visualizza_gruppi;
        if (groups.size() == 0) {
            visualizza_gruppi = new String[1];
            visualizza_gruppi[0] = getString(R.string.string_vuoto);
        } else {
            visualizza_gruppi = new String[groups.size()];
        }

        int i = 0;
        for (ContactHelper.ContactGroupEntry group : groups) {
            visualizza_gruppi[i] = group.name;
            i++;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
        builder.setTitle(StringUtils.toSpannable(getString(R.string.string_visualizza_contatti_gruppi)));
        builder.setCancelable(true);

        View popupView = getLayoutInflater().inflate(R.layout.inflate_conflitti, null);
        builder.setView(popupView);

        ListView listView = popupView.findViewById(R.id.listView_Conflitti);
        listView.setAdapter(new ArrayAdapter<String>(this, R.layout.row_list_dialog_gruppi, R.id.list_content, visualizza_gruppi));
        builder.setPositiveButton("OK", (dialogInterface, which) -> dialogInterface.cancel());
        builder.show();
    }

    /**
     * Runs its own query instead of reading the adapter. INVISIBLE hides the label but keeps its
     * space. A null cursor leaves the label as it was.
     */
    private void updateEmptyLabel() {
        Cursor cursor = getContentResolver().query(EventsContract.CONTENT_URI_WHITELIST_CALENDAR, null, null, null, null);
        if (cursor != null) {
            TextView lbl_Lista_Vuota = findViewById(R.id.lbl_Lista_Vuota_Eccezione);
            if (cursor.getCount() == 0)
                lbl_Lista_Vuota.setVisibility(View.VISIBLE);
            else
                lbl_Lista_Vuota.setVisibility(View.INVISIBLE);
            cursor.close();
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
     * permissions and grantResults are parallel arrays, walked together by index i. Only phone,
     * call and contacts permissions are checked, plus ANSWER_PHONE_CALLS on Oreo and later. A
     * denial calls AppUtils.handlePermissionDenied, and a snackbar appears only when Android asks
     * for a rationale and none is already showing. Every request code is handled the same way.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int i = 0;
        for (int result : grantResults) {
            if (permissions[i].equals("android.permission.READ_PHONE_STATE") ||
                    permissions[i].equals("android.permission.CALL_PHONE") ||
                    permissions[i].equals("android.permission.READ_CONTACTS") ||
                    (AppUtils.isOreoOrLater() && permissions[i].equals("android.permission.ANSWER_PHONE_CALLS"))) {
                if (result == PackageManager.PERMISSION_DENIED) {
                    AppUtils.handlePermissionDenied(getContentResolver());

                    if (permissionSnackbar == null || !permissionSnackbar.isShown()) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]))
                            permissionSnackbar = PermissionUtils.showPermissionSnackbar(this);
                    }
                }
            }
            i++;
        }
    }

    /**
     * Brings each row's displayed name, and for contacts the photo, in line with the contacts
     * provider. Group rows, with contact id 0, are updated by group id. Contact rows are updated
     * by contact id, and contacts that are no longer found are skipped. All-calls rows are left as
     * stored. Several rows sharing an id get the same update.
     */
    private void refreshPersonNames() {
        Cursor c = getContentResolver().query(
                EventsContract.CONTENT_URI_WHITELIST_CALENDAR,
                new String[]{"_idContatto","_idGruppo"},                       // The columns to return for each row
                null,                   // Selection criteria
                null,                   // Selection arguments
                null);

        if (c == null) {
            return;
        }
        while (c.moveToNext()) {
            ContactHelper ch = new ContactHelper(this);
            ContentValues map = new ContentValues();

            // The contact id is read as a number and turned into text, so 57 gives the selection
            // "_idContatto=57". A contact id of 0 marks a row that has no contact.
            String idContatto = String.valueOf(c.getLong(0));
            String idGruppo = c.getString(1);

            if ("allCalls".equals(idGruppo))
                continue;

            if (idContatto.equals("0")) {
                //Cerco il nome del gruppo dall'id
                String nomeGruppo = ch.getGroupName(idGruppo);
                map.put("persona", nomeGruppo);
            } else {
                //Cerco un nuovo nome per il risultato precedente
                ArrayList<ContactHelper.ContactInfo> contacts = ch.getContactInfo(idContatto);
                // A contact that no longer exists keeps its old name and photo.
                if (contacts.size() <= 0)
                    continue;

                map.put("persona", contacts.get(0).name);
                map.put("photo_uri", contacts.get(0).photoUri);
            }

            // idContatto comes from getLong, so this concatenated selection is always numeric.
            // Group rows (contact id 0) are selected by their group id.
            String where = "_idContatto" + "=" + idContatto;
            getContentResolver().update(EventsContract.CONTENT_URI_WHITELIST_CALENDAR, map,
                    idContatto.equals("0") ? "_idGruppo=?" : where, idContatto.equals("0") ? new String[]{idGruppo} : null);
        }
        c.close();
    }

    /**
     * Opens the system contact picker. Its answer returns as request 1001.
     */
    private void pickContact() {
        startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 1001);
    }

    /**
     * Skips contact and group choice and goes straight to the event chooser. updateMode is false,
     * so the result inserts an all-calls row.
     */
    private void chooseAllCalls() {
        Intent i = new Intent(this, ActivitySceltaEventi.class);
        i.putExtra("Activity", ActivityWhiteListCalendario.class.getName());
        i.putExtra("allCalls", "allCalls");
        startActivityForResult(i, 123);
        updateMode = false;
    }

    /**
     * Checks that at least one of the app's calendar events exists before opening the picker.
     */
    private void addContact() {
        //Controllo che ci sia almeno un evento del calendario
        Cursor cursor = getContentResolver().query(EventsContract.CALENDAR_EVENTS_URI,
                null, null, null, null);
        // Checks the app's events table through EventsContract.CALENDAR_EVENTS_URI, not the
        // CalendarEvent2 check that openEventPicker uses. With no rows, a snackbar replaces the
        // picker.
        if (cursor != null && cursor.getCount() > 0) {
            pickContact();
        } else {
            SnackbarHelper.show(listView
                    , getString(R.string.string_5)
                    , null
                    , 2000
                    , null);
        }
        if (cursor != null)
            cursor.close();
    }

    /**
     * Without READ_CONTACTS on Marshmallow and later, the permission is requested with code 124
     * and the picked contact is dropped. Otherwise the phone table is queried by contact id, and
     * only the first row returned is used. So for a contact with several numbers, one number goes
     * on to the chooser.
     */
    private void onContactPicked(String idContatto) {
        if (AppUtils.isMarshmallowOrLater()) {
            if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 124);
                return;
            }
        }

        String[] projection = {
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI,
                ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
        };

        Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[]{idContatto}, null);
        if (cursor != null && cursor.moveToFirst()) {

            //Se l'utente non possiede un numero di telefono e non ne ha aggiunto uno
            //non inserisco nulla nella rubrica
            if (Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER))) > 0) {

                //Recupero i dati necessari
                String mName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                String mNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                long mId = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                String mPhotoUri = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI));

                Intent i = new Intent(this, ActivitySceltaEventi.class);
                i.putExtra("Activity", ActivityWhiteListCalendario.class.getName());
                i.putExtra("nomeContatto", mName);
                i.putExtra("photoUri", mPhotoUri);
                i.putExtra("idContatto", mId);
                i.putExtra("number", mNumber);

                startActivityForResult(i, 123);
                // Marks the coming chooser result as an insert. The cursor is closed on every
                // branch below.
                updateMode = false;
                cursor.close();
            } else {
                Toast.makeText(this, getString(R.string.string_snackbar_msg_4), Toast.LENGTH_LONG).show();
                cursor.close();
            }
        } else if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Passes the chosen group to the event chooser. updateMode is false, so insertException adds a
     * group row from the echoed extras.
     */
    private void onGroupPicked(String idGruppo, String nomeGruppo) {
        Intent i = new Intent(this, ActivitySceltaEventi.class);
        i.putExtra("Activity", ActivityWhiteListCalendario.class.getName());
        i.putExtra("idGruppo", idGruppo);
        i.putExtra("nomeGruppo", nomeGruppo);

        startActivityForResult(i, 123);
        updateMode = false;
    }
}
