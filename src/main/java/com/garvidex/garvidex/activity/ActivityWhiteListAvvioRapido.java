package com.garvidex.garvidex.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.garvidex.garvidex.database.EventsContract;
import com.garvidex.garvidex.free.R;
import com.garvidex.garvidex.ui.SnackbarHelper;
import com.garvidex.garvidex.utility.AppUtils;
import com.garvidex.garvidex.utility.NotificationHelper;
import com.garvidex.garvidex.utility.PermissionUtils;
import com.garvidex.garvidex.utility.StringUtils;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * The quick start whitelist (tbWhiteListWidget): the contacts, contact groups or all incoming
 * calls that still ring while a quick start runs. It uses the layouts of ActivityWhiteListCalendario
 * without the event of each row.
 */
public class ActivityWhiteListAvvioRapido extends ActivityBase implements LoaderManager.LoaderCallbacks<Cursor> {

    private CursorAdapter adapter;
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_whitelist_calendario);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(AppUtils.getActionBarTitle(this, R.string.pref_quick_start_whitelist));
            Drawable dr = AppUtils.getDrawable(R.drawable.ic_back, this);
            getSupportActionBar().setHomeAsUpIndicator(dr);
        }

        findViewById(R.id.actEccCal_button_add).setOnClickListener(this::showAddPopup);
        // The rows are sorted by name: there is no event to sort by.
        findViewById(R.id.actEccCal_button_order).setVisibility(View.GONE);
        findViewById(R.id.layout_sms_options).setVisibility(View.GONE);

        listView = findViewById(R.id.list_Eccezioni_Calendario);
        adapter = new CursorAdapter(this, null, 0) {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                View view = getLayoutInflater().inflate(R.layout.row_list_whitelist, parent, false);
                view.findViewById(R.id.txt_lbl_evento_row_list_eccezioni).setVisibility(View.GONE);
                view.findViewById(R.id.txt_evento_row_list_eccezioni).setVisibility(View.GONE);
                view.findViewById(R.id.ckb_Attivato_row_List_Eccezioni).setOnClickListener(v -> onSwitchClicked((SwitchCompat) v));
                return view;
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                boolean enabled = cursor.getInt(cursor.getColumnIndex("attivato")) == 1;
                String photoUri = cursor.getString(cursor.getColumnIndex("photo_uri"));

                TextView name = view.findViewById(R.id.txt_Contatto_Row_List_Eccezioni);
                name.setText(cursor.getString(cursor.getColumnIndex("persona")));
                name.setEnabled(enabled);

                // Group and all-calls rows store "iconaGruppi" as their photo.
                CircleImageView avatar = view.findViewById(R.id.CircleImageView);
                avatar.setColorFilter(null);
                avatar.setEnabled(enabled);
                if (photoUri == null) {
                    avatar.setImageResource(enabled ? R.drawable.ic_contatto_enabled : R.drawable.ic_contatto_disabled);
                } else if (photoUri.equals("iconaGruppi")) {
                    avatar.setImageResource(enabled ? R.drawable.ic_gruppi_enabled : R.drawable.ic_gruppi_disabled);
                } else {
                    Picasso.get().load(android.net.Uri.parse(photoUri)).noFade().into(avatar);
                    if (!enabled)
                        avatar.setColorFilter(AppUtils.getColor(R.color.grigio_molto_chiaro, context));
                }

                ((SwitchCompat) view.findViewById(R.id.ckb_Attivato_row_List_Eccezioni)).setChecked(enabled);
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemLongClickListener(this::confirmDelete);

        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    /**
     * As in ActivityWhiteListCalendario, the whitelist's permissions (code 1943) must be granted
     * before anything is added.
     */
    private void showAddPopup(View v) {
        if (AppUtils.isMarshmallowOrLater() && !PermissionUtils.checkPermissions(this, 1943))
            return;

        PopupMenu popupMenu = new PopupMenu(this, v);
        popupMenu.setOnMenuItemClickListener(this::onAddMenuItemClick);
        popupMenu.getMenuInflater().inflate(R.menu.menu_scegli_tipo_ins, popupMenu.getMenu());
        // The clear item (index 3) has nothing to clear on an empty list.
        popupMenu.getMenu().getItem(3).setEnabled(adapter.getCount() > 0);
        popupMenu.show();
    }

    private boolean onAddMenuItemClick(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.item_inserisci_contatto) {
            startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 1001);
            return true;
        } else if (itemId == R.id.item_inserisci_gruppo) {
            if (AppUtils.isFreeVersion(this)) {
                NotificationHelper.showPremiumInfoDialog(this, getString(R.string.string_attenzione), getString(R.string.string_dialog_freeVersion_summary), AppUtils.getDrawable(R.drawable.ic_attenzione, this));
                return false;
            }
            startActivityForResult(new Intent(this, ActivitySceltaGruppi.class), 1002);
            return true;
        } else if (itemId == R.id.item_all_incoming_calls) {
            ContentValues values = new ContentValues();
            values.put("_idGruppo", "allCalls");
            values.put("persona", getString(R.string.string_all_incoming_calls));
            values.put("photo_uri", "iconaGruppi");
            getContentResolver().insert(EventsContract.WHITE_LIST_WIDGET_URI, values);
            return true;
        } else if (itemId == R.id.item_clear_whitelist) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
            builder.setTitle(StringUtils.toSpannable(getString(R.string.string_attenzione)));
            builder.setMessage(StringUtils.toSpannable(getString(R.string.string_1)));
            builder.setCancelable(true);
            builder.setPositiveButton("OK", (dialogInterface, which) -> {
                getContentResolver().delete(EventsContract.WHITE_LIST_WIDGET_URI, null, null);
                dialogInterface.dismiss();
            });
            builder.setNegativeButton(getString(R.string.string_btAnnulla), (dialogInterface, which) -> dialogInterface.dismiss());
            builder.show();
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null)
            return;
        if (requestCode == 1001 && data.getData() != null) {
            insertContact(data.getData().getLastPathSegment());
        } else if (requestCode == 1002 && data.getExtras() != null) {
            ContentValues values = new ContentValues();
            values.put("_idGruppo", data.getStringExtra(getPackageName() + ".ID"));
            values.put("persona", data.getStringExtra("nomeGruppo"));
            values.put("photo_uri", "iconaGruppi");
            getContentResolver().insert(EventsContract.WHITE_LIST_WIDGET_URI, values);
        }
    }

    /**
     * Adds the picked contact with its first phone number; a contact without one is not added.
     */
    private void insertContact(String contactId) {
        Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI},
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[]{contactId}, null);
        if (cursor == null)
            return;
        try {
            if (!cursor.moveToFirst()) {
                Toast.makeText(this, getString(R.string.string_snackbar_msg_4), Toast.LENGTH_LONG).show();
                return;
            }
            ContentValues values = new ContentValues();
            values.put("_idContatto", cursor.getLong(0));
            values.put("persona", cursor.getString(1));
            values.put("numeroContatto", cursor.getString(2));
            values.put("photo_uri", cursor.getString(3));
            getContentResolver().insert(EventsContract.WHITE_LIST_WIDGET_URI, values);
        } finally {
            cursor.close();
        }
    }

    /**
     * Switching a row on needs the whitelist's permissions, as in ActivityWhiteListCalendario.
     */
    private void onSwitchClicked(SwitchCompat switchView) {
        int position = listView.getPositionForView(switchView);
        if (position == ListView.INVALID_POSITION)
            return;
        if (switchView.isChecked() && AppUtils.isMarshmallowOrLater() && !PermissionUtils.checkPermissions(this, 1943)) {
            switchView.setChecked(false);
            return;
        }
        ContentValues values = new ContentValues();
        values.put("attivato", switchView.isChecked() ? 1 : 0);
        getContentResolver().update(android.net.Uri.parse(EventsContract.WHITE_LIST_WIDGET_URI + "/" + adapter.getItemId(position)), values, null, null);
        SnackbarHelper.show(switchView, getString(switchView.isChecked() ? R.string.string_6 : R.string.string_7), null, 2000, null);
    }

    /**
     * A long press offers the delete for 5000 ms, as in ActivityWhiteListCalendario.
     */
    private boolean confirmDelete(AdapterView<?> parent, View view, int position, long id) {
        SnackbarHelper.show(parent, getString(R.string.string_1),
                SnackbarHelper.SnackbarAction.create(() -> getContentResolver().delete(
                        android.net.Uri.parse(EventsContract.WHITE_LIST_WIDGET_URI + "/" + id), null, null),
                        getString(R.string.string_ok)),
                5000, null);
        return true;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(this, EventsContract.WHITE_LIST_WIDGET_URI, null, null, null, "persona");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
        findViewById(R.id.lbl_Lista_Vuota_Eccezione).setVisibility(
                data == null || data.getCount() == 0 ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    /**
     * A refused phone or contacts permission switches the whitelists' rows off
     * (AppUtils.handlePermissionDenied), as in ActivityWhiteListCalendario.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != 1943)
            return;
        for (int result : grantResults) {
            if (result != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                AppUtils.handlePermissionDenied(getContentResolver());
                return;
            }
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
}
