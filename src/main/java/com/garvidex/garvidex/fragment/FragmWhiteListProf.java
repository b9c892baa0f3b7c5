/*
 * Lists the profile whitelist entries stored under EventsContract.EXCEPTIONS_URI in a ListView,
 * fed by a CursorLoader with id 2 whose sort order comes from a stored preference. The add button
 * opens a popup menu to add a contact, a contact group or an all-incoming-calls entry, or to clear
 * the list. Each add path ends in ActivitySceltaEventi with request code 123, and onActivityResult
 * then inserts a new row or changes the event of an existing row, depending on the static
 * isEventPick flag. Row switches, icon taps and long presses enable, open or delete single
 * entries. onResume syncs stored names with the phone contacts, reloads the cursor, rebuilds the
 * adapter and registers an observer that reschedules the profile alarms; onPause unregisters it.
 */
package com.garvidex.garvidex.fragment;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.garvidex.garvidex.activity.ActivityBase;
import com.garvidex.garvidex.activity.ActivitySceltaEventi;
import com.garvidex.garvidex.activity.ActivitySceltaGruppi;
import com.garvidex.garvidex.customView.PermissionDialog;
import com.garvidex.garvidex.database.EventsContract;
import com.garvidex.garvidex.free.R;
import com.garvidex.garvidex.calendar.EventTrigger;
import com.garvidex.garvidex.calendar.ProfileEvent;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.service.ServiceEventsHandler;
import com.garvidex.garvidex.ui.SnackbarHelper;
import com.garvidex.garvidex.utility.AlarmScheduler;
import com.garvidex.garvidex.utility.AppLogger;
import com.garvidex.garvidex.utility.AppUtils;
import com.garvidex.garvidex.utility.ContactHelper;
import com.garvidex.garvidex.utility.NotificationHelper;
import com.garvidex.garvidex.utility.PermissionUtils;
import com.garvidex.garvidex.utility.StringUtils;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

/**
 * Fragment che permette la gestione completa della WhiteList profili.
 */
