/*
 * Event picker that lists calendar events or internal events, depending on the "Activity" extra,
 * and returns the choice to the caller with result code 123. The result carries the chosen event
 * id and name, or "tutti" for all events, plus extras copied from the launching intent in one of
 * three shapes chosen by whether it holds "idGruppo", "allCalls" or neither. When
 * "extra_gone_button_alls" is true, the all-events button is hidden and row taps go to
 * EventListAdapter.handleItemClick instead of returning a result. Loader id 100 or 200 selects the
 * content URI.
 */
package com.garvidex.garvidex.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import androidx.loader.app.LoaderManager;
import androidx.loader.app.LoaderManager.LoaderCallbacks;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.garvidex.garvidex.adapter.EventListAdapter;
import com.garvidex.garvidex.database.EventsContract;
import com.garvidex.garvidex.free.R;

public class ActivitySceltaEventi extends AppCompatActivity implements LoaderCallbacks<Cursor>{

    private EventListAdapter eventAdapter;
    private Loader<Cursor> loader;
    private ListView listView;
    /**
     * Attached only while the all-events button is visible; the allButtonGone check inside repeats
     * that guard.
     */
    private final AdapterView.OnItemClickListener itemClickListener =
            new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    //se il pulsante tutti eventi è nascosto non restituisco nessun risultato
                    if(allButtonGone) return;

                    Intent intent=new Intent();
                    final Cursor cursor = eventAdapter.getCursor();
                    // The clicked position is used directly as the cursor row, so list rows must
                    // map one to one onto cursor rows.
                    cursor.moveToPosition(position);

                    // The id is read as a string from _id; keys are the package name plus ".ID"
                    // and plus "NOME_EVENTO_CAL_ANDROID" with no dot, e.g. package "a.b" gives
                    // "a.b.ID" and "a.bNOME_EVENTO_CAL_ANDROID".
                    intent.putExtra(ActivitySceltaEventi.this.getPackageName() + ".ID",cursor.getString(cursor.getColumnIndex("_id")));

                    intent.putExtra(ActivitySceltaEventi.this.getPackageName()+"NOME_EVENTO_CAL_ANDROID",cursor.getString(cursor.getColumnIndex("nomeEvento")));

                    //verifico da quale activity di partenza sono stato chiamato

                    if(getIntent().getExtras() != null){
                        //Se ho il parametro idGruppo, ritornare idGruppo, nomeGruppo e id_eccezione
                        if(getIntent().getExtras().containsKey("idGruppo")) {
                            // Group callers get back the group id, group name, exception id and
                            // photo URI they passed in.
                            intent.putExtra("idGruppo",getIntent().getExtras().getString("idGruppo"));
                            intent.putExtra("nomeGruppo", getIntent().getExtras().getString("nomeGruppo"));
                            intent.putExtra("id_eccezione",getIntent().getExtras().getString("id_eccezione"));
                            intent.putExtra("photoUri", getIntent().getExtras().getString("photoUri"));
                        }else if(getIntent().getExtras().containsKey("allCalls")){
                            //Abilitazione da tutti i contatti, ritornare solo l'id dell'abilitazione
                            intent.putExtra("allCalls",  "allCalls");
                            intent.putExtra("id_eccezione",getIntent().getExtras().getString("id_eccezione"));
                        }else{
                            //Ritorno id_eccezione, id contatto e nome
                            intent.putExtra("id_eccezione", getIntent().getExtras().getString("id_eccezione"));
                            intent.putExtra("nomeContatto", getIntent().getExtras().getString("nomeContatto"));
                            intent.putExtra("photoUri", getIntent().getExtras().getString("photoUri"));
                            // Read with getLong, so an absent "idContatto" comes back as 0.
                            intent.putExtra("idContatto", getIntent().getExtras().getLong("idContatto"));
                            intent.putExtra("number", getIntent().getExtras().getString("number"));
                        }
                    }

