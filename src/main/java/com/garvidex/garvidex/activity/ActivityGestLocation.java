package com.garvidex.garvidex.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.garvidex.garvidex.calendar.EventTrigger;
import com.garvidex.garvidex.calendar.LocationData;
import com.garvidex.garvidex.calendar.LocationStore;
import com.garvidex.garvidex.calendar.ProfileEvent;
import com.garvidex.garvidex.free.R;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.service.ServiceLocationHandler;
import com.garvidex.garvidex.ui.SnackbarHelper;
import com.garvidex.garvidex.utility.AppUtils;
import com.garvidex.garvidex.utility.NotificationHelper;
import com.garvidex.garvidex.utility.ThreadUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;

/**
 * Lists the saved locations. A tap opens ActivityLocation to edit one, a long press offers to
 * delete it, and the add button opens the map empty. The free version is capped at two locations.
 */
public class ActivityGestLocation extends AppCompatActivity 
        implements LoaderManager.LoaderCallbacks<Cursor>
{
    private Context context;
    private Loader<Cursor> cursorLoader;
    private CursorAdapter adapter;
    private ListView locationList;

    /**
     * Static so that ActivityLocation.onMapReady can cancel it once the map is ready. Both
     * openLocationMap and showProgressAndOpen overwrite it, so only the latest dialog can be
     * reached from here.
     */
    public static ProgressDialog progressDialog;

    /**
     * An {@link View.OnClickListener} that launches a new Activity for the user to
     * insert a new item.
     */
    private final View.OnClickListener addClickListener = new View.OnClickListener()
    {
         @SuppressLint("InflateParams")
         @Override
         public void onClick(View view)
         {
             AppUtils.logEvent(context, "Inserimento EventLocation");

            //Se l'utente ha una versione FREE e ha già inserito 2 luoghi, avverte con un messaggio
             if ( AppUtils.isFreeVersion(ActivityGestLocation.this)
                     && LocationStore.count(getContentResolver()) >= 2 )
             {
                 NotificationHelper.showPremiumInfoDialog(context,
                    context.getString(R.string.string_attenzione),
                    context.getString(R.string.string_dialog_freeVersion_max_location),
                    AppUtils.getDrawable(R.drawable.ic_attenzione, context));
             }
             else
             {
                 if( AppPreferences.isLocationNoticeEnabled(context) ) //Mostra messaggio su uso
                 {
                     //Personalizzo il layout del dialog, con una check box
                     LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                     final View checkboxLayout = (inflater != null ? inflater.inflate(R.layout.inflate_alertdialog_con_checkbox, null, false) : null);

                     //Se la checkbox è selezionata lo salva nelle preferenze in modo che non uscirà nuovamente il messaggio
                     DialogInterface.OnClickListener positiveClick = (dialog, which) -> {

                         //Se l'utente ha controllato la checkbox di non mostrare più la finestra di dialog
                         //La memorizzo nelle preferenze
                         CheckBox checkbox = checkboxLayout.findViewById(R.id.dialog_checkBox);
                         // Ticking the box turns the notice off for later clicks. The map opens
                         // whether or not the box is ticked.
                         if ( checkbox.isChecked() )
                         {
                             AppPreferences.setLocationNoticeEnabled(context, false);
                         }

                         dialog.cancel();

                         openLocationMap();
                     };

                     //Mostra il messaggio su utilizzo della posizione
                     NotificationHelper.showMessageDialog(context,
                            checkboxLayout,
                            positiveClick,
                            getString(R.string.string_msg_posizione));
                 }
                 else
                 {
                     openLocationMap();
                 }
             }

         }

         //Se la connessione è presente mostra il dialog di attesa e apre la mappa
         private void openLocationMap()
         {
             // Without a network only the toast is shown: no waiting dialog and no new activity.
             if ( !AppUtils.isNetworkAvailable(context) )
                 Toast.makeText(context, R.string.string_msg_errore_conn, Toast.LENGTH_LONG).show();
             else
             {
                 ThreadUtils.run(() -> {
                     //Visualizza il dialog di attesa
                     progressDialog = new ProgressDialog(context, R.style.AlertDialog);
                     progressDialog.setTitle(getString(R.string.string_loading));
                     progressDialog.setMessage(getString(R.string.string_searching));
                     progressDialog.setCanceledOnTouchOutside(false);
                     progressDialog.setCancelable(true);

                     // A failure in show() is swallowed so that the map activity still starts
                     // without the waiting dialog.
                     try
                     {
                         progressDialog.show();
                     }
                     catch (Exception e)
                     {

                     }

                     // Must be false before startActivity. ActivityLocation then treats the save
                     // as a new insert that asks for a name, and does not zoom to a stored point.
                     ActivityLocation.setOpenedFromList(false);
                     Intent intent_location = new Intent(context, ActivityLocation.class);
                     startActivity(intent_location);
                 });
             }
         }
    };

    private void setupAdapter()
    {
        // Starts with no cursor. Rows appear only when onLoadFinished hands it the loader's
        // cursor.
        adapter = new CursorAdapter(this, null, 0)
        {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent)
            {
                return getLayoutInflater().inflate(R.layout.row_list_act_gest_location, parent, false);
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor)
            {
                LocationData locationData = new LocationStore(cursor);
                ((TextView) view.findViewById(R.id.textView_nome_luogo)).setText(locationData.name);
            }

            /**
             * Toglie il focus dalla vista corrente prima di creare o riutilizzare la riga.
             */
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                // Focus is dropped from whatever view holds it each time a row is built or reused.
                View currentFocus = getCurrentFocus();
                if( currentFocus != null )
                {
                    currentFocus.clearFocus();
                }

                if( !getCursor().moveToPosition(position) )
                {
                    return null; /* Something is wrong */
                }

                if( convertView == null )
                {
                    convertView = newView(context, getCursor(), parent);
                }

                bindView(convertView, context, getCursor());

                return convertView;
            }
        };

        locationList.setAdapter(adapter);
        locationList.setOnItemClickListener(itemClickListener);
        locationList.setOnItemLongClickListener(itemLongClickListener);
    }

    /**
     * An {@link AdapterView.OnItemClickListener} that launches a new Activity for the user to
     * modify the item from the row item.
     */
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
         @Override
         public void onItemClick(AdapterView<?> parent, View view, int position, long id)
         {
             // For a CursorAdapter this id is the row's "_id" column, so it is the database id of
             // the location.
             Long clickLocationId = id;

             //Verifica se è presente la connessione in rete
             if ( !AppUtils.isNetworkAvailable(context) )
                 Toast.makeText(context, R.string.string_msg_errore_conn, Toast.LENGTH_LONG).show();
             else
             {
                 showProgressAndOpen(clickLocationId);
             }
         }

         //showProgressAndOpen() - Visualizza il progress dialog e poi apre la mappa
         private void showProgressAndOpen( Long clickLocationId )
         {
            ThreadUtils.run(() -> {
                //Visualizza il dialog di attesa
                progressDialog = new ProgressDialog( context, R.style.AlertDialog);
                progressDialog.setTitle(getString(R.string.string_loading));
                progressDialog.setMessage(getString(R.string.string_searching));
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(true);
                progressDialog.show();

                //Apre la mappa
                postOpen(clickLocationId);
            });

         }

         /**
          * Delays opening the map until progress dialog is displayed
          *
          * @param clickLocationId Database ID of LocationData
          */
         private void postOpen(Long clickLocationId)
         {
             // Posting to the main looper defers startActivity to a later message, so the waiting
             // dialog can be drawn first.
             new Handler(Looper.getMainLooper())
                     .post(() -> openLocation(clickLocationId));
         }

         private void openLocation(Long clickLocationId)
         {
             Intent intent_location=new Intent(context,ActivityLocation.class);
             // The key "id_luogo" must match the one ActivityLocation.onCreate reads.
             intent_location.putExtra("id_luogo", clickLocationId);
             // True makes ActivityLocation update this row on save and zoom the camera to it.
             ActivityLocation.setOpenedFromList(true);
             startActivity(intent_location);
         }
    };

    /**
     * An {@link AdapterView.OnItemLongClickListener} that allows the user to delete a location from the row item.
     */
    private final AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener()
    {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, final long id)
        {
            //Chiede conferma, sulla quale può cliccare con 'OK'.
            SnackbarHelper.show( parent,
                    getString(R.string.string_1),
                    SnackbarHelper.SnackbarAction.create(()-> deleteLocation(id), getString(R.string.string_ok)),
                    5000,
                    null
                );
            // Returning true consumes the long press, so the item click does not also open the
            // map.
            return true;
        }

        private void deleteLocation( final long id )
        {
            //Scollega dal luogo tutti i trigger che vi fanno riferimento
            String where = "id_luogo=" + id;
            // The id is a long, so only digits are placed into the where clause.
            List<EventTrigger> luoghiToRemove = ProfileEvent.queryWhere(getContentResolver(), where);
            for (EventTrigger et : luoghiToRemove)
            {
                // Se lo scanner locazioni è attivo (also for a trigger still waiting to enter the place)
                if (ServiceLocationHandler.isEventLocationListed(et))
                    ServiceLocationHandler.stopLocationTracking(context, et);
                //Se l'evento e' attivato allora lo disattivo
                if (et.isActive())
                {
                    // Tracking is stopped before the trigger is disabled, so no scanner keeps
                    // running for a location that is about to go.
                    et.disable(context);
                    ProfileEvent.updateProfiles(context);
                }
                // Triggers are unlinked and saved before the location row is deleted, so none is
                // left pointing at a removed id.
                et.setDbId(0L);//Imposto l'id del luogo associato per il trigger a zero, in questo modo il trigger permarrà ma senza più il luogo
                ProfileEvent.update(getContentResolver(), (ProfileEvent) et);//update
            }

            //Elimina la posizione
            LocationStore.delete(getContentResolver(), id);//Delete location

            //Aggiorna la lista
            updateEmptyView();
        }
    };

    /**
     * Update whether or not the {@link ListView} is empty.
     */
    private void updateEmptyView()
    {
        TextView emptyView = findViewById(R.id.lbl_Lista_Vuota_Eccezione);

        try
        {
            // With no adapter or no cursor yet, the label keeps its current visibility. Any
            // exception while reading the count hides it.
            if ( adapter != null && adapter.getCursor() != null )
            {
                if (adapter.getCursor().getCount() == 0)
                    emptyView.setVisibility(View.VISIBLE);
                else
                    emptyView.setVisibility(View.INVISIBLE);
            }
        }
        catch (Exception e)
        {
            emptyView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        //Return a CursorLoader that will take care of
        //creating a Cursor for the data being displayed
        return LocationStore.createLoader(context);
    }

    /**
     * Called when a previously created loader has finished loading.
     *
     * @param loader The Loader that has finished.
     * @param data   The data generated by the Loader.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        if (adapter != null)
        {
            // changeCursor also closes the previous cursor.
            adapter.changeCursor(data);
        }

        updateEmptyView();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        if (adapter != null)
        {
            // Drops the adapter's hold on the cursor before the loader releases it.
            adapter.changeCursor(null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gest_location);

        FloatingActionButton addButton = findViewById(R.id.btn_add_place);
        addButton.setOnClickListener(addClickListener);

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setElevation(0.0f);    //Rimuove l'ombreggiatura
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);

            getSupportActionBar().setTitle(AppUtils.getActionBarTitle(this, R.string.string_gestione_posizioni));

            Drawable b = AppUtils.getDrawable(R.drawable.ic_back, this);
            getSupportActionBar().setHomeAsUpIndicator(b);
        }

        // Listeners and adapter read this field only after onCreate has finished, so setting it
        // here is early enough.
        context = this;
        locationList = findViewById(R.id.list_Eccezioni);

        //Carica la lista dei luoghi
        cursorLoader = LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if ( id == android.R.id.home )
        {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {

        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if ( cursorLoader != null )
            cursorLoader.forceLoad(); //Aggiorna la lista
        else
            cursorLoader = LoaderManager.getInstance(this).restartLoader(0, null, this);
        // A fresh adapter with no cursor is built on every resume. It shows rows only once
        // onLoadFinished delivers a cursor to it.
        setupAdapter();
    }
}