public class FragmWhiteListProf extends Fragment implements androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Static, so one value is shared by every instance and kept across fragment recreation. Only
     * the row tap sets it to true, meaning the next event choice edits an existing entry; the
     * all-calls, contact and group paths set it to false so the result becomes a new row.
     * onActivityResult reads it for request code 123.
     */
    private static boolean isEventPick = false;
    /**
     * Replaced on every add-button click; the PermissionDialog callback shows whatever menu is
     * held here when its button is pressed.
     */
    private PopupMenu popupMenu;
    private View rootView;

    private ListView listView;
    /**
     * A new adapter is built by setupList on every onResume; it starts without a cursor and
     * receives one from onLoadFinished.
     */
    private CursorAdapter adapter;
    /**
     * Set by initLoader in onCreateView; onResume forces a reload when it exists or restarts
     * loader 2 when it does not.
     */
    private Loader<Cursor> loader;

    /* View Listener */
    private final View.OnClickListener addButtonListener = new View.OnClickListener() {
        // Passing null as the selection deletes every row under the exceptions URI, not just the
        // visible ones.
        private void confirmDelete(final DialogInterface dialog, int which) {
            getContext().getContentResolver().delete(EventsContract.EXCEPTIONS_URI, null, null);
            dialog.dismiss();
        }

        // Requests storage access with request code 1955 and saves false, so the preference half
        // of the test in onClick no longer opens the dialog; the rationale half still can.
        private void disableStoragePrompt(){
            // Richiedi permessi
            PermissionUtils.requestStoragePermission(getActivity(), 1955);
            // Salva l'intenzione
            AppPreferences.setAskStoragePermission(getActivity(), false);
        }

        private void showPopupMenu() {
            // Mostro il menu a tendina
            popupMenu.show();
        }

        // Returns true when the choice starts another screen. The clear choice leaves the switch
        // by break and returns false even though its dialog is shown, and the group choice in the
        // free version does nothing and also returns false.
        private boolean handleMenuItem(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.item_all_incoming_calls:
                    startAllCallsChoice();
                    return true;
                case R.id.item_clear_whitelist:
                    // Mostro un dialog che confermi la volontà di cancellare la white-list
                    AlertDialog.Builder alert = new AlertDialog.Builder(getContext(),
                            R.style.AlertDialog);
                    alert.setTitle(StringUtils.toSpannable(getString(R.string.string_attenzione)));
                    alert.setMessage(StringUtils.toSpannable(getString(R.string.string_1)));
                    alert.setCancelable(true);
                    alert.setPositiveButton("OK", (dialog, which) -> confirmDelete(dialog, which));
                    alert.setNegativeButton(getString(R.string.string_btAnnulla), (dialog, which) -> dialog.dismiss());
                    alert.show();
                    break;
                case R.id.item_inserisci_contatto:
                    // Verifica informazioni versione Free
                    if (AppUtils.isFreeVersion(getContext()) && adapter.getCount() >= 4) {
                        // Mostro un avviso e ritorno.
                        NotificationHelper.showPremiumInfoDialog(getContext(), getContext().getString(R.string.string_attenzione), getContext().getString(R.string.string_dialog_freeVersion_max_eccezioni), AppUtils.getDrawable(R.drawable.ic_attenzione, getContext()));
                        return false;
                    } else {
                        // Inserisci nella whitelist
                        pickContact();
                        return true;
                    }
                case R.id.item_inserisci_gruppo:
                    //Aggiungi gruppi ai contatti eccezione
                    if (AppUtils.isFreeVersion(getActivity())) {
                        break;
                    } else {
                        // Apro l'activity per la scelta dei gruppi
                        startActivityForResult(new Intent(getContext(), ActivitySceltaGruppi.class), 1002);
                        return true;
                    }
            }
            return false;
        }

        @Override
        public void onClick(View view) {
            // Controllo autorizzazioni
            if(AppUtils.isMarshmallowOrLater()){
                // When the permission check with request code 1944 returns false the click ends
                // here and no menu is built.
                if(!PermissionUtils.checkPermissions((ActivityBase) getActivity(), 1944)) {
                    return;
                }
                // The dialog opens either when the stored preference still asks for storage access
                // or when the system reports that a rationale should be shown.
                if (AppPreferences.shouldAskStoragePermission(getActivity())
                        || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    // The popup below is still built and shown right away. The dialog's second
                    // callback reads the popupMenu field, which is assigned below before any
                    // dialog button can be pressed.
                    new PermissionDialog(getActivity(), R.string.string_autorizzazioni_external_data, "DIALOG_EX_STORAGE_PERMISSION", null, () -> disableStoragePrompt(), () -> showPopupMenu()).show();
                }
            }

            // The popup is anchored to the clicked button and stored in the field before it is
            // shown, so the dialog callback can reach it.
            popupMenu = new PopupMenu(getContext(), view);
            // Attivo il menu a scelta tipologia eccezione
            popupMenu.setOnMenuItemClickListener(item -> handleMenuItem(item));
            popupMenu.getMenuInflater().inflate(R.menu.menu_scegli_tipo_ins, popupMenu.getMenu());
            // Disabilito la quarta voce quando la whitelist è vuota
            Cursor cursor = getContext().getContentResolver().query(EventsContract.EXCEPTIONS_URI, null, null, null, null);

            if ((cursor == null || cursor.getCount() == 0))
                popupMenu.getMenu().getItem(3).setEnabled(false);
            if (cursor != null)
                cursor.close();

            // Apro il menu
            popupMenu.show();
        }
    };

    /**
     * Tapping a row reopens the event chooser for that entry. The row id goes out as the string
     * extra id_eccezione, and updateExceptionEvent reads that key from the result, so the
     * chooser's result must carry it back.
     */
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Verifica se ci sono eventi
            Cursor cursor = getContext().getContentResolver().query(EventsContract.EVENTS_URI, null, null, null, null);
            // Only a non-null empty cursor shows the no-events snackbar; a null cursor falls into
            // the else branch and still opens the chooser.
            if (cursor != null && cursor.getCount() == 0) {
                SnackbarHelper.show(rootView, getString(R.string.string_5), null, 2000, null);
                cursor.close();
            } else {
                if (cursor != null)
                    cursor.close();

                Intent intent = new Intent(getContext(), ActivitySceltaEventi.class);
                intent.putExtra("id_eccezione", Long.toString(id));
                intent.putExtra("Activity", FragmWhiteListProf.class.getName());
                startActivityForResult(intent, 123);
                // The flag is set after the launch call, but the result arrives later through
                // onActivityResult, so it is already true when read there.
                isEventPick = true;
            }
        }
    };

    private void showHelp(View view) {
        CharSequence helpMessage = getText(R.string.string_help_Activity_Eccezione);
        String helpTitle = getString(R.string.string_whitelist_profil);
        NotificationHelper.showHelpDialogForMask(getActivity(), helpMessage, helpTitle);
    }

    /**
     * Opens the system contact card for contact rows, or a dialog with the members for group rows.
     */
    final private View.OnClickListener contactClickListener = new View.OnClickListener() {
        /**
         * Apre il resolver dei dettaglio dei contatti
         * @param view the view clicked
         */
        @Override
        public void onClick(View view) {
            // The clicked icon is mapped back to its row position; a view that is no longer in the
            // list is ignored.
            if (listView.getPositionForView(view) == ListView.INVALID_POSITION) return;
            // Moves the adapter's own cursor, the same one the list binds from, so the column
            // reads below refer to this row.
            adapter.getCursor().moveToPosition(listView.getPositionForView(view));
            // Columns are read by index, so this relies on the column order of the exceptions
            // table returned by a null projection: index 2 holds the contact id and index 6 the
            // group id.
            long contactId = adapter.getCursor().getLong(2);
            // A contact id of 0 marks a non-contact row; when the group id also reads as 0 the tap
            // does nothing.
            if (contactId == 0) {
                long groupId = adapter.getCursor().getLong(6);
                if(groupId != 0) {
                    showGroupContacts(groupId);
                }
            }  else {
                Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                        contactId);
                //Risolvo l'uri per visualizzare la scheda del contatto
                startActivity(new Intent(Intent.ACTION_VIEW, contactUri));
            }
        }
    };

    /**
     * Toggles the attivato column of one exception row when its switch is clicked.
     */
    final private View.OnClickListener enabledSwitchListener = new View.OnClickListener() {
        /**
         * Questo listener cambia il valore attivato/disabilitato nella tabella
         * Eccezioni del database.
         *
         * @param view the check box clicked
         */
        @Override
        public void onClick(View view) {
            ContentValues values = new ContentValues();
            // The switch's list position gives the adapter item id, which is the row's _id used to
            // build the row URI below.
            int position = listView.getPositionForView(view);
            String excId = Long.toString(adapter.getItemId(position));

            // The listener is set on the switch itself, so this lookup returns the clicked view;
            // its checked state has already flipped when onClick runs.
            SwitchCompat checkBox = (SwitchCompat) view.findViewById(R.id.ckb_Attivato_row_List_Eccezioni);

            if (checkBox.isChecked()) {
                // Abilito eccezione
                if(AppUtils.isMarshmallowOrLater()){
                    // When the permission check fails while enabling, the switch is set back to
                    // off and the database is left unchanged.
                    if(!PermissionUtils.checkPermissions((ActivityBase) getActivity(), 1944)) {
                        ((SwitchCompat) view).setChecked(false);
                        return;
                    }
                }
                values.put("attivato", 1);
            } else {
                // Disabilito eccezione
                values.put("attivato", 0);
            }

            // Aggiorno eccezione
            getContext().getContentResolver().update(Uri.parse(EventsContract.EXCEPTIONS_URI + "/" + excId), values, null, null);
            // The snackbar text follows the new state: string_6 after enabling, string_7 after
            // disabling.
            if (checkBox.isChecked())
                SnackbarHelper.show(rootView, getString(R.string.string_6), null, 2000, null);
            else
                SnackbarHelper.show(rootView, getString(R.string.string_7), null, 2000, null);
        }
    };

    /**
     * Deletion is not immediate: the snackbar offers an action for 5000 ms and the row is removed
     * only if the user taps it.
     */
    private final AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        /**
         * Mostra un menu conetestuale che permette di eliminare dalla white-list
         * l'intrada selezionata.
         *
         * @param id          Database identifier of the selected entry
         */
        @Override
        public boolean onItemLongClick(final AdapterView<?> adapterView, View view, int position, final long id) {
            // The row id is captured as a string for the delayed delete callback.
            final String text = String.valueOf(id);
            SnackbarHelper.show(adapterView, getString(R.string.string_1), SnackbarHelper.SnackbarAction.create( () ->  deleteException(text, adapterView), getString(R.string.string_ok)), 5000, null);
            return true;
        }

        // Deletes one row through its URI. updateEmptyLabel reads the adapter's current cursor,
        // which may still be the old one here; onLoadFinished calls it again once a new cursor is
        // delivered.
        private void deleteException(String id, AdapterView adapterView) {
            getContext().getContentResolver().delete(Uri.parse(EventsContract.EXCEPTIONS_URI + "/" + id), null, null);
            updateEmptyLabel();
            SnackbarHelper.show(adapterView, getString(R.string.string_2), null, 2000, null);
        }
    };

    /**
     * Runs whenever the adapter reports a data change, for example when changeCursor installs a
     * new cursor. When the events service is running and a profile is active, the pending alarm is
     * cancelled and a new INTERNAL_PROFILE_SCHEDULER schedule is set from the updated whitelist.
     */
    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            AppLogger.logInfo(getContext(), "FragmWhiteListProf", "DataSet whitelist onChanged!!!");
            if (ServiceEventsHandler.isServiceRunning(getContext()) && ProfileEvent.hasActiveProfile(getContext().getContentResolver())) {
                AlarmScheduler.cancel();
                AlarmScheduler.schedule(getContext(), EventTrigger.TriggerType.INTERNAL_PROFILE_SCHEDULER, null);
            }
        }
    };

    /**
     * Saves the chosen column name as the whitelist order and restarts loader 2 so the query runs
     * again with the new ORDER BY.
     */
    private boolean handleOrderMenu(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_act_ecc_order_name:
                // The stored column name becomes the sort order when onCreateLoader builds the loader for id 2.
                AppPreferences.setWhitelistOrder("persona", getContext());
                getLoaderManager().restartLoader(2, null, this);
                return true;
            case R.id.menu_act_ecc_order_events:
                AppPreferences.setWhitelistOrder("_idEvento", getContext());
                getLoaderManager().restartLoader(2, null, this);
                return true;
            default:
                return false;
        }
    }

    /**
     * Aggiorna l'evento associato all'eccezione.
     *
     * @param data the data intent
     */
    private void updateExceptionEvent(Intent data) {
        // Only _idEvento is changed. The event id comes from the result extra named after the
        // package plus ".ID", and the target row from id_eccezione; for example an id_eccezione of
        // "7" updates EXCEPTIONS_URI + "/7".
        ContentValues values = new ContentValues();

        values.put("_idEvento", data.getExtras().getString(getContext().getPackageName() + ".ID"));
        getContext().getContentResolver().update(Uri.parse(EventsContract.EXCEPTIONS_URI + "/" + data.getExtras().getString("id_eccezione")), values, null, null);
    }

    /**
     * Imposta la lista e il suo adapter.
     */
    private void setupList() {
        // Imposta adapter
        listView = (ListView) rootView.findViewById(R.id.list_Eccezioni);

        // Flags 0 means the adapter neither requeries nor observes the cursor by itself; fresh
        // data only arrives through changeCursor in the loader callbacks.
        adapter = new CursorAdapter(getContext(), null, 0) {
            // Caches the row's child views and is stored as the view tag, so bindView avoids
            // repeated lookups.
            class ViewHolder {
                CircleImageView icon;
                TextView nameText;
                TextView eventText;
                TextView eventLabel;
                SwitchCompat enabledSwitch;
            }

            private ViewHolder createViewHolder(View view) {
                ViewHolder holder = new ViewHolder();
                holder.icon = view.findViewById(R.id.CircleImageView);
                holder.nameText = view.findViewById(R.id.txt_Contatto_Row_List_Eccezioni);
                holder.eventText = view.findViewById(R.id.txt_evento_row_list_eccezioni);
                holder.eventLabel = view.findViewById(R.id.txt_lbl_evento_row_list_eccezioni);
                holder.enabledSwitch = view.findViewById(R.id.ckb_Attivato_row_List_Eccezioni);
                view.setTag(holder);
                return holder;
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                ViewHolder holder;
                // A view without a tag gets its holder built here, so bindView works even on views
                // not made by newView.
                if (view.getTag() == null) {
                    holder = createViewHolder(view);
                } else {
                    holder = (ViewHolder) view.getTag();
                }
                String photoUri = cursor.getString(cursor.getColumnIndex("photo_uri"));

                // Rows are recycled, so a grey filter left from a disabled row is cleared before
                // the icon is set again.
                holder.icon.setColorFilter(null);

                TextView vName = (TextView) view.findViewById(R.id.txt_Contatto_Row_List_Eccezioni);
                // attivato 0 draws the whole row as disabled. The photo_uri marker iconaGruppi,
                // written by insertException for group and all-calls rows, selects the group icon;
                // a real photo is loaded and then greyed; no photo gives the default contact icon.
                if (cursor.getInt(cursor.getColumnIndex("attivato")) == 0) {
                    vName.setText(cursor.getString(cursor.getColumnIndex("persona")));
                    vName.setEnabled(false);
                    holder.icon.setEnabled(false);
                    if (photoUri != null) {
                        if (photoUri.equals("iconaGruppi")) {
                            holder.icon.setImageResource(R.drawable.ic_gruppi_disabled);
                        }
                        else {
                            // Picasso loads the image into the holder's icon without the fade-in,
                            // so it may appear after bindView returns.
                            Picasso.get().load(Uri.parse(photoUri)).noFade().into(holder.icon);
                            holder.icon.setColorFilter(AppUtils.getColor(R.color.grigio_molto_chiaro, context));
                        }
                    } else {
                        holder.icon.setImageResource(R.drawable.ic_contatto_disabled);
                    }
                } else {
                    holder.nameText.setText(cursor.getString(cursor.getColumnIndex("persona")));
                    holder.nameText.setEnabled(true);
                    holder.icon.setEnabled(true);
                    if (photoUri != null) {
                        if (photoUri.equals("iconaGruppi")) {
                            holder.icon.setImageResource(R.drawable.ic_gruppi_enabled);
                        }
                        else {
                            Picasso.get().load(Uri.parse(photoUri)).noFade().into(holder.icon);

                        }
                    } else {
                        holder.icon.setImageResource(R.drawable.ic_contatto_enabled);
                    }
                }

                // The _idEvento value tutti means the entry applies to every event. Any other
                // value is used as an event _id and looked up with a separate query for each bound
                // row.
                if (cursor.getString(cursor.getColumnIndex("_idEvento")).equals("tutti")) {
                    holder.eventText.setText(getString(R.string.string_tutti));
                } else {
                    Cursor cursorEvento = getContext().getContentResolver()
                            .query(EventsContract.EVENTS_URI, null,
                                    "_id = " + cursor.getString(cursor.getColumnIndex("_idEvento")),
                                    null, null);
                    if (cursorEvento != null && cursorEvento.getCount() > 0) {
                        cursorEvento.moveToFirst();
                        // Recupero il nome del'evento, oppure imposto senza titolo
                        // nel caso in cui l'utente lo abbia impostato vuoto
                        String eventName = cursorEvento.getString(cursorEvento.getColumnIndex("nomeEvento"));
                        // An event saved with a blank or whitespace-only name is shown as untitled
                        // instead of an empty label.
                        if (eventName.trim().isEmpty()) {
                            eventName = getString(R.string.string_senza_titolo);
                        }
                        holder.eventText.setText(eventName);

                    } else {
                        // When no event matches the stored id, the event text is emptied so a
                        // recycled row keeps no stale name.
                        holder.eventText.setText("");
                    }
                    if (cursorEvento != null)
                        cursorEvento.close();
                }

                if (cursor.getInt(cursor.getColumnIndex("attivato")) == 0) {
                    holder.eventText.setEnabled(false);
                    holder.eventLabel.setEnabled(false);
                } else {
                    holder.eventText.setEnabled(true);
                    holder.eventLabel.setEnabled(true);
                }
                // The switch is set explicitly in both cases because a recycled row would
                // otherwise keep the previous row's state.
                if (cursor.getInt(cursor.getColumnIndex("attivato")) == 1)
                    holder.enabledSwitch.setChecked(true);
                else
                    holder.enabledSwitch.setChecked(false);

                // Listeners are attached on every bind and find their row from the clicked view's
                // position, so they hold no per-row data.
                holder.enabledSwitch.setOnClickListener(enabledSwitchListener);
                holder.icon.setOnClickListener(contactClickListener);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Tolgo il focus dalla vista corrente
                View focused = getActivity().getCurrentFocus();
                if (focused != null) {
                    focused.clearFocus();
                }

                // A position the cursor cannot reach returns null instead of a row view.
                if (!getCursor().moveToPosition(position)) {
                    return null;
                }
                View v = convertView;
                if (v == null) {
                    // Only a missing convertView is inflated; newView also attaches the holder,
                    // and bindView then fills the reused or new view from the cursor at this
                    // position.
                    v = newView(getContext(), getCursor(), parent);
                }
                bindView(v, getContext(), getCursor());
                return v;
            }

            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                View v;

                //Get the layout inflater
                LayoutInflater inflater = getActivity().getLayoutInflater();
                v = inflater.inflate(R.layout.row_list_whitelist, parent, false);

                // creates view holder
                createViewHolder(v);

                return v;
            }
        };

        // Row taps edit the linked event and long presses offer deletion; the switch and icon
        // listeners are attached per row in bindView.
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(itemLongClickListener);
    }

    /**
     * Inserisci l'eccezione su richiesta dell'activity chiamante.
     *
     * @param data contiene tutti i valori necessari per l'esecuzione
     */
    private void insertException(Intent data) {
        // The result extras decide the row type: idGruppo gives a group row, allCalls gives the
        // all-incoming-calls row, and anything else gives a contact row. Every type takes its
        // event id from the package-name-plus-.ID extra. When the extras are null, nothing is
        // inserted.
        ContentValues values = new ContentValues();

        if (data.getExtras() != null) {
            // Nel caso in cui sia stato scelto un gruppo
            if (data.getExtras().containsKey("idGruppo")) {
                // The group id arrives as a string and must parse as a decimal number; otherwise
                // Long.valueOf throws NumberFormatException.
                Long idGruppo = Long.valueOf(data.getExtras().getString("idGruppo"));
                String nomeGruppo = data.getExtras().getString("nomeGruppo");

                values.put("persona", nomeGruppo);
                values.put("_idEvento", data.getExtras().getString(getContext().getPackageName() + ".ID"));
                values.put("photo_uri", "iconaGruppi");
                values.put("_idGruppo", idGruppo);

                getContext().getContentResolver().insert(EventsContract.EXCEPTIONS_URI, values);
            }
            // Nel caso della scelta di tutte le chiamate in arrivo
            else if (data.getExtras().containsKey("allCalls")) {
                values.put("_idEvento", data.getExtras().getString(getContext().getPackageName() + ".ID"));
                // The text allCalls in _idGruppo marks this row, and syncContactNames skips rows
                // with that value so the localized name is not overwritten.
                values.put("_idGruppo", "allCalls");
                values.put("persona", getString(R.string.string_all_incoming_calls));
                values.put("photo_uri", "iconaGruppi");
                getContext().getContentResolver().insert(EventsContract.EXCEPTIONS_URI, values);
            } else {
                values.put("_idEvento", data.getExtras().getString(getContext().getPackageName() + ".ID"));
                values.put("persona", data.getExtras().getString("nomeContatto"));
                values.put("photo_uri", data.getExtras().getString("photoUri"));
                // idContatto is read with getLong, so a missing extra stores 0.
                values.put("_idContatto", data.getExtras().getLong("idContatto"));
                values.put("numeroContatto", data.getExtras().getString("number"));

                getContext().getContentResolver().insert(EventsContract.EXCEPTIONS_URI, values);
            }
        }
    }

    /**
     * Mostra il menu a tendina per la visualizzazione/ordinamento.
     * Quando viene tocca una voce del menu cambiano i dati
     * visualizzati e le impostazioni.
     *
     * @param view the view called
     */
    private void showOrderMenu(View view) {
        // Imposto il menu a tendina e il suo listener
        PopupMenu popup = new PopupMenu(getContext(), view);
        // Choosing an item stores the new order and restarts the loader through handleOrderMenu.
        popup.setOnMenuItemClickListener(item -> handleOrderMenu(item));
        popup.getMenuInflater().inflate(R.menu.menu_act_ecc_order, popup.getMenu());
        popup.show();
        // Chiudi il menu dopo 10 secondi
        new Handler().postAtTime(popup::dismiss, SystemClock.uptimeMillis() + 10000);
    }

    /**
     * Mostra la lista dei contatti del gruppo passato come argomento.
     *
     * @param idGruppoEcc id del gruppo di contatti
     */
    private void showGroupContacts(Long idGruppoEcc) {
        ContactHelper contactHelper = new ContactHelper(getContext());
        ArrayList<ContactHelper.ContactGroupEntry> contatti = contactHelper.getGroupContacts(idGruppoEcc);

        // A null result from the helper means no dialog is shown at all.
        if(contatti == null) {
            return;
        }

        // An empty group keeps the single placeholder entry, because the loop below adds nothing.
        // With 3 members the array is resized to 3 and filled in iteration order.
        String[] nomi = new String[]{"Vuoto"};

        if (contatti.size() != 0)
             nomi = new String[contatti.size()];

        int i = 0;

        for (ContactHelper.ContactGroupEntry contatto : contatti) {
            nomi[i++] = contatto.name;
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(
                getContext(), R.style.AlertDialog);

        alert.setTitle(StringUtils.toSpannable(getString(R.string.string_visualizza_contatti_gruppi)));
        alert.setCancelable(true);
        // The dialog body reuses the inflate_conflitti layout, inflated with no parent, and fills
        // its list with the member names.
        View view = getActivity().getLayoutInflater().inflate(R.layout.inflate_conflitti, null);
        alert.setView(view);
        ListView listView_conflitti = (ListView) view.findViewById(R.id.listView_Conflitti);
        ArrayAdapter<String> aAdapter = new ArrayAdapter<String>(getContext(), R.layout.row_list_dialog_gruppi, R.id.list_content, nomi);
        listView_conflitti.setAdapter(aAdapter);
        alert.setPositiveButton("OK", (dialog, which) -> dialog.cancel());
        alert.show();

    }

    /**
     * Rendi visibile o meno la label di lista vuota, questo metodo
     * deve essere chiamato alla creazione della View e ogni volta
     * che si elimina un'eccezione
     */
    private void updateEmptyLabel() {
        // Shows the label when the loaded cursor has no rows and hides it otherwise. A null
        // adapter or cursor leaves the visibility unchanged, and any exception while counting
        // hides the label.
        TextView txt_Lista_Vuota = (TextView) rootView.findViewById(R.id.lbl_Lista_Vuota_Eccezione);

        try {
            if (adapter != null) {
                Cursor cursore = adapter.getCursor();
                if (cursore != null) {
                    if (adapter.getCursor().getCount() == 0) {
                        txt_Lista_Vuota.setVisibility(View.VISIBLE);
                    } else {
                        txt_Lista_Vuota.setVisibility(View.INVISIBLE);
                    }
                }
            }
        } catch (Exception ex) {
            txt_Lista_Vuota.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sincronizza i nomi salvati in tabella con quelli del contatto
     */
    private void syncContactNames() {
        // Only the contact and group id columns are read; the names and photos stored in the table
        // are rewritten from the current phone contacts.
        Cursor cursore = getContext().getContentResolver().query(EventsContract.EXCEPTIONS_URI,
                new String[]{"_idContatto", "_idGruppo"},
                null,
                null,
                null);
        if (cursore != null) {
            while (cursore.moveToNext()) {
                // Recupero il nome attuale del contatto
                ContactHelper contactHelper = new ContactHelper(getContext());
                ContentValues valori = new ContentValues();

                // A contact id read as 0 marks a group row; the group id is read as text because
                // the all-calls row stores a word there.
                String idContatto = String.valueOf(cursore.getLong(0));
                String idGruppo = cursore.getString(1);

                // Salto la voce di tutte le chiamate in arrivo
                if("allCalls".equals(idGruppo))
                    continue;

                // Nel caso in cui sia un gruppo
                if (idContatto.equals("0")) {
                    // Group rows get only a new name; their photo_uri keeps the iconaGruppi
                    // marker.
                    valori.put("persona", contactHelper.getGroupName(idGruppo));
                }
                // Nel caso in cui sia un contatto
                else {
                    ArrayList<ContactHelper.ContactInfo> contatto = contactHelper.getContactInfo(idContatto);
                    //Protezione contro valore di array vuoto
                    if (contatto.size() > 0) {
                        // Salvo il nuovo nome sul database
                        valori.put("persona", contatto.get(0).name);
                        valori.put("photo_uri", contatto.get(0).photoUri);
                    } else {
                        continue;
                    }
                }
                // Selezione per id contatto, o per id gruppo nel caso di un gruppo
                String id = "_idContatto".concat("=").concat(idContatto);
                // Aggiorno i dati
                getContext().getContentResolver().update(EventsContract.EXCEPTIONS_URI,
                        valori,
                        idContatto.equals("0") ? "_idGruppo=?" : id, idContatto.equals("0") ? new String[]{idGruppo} : null);
            }
            // The cursor is closed only after the loop; the continue statements above skip rows
            // without closing it early.
            cursore.close(); //Chiudo il cursore
        }
    }


    /**
     * The all-calls entry needs no contact or group, so the event chooser opens directly;
     * isEventPick false makes its result an insert.
     */
    private void startAllCallsChoice() {
        Intent intent = new Intent(getContext(), ActivitySceltaEventi.class);
        intent.putExtra("Activity", FragmWhiteListProf.class.getName());
        intent.putExtra("allCalls", "allCalls");
        startActivityForResult(intent, 123);
        isEventPick = false;
    }

    /**
     * Apre la lista dei contatti in modo che l'utente possa scegliere e aggiungere
     * alla whitelist.
     */
    private void pickContact() {
        // An entry needs both an event and a contact, so the contact picker opens only when at
        // least one event exists. Its result returns under request code 1001, where the last path
        // segment of the returned URI is used as the contact id.
        Uri uri = ContactsContract.Contacts.CONTENT_URI;

        // Evento e contatto sono necessari per fare l'inserimento, dunque
        // controllo che ci sia almeno un evento
        Cursor cursor = getContext().getContentResolver().query(EventsContract.EVENTS_URI, null, null, null, null);
        if (cursor == null || cursor.getCount() <= 0) {
            SnackbarHelper.show(rootView, getString(R.string.string_5), null, 2000, null);
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK, uri);
            try {
                // If no activity can handle the pick intent, the exception is only logged and
                // nothing is shown to the user.
                startActivityForResult(intent, 1001);
            } catch (Exception e) {
                AppLogger.logInfo(getContext(), "FragmWhiteListProf", e.getMessage());
            }
        }
        if (cursor != null)
            cursor.close();
    }

    /**
     * Apre l'activity per la scelta dell'evento.
     *
     * @param pickedContactId id del contatto scelto
     */
    private void readContact(String pickedContactId) {
        // Without READ_CONTACTS on Marshmallow and later, the permission is requested with code
        // 124 and the method returns without opening the event chooser.
        if(AppUtils.isMarshmallowOrLater() && getContext().checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 124);
            return;
        }

        String photoUri, name, phone;
        long contactId = 0;

        // Phone rows are filtered by contact id and only the first row is used, so a contact with
        // several numbers contributes only the number in that first row.
        String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI, ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER, ContactsContract.CommonDataKinds.Phone.NUMBER};

        String selection = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?";

        String[] contatto_selezionato = new String[]{pickedContactId};
        // A contact with no phone rows gives an empty cursor, which is closed below without any
        // message.
        Cursor cursor = getContext().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, selection, contatto_selezionato, null);

        if (cursor != null && cursor.moveToFirst()) {
            // HAS_PHONE_NUMBER is read as text and parsed; any value above 0 continues, and
            // otherwise a toast reports that the contact cannot be used.
            if (Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER))) > 0) {
                contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                phone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                photoUri = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI));

                // The contact fields travel to the event chooser under the same keys
                // insertException reads from the result, so the chooser must return them along
                // with the event id.
                Intent intent = new Intent(getContext(), ActivitySceltaEventi.class);
                intent.putExtra("Activity", FragmWhiteListProf.class.getName());
                intent.putExtra("nomeContatto", name);
                intent.putExtra("photoUri", photoUri);
                intent.putExtra("idContatto", contactId);
                intent.putExtra("number", phone);
                startActivityForResult(intent, 123);
                isEventPick = false;
                cursor.close();
            } else {
                Toast.makeText(getContext(), getString(R.string.string_snackbar_msg_4), Toast.LENGTH_LONG).show();
                cursor.close();
            }
        } else if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Apre la lista degli eventi in modo che l'utente possa scegliere
     * l'evento con cui associare il gruppo.
     *
     * @param idGruppo        id del gruppo di contatti telefonici scelti
     * @param nomeDelGruppo   nome del gruppo di contatti selezionati
     */
    private void addGroup(String idGruppo, String nomeDelGruppo) {
        // The group id and name go out as the idGruppo and nomeGruppo extras, which
        // insertException uses to recognise a group row in the returned result.
        Intent intent = new Intent(getContext(), ActivitySceltaEventi.class);
        intent.putExtra("Activity", FragmWhiteListProf.class.getName());
        intent.putExtra("idGruppo", idGruppo);
        intent.putExtra("nomeGruppo", nomeDelGruppo);
        startActivityForResult(intent, 123);
        isEventPick = false;
    }


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // changeCursor swaps in the new cursor and closes the old one; the adapter then reports
        // the change, so dataSetObserver runs when it is registered.
        if (adapter != null) adapter.changeCursor(cursor);
        updateEmptyLabel();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only loader id 2 is handled; any other id returns null.
        switch (id) {
            case 2:
                return new CursorLoader(getContext(),
                        EventsContract.EXCEPTIONS_URI, null, null, null,
                        AppPreferences.getWhitelistOrder(getContext()));
        }
        return null;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor when the loader resets so the list no longer reads from it.
        if (adapter != null) adapter.changeCursor(null);
    }

    /*
     * L'utente seleziona un contatto o un evento
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is never examined; a null data intent is what marks a cancelled pick. For
        // request code 123, isEventPick chooses between insertException for a new entry and
        // updateExceptionEvent for a changed event.
        switch (requestCode) {
            case 0: // Errore
                Toast.makeText(getContext(), getString(R.string.string_errore), Toast.LENGTH_LONG).show();
                break;

            case 1001: // Ritornando da scelta contatto
                if (data == null) {
                    // Nessun contatto scelto
                    break;
                }
                try {
                    // Devo leggere il contatto
                    readContact(data.getData().getLastPathSegment());
                } catch (Exception ex) {
                    AppLogger.logInfo(getContext(), "FragmWhiteListProf", ex.getMessage());
                    break;
                }
                break;

            // Scelta gruppi
            case 1002:
                if (data == null) {
                    // Nessun gruppo scelto
                    break;
                }
                // Id e nome del gruppo
                String idGruppoEcc = data.getExtras().getString(getContext().getPackageName() + ".ID");
                String nomeGruppoEcc = data.getExtras().getString("nomeGruppo");
                // Vai ad aggiungere il gruppo
                addGroup(idGruppoEcc, nomeGruppoEcc);
                break;
            // Scelta evento
            case 123:
                // Se nessun evento viene scelto
                if (data == null)
                    break;
                // Nuova eccezione oppure cambio dell'evento di una esistente
                if (!isEventPick)
                    insertException(data);
                else
                    updateExceptionEvent(data);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated here instead of using the superclass result.
        super.onCreateView(inflater, container, savedInstanceState);

        // Carica il layout
        rootView = inflater.inflate(R.layout.fragment_whitelist_profili, container, false);

        // Nascondo le opzioni SMS
        View page = rootView.findViewById(R.id.layout_sms_options);
        // The shared layout contains an SMS options section that is hidden here.
        page.setVisibility(View.GONE);

        //imposta il bottone aggiungi dialog
        rootView.findViewById(R.id.actEccApp_button_add).setOnClickListener(addButtonListener);

        //imposta il bottone sorting con un dialog
        rootView.findViewById(R.id.actEccApp_button_order).setOnClickListener(v -> showOrderMenu(v));

        // Imposta il bottone help
        rootView.findViewById(R.id.whitelist_profili_help).setOnClickListener(this::showHelp);

        // Initialize loader
        loader = getLoaderManager()
                .initLoader(2, null, this);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The observer is removed from the adapter it was registered on in onResume, so the alarm
        // rescheduling only runs while the fragment is resumed.
        adapter.unregisterDataSetObserver(dataSetObserver);
    }

    /**
     * Serve per aggiornare il cursore e l'adapter, qualora vengano apportate modifiche
     * ai contatti telefonici, e sincronizzare i nomi su tabella.
     */
    @Override
    public void onResume() {
        // Names are synced before the reload so the new cursor shows updated contact data. Because
        // forceLoad delivers later, its cursor lands in the fresh adapter that setupList builds
        // next, and the observer is registered on that same adapter.
        super.onResume();
        // Contatti
        syncContactNames();
        // Inizializza loader
        if (loader != null) loader.forceLoad();
        else loader = getLoaderManager().restartLoader(2, null, this);
        // Imposta la lista e l'adapter
        setupList();
        adapter.registerDataSetObserver(dataSetObserver);
    }

}