                    // Callers match on result code 123, not on RESULT_OK.
                    setResult(123,intent);
                    finish();
                }
            };
    private final View.OnClickListener cancelListener = view -> onCancelClicked(view);

    private void onCancelClicked(View v) {
        finish();
    }


    private final View.OnClickListener allEventsListener = view -> onAllEventsClicked(view);

    /**
     * Differs from a row result only in ".ID" being "tutti" and in carrying no event name; the
     * copied extras follow the same three shapes as the row click.
     */
    private void onAllEventsClicked(View v) {
        Intent intent=new Intent();
        intent.putExtra(this.getPackageName()+".ID", "tutti");

        if(getIntent().getExtras() != null){
            //Se ho il parametro idGruppo, ritornare idGruppo, nomeGruppo e id_eccezione
            if(getIntent().getExtras().containsKey("idGruppo")) {
                intent.putExtra("idGruppo",getIntent().getExtras().getString("idGruppo"));
                intent.putExtra("nomeGruppo", getIntent().getExtras().getString("nomeGruppo"));
                intent.putExtra("id_eccezione",getIntent().getExtras().getString("id_eccezione"));
                intent.putExtra("photoUri", getIntent().getExtras().getString("photoUri"));
            }else if(getIntent().getExtras().containsKey("allCalls")){
                //Abilitazione da tutti i contatti, ritornare solo l'id dell'abilitazione
                intent.putExtra("allCalls",  "allCalls");
                intent.putExtra("id_eccezione",getIntent().getExtras().getString("id_eccezione"));
            }else{
                //Caso abilita contatto, ritornare id_eccezione, id contatto e nome
                intent.putExtra("id_eccezione", getIntent().getExtras().getString("id_eccezione"));
                intent.putExtra("nomeContatto", getIntent().getExtras().getString("nomeContatto"));
                intent.putExtra("photoUri", getIntent().getExtras().getString("photoUri"));
                intent.putExtra("idContatto", getIntent().getExtras().getLong("idContatto"));
                intent.putExtra("number", getIntent().getExtras().getString("number"));
            }
        }



        setResult(123,intent);
        finish();
    }

    /**
     * Set in onCreate from the intent and read in setupList during onResume, so it is known before
     * the list is built.
     */
    private boolean allButtonGone;
    private void onItemSelected(AdapterView<?> parent, View view, int position, long id){

        eventAdapter.handleItemClick(view);
    }

    /**
     * Called on every onResume, replacing the adapter each time; the launching intent must carry
     * extras, since getExtras().getString is called on them directly.
     */
    private void setupList(){
        listView = (ListView) findViewById(R.id.ListView_Scelta_Evento);
        eventAdapter = new EventListAdapter(this, null, 0,allButtonGone,getIntent().getExtras().getString("Activity"),listView);

        if(!allButtonGone){
            listView.setOnItemClickListener(itemClickListener);
        }else{

        listView.setOnItemClickListener((parent, view, position, id) -> onItemSelected(parent, view, position, id))       ;
        }

        listView.setAdapter(eventAdapter);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // 100: eventi del calendario, 200: eventi interni
        switch (id){
            case 100:
                return new CursorLoader(this, EventsContract.CALENDAR_EVENTS_URI, null, null, null, null);
            case 200:
                return new CursorLoader(this, EventsContract.EVENTS_URI, null, null, null, null);

            default:
                break;
        }

        // Any loader id other than 100 or 200 gets no loader.
        return null;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed.  We need to make sure we are no
        // longer using it.
        if(eventAdapter != null){
            eventAdapter.changeCursor(null);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Swap the new cursor in.
        if(eventAdapter != null){
            eventAdapter.changeCursor(cursor);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scelta_evento);

        // Only the class name ActivityWhiteListCalendario in "Activity" selects calendar events
        // (loader 100); any other value, including a missing extra, selects internal events
        // (loader 200).
        if(ActivityWhiteListCalendario.class.getName().equals(getIntent().getStringExtra("Activity"))){
            setTitle(getString(R.string.String_Activity_Scelta_Eventi_Title__Eventi_Calendario));
            loader = LoaderManager.getInstance(this).initLoader(100, null, this);

        }else{
            setTitle(getString(R.string.String_Activity_Scelta_Eventi_Title_Eventi_Interni));
            loader = LoaderManager.getInstance(this).initLoader(200, null, this);
        }

        ((TextView)findViewById(R.id.bt_Annulla_Scelta_Eventi)).setOnClickListener(cancelListener);
        TextView button_show_all_events=(TextView)findViewById(R.id.bt_Tutti_Eventi);
        button_show_all_events.setOnClickListener(allEventsListener);

        //controllo se ho l'abilitazione del button tutti eventi
        if(getIntent()!=null){
            // Hiding the button and setting allButtonGone read the same extra with the same false
            // default, so the two always agree.
            if(getIntent().getBooleanExtra("extra_gone_button_alls", false)){
                button_show_all_events.setVisibility(View.GONE);
            }
            allButtonGone=getIntent().getBooleanExtra("extra_gone_button_alls", false);
        }//fine controllo abilitazione button
        setFinishOnTouchOutside(false);

        if(getSupportActionBar() != null){
            getSupportActionBar().setElevation(0f);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After onCreate the loader exists, so each resume forces a reload to pick up changes.
        if(loader != null){
            loader.forceLoad();
        }else{

            // Same choice as in onCreate, but read through getExtras(), which needs extras to be
            // present.
            if(ActivityWhiteListCalendario.class.getName().equals(getIntent().getExtras().getString("Activity"))){
                loader = LoaderManager.getInstance(this).restartLoader(100, null, this);

            }else{
                loader = LoaderManager.getInstance(this).restartLoader(200, null, this);
            }

        }
        setupList();
    }
}
