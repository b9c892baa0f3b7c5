package com.garvidex.garvidex.activity;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteConstraintException;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.garvidex.garvidex.calendar.EventTrigger;
import com.garvidex.garvidex.calendar.LocationData;
import com.garvidex.garvidex.calendar.LocationStore;
import com.garvidex.garvidex.calendar.ProfileEvent;
import com.garvidex.garvidex.free.R;
import com.garvidex.garvidex.fragment.ProfileListFragment;
import com.garvidex.garvidex.service.ServiceLocationHandler;
import com.garvidex.garvidex.utility.AddressLookup;
import com.garvidex.garvidex.utility.AppUtils;
import com.garvidex.garvidex.utility.NotificationHelper;
import com.garvidex.garvidex.utility.PermissionUtils;
import com.garvidex.garvidex.utility.StringUtils;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

/**
 * Map screen for placing or editing one location. A long press or a Places search picks the point,
 * which is reverse geocoded. A marker with a radius circle is drawn, and save either inserts a
 * named row or updates the row opened from the list.
 */
public class ActivityLocation extends AppCompatActivity implements AdapterView.OnItemSelectedListener,
        GoogleMap.OnMapLongClickListener,
        GoogleMap.OnMyLocationButtonClickListener,
        OnMapReadyCallback, ActivityCompat.OnRequestPermissionsResultCallback
{
    //Valori presi dalle risorse per il raggio
    private static int[] raggi_value;

    //Mantiene l'informazione se l'activity è stata aperta dalla lista delle location, oppure è una nuova aggiunta
    private static boolean openedFromList = false;

    // Gestione google maps
    private GoogleMap map;
    private Marker marker;
    private Spinner spinner_raggio;
    private Circle cerchio;            //Area intorno al marker

    /**
     * Updated as soon as a point is picked, before the geocoder answers. The marker itself moves
     * only when an address is found.
     */
    private double latitude, longitude;
    private Toast mToast;
    private String mAddress;
    private long mId;
    private boolean has_Ext;    //Flag che segnala se è presente una posizione da mostrare sulla mappa
    private String title;

    /**
     * Point the marker is moved to when GeocodeTask finishes with an address.
     */
    private LatLng mHome;

    private boolean mPermissionDenied = false;



    /**
     * Enables the My Location layer if the fine location permission has been granted.
     */
    private void enableMyLocation()
    {
        // When the permission is not granted, request code 1 is used. onRequestPermissionsResult
        // matches that code and calls back here once it is granted.
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            // Permission to access the location is missing
            PermissionUtils.requestPermissions(this, new String[]{ACCESS_FINE_LOCATION}, true, 1);
        }
        else if (map != null)
        {
            // Access to the location has been granted to the app.
            map.setMyLocationEnabled(true);
        }
    }

    @Override
    public boolean onMyLocationButtonClick()
    {
        // Returning false lets the map run its default centering on the user's position.
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_location_layout);

        // Configura l'ActionBar
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setElevation(0.0f);    //Rimuove l'ombreggiatura
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(AppUtils.getActionBarTitle(this,R.string.string_activity_mappe_titolo));

            Drawable b = AppUtils.getDrawable(R.drawable.ic_back, this);
            getSupportActionBar().setHomeAsUpIndicator(b);
        }

        // Ottiene la mappa e la notifica quando è pronta utilizzare
        ( ( SupportMapFragment ) getSupportFragmentManager().findFragmentById(R.id.map) ).getMapAsync( this );

        spinner_raggio = findViewById(R.id.spinner);    //otteniamo il riferimento allo spinnerRadius creato nel layout
        spinner_raggio.setOnItemSelectedListener(this);

        //Legge i valori dei raggi dalle risorse
        raggi_value = getResources().getIntArray(R.array.array_radius_value);

        // The extra is removed after reading. On recreation, such as a rotation, the saved-state
        // branch then restores the marker instead of reloading the stored row.
        if ( getIntent().hasExtra("id_luogo")) //Se è stato passato l'id significa che è stato aperto per verificare il contenuto di un luogo già inserito
        {
            mId = getIntent().getLongExtra("id_luogo",0);

            LocationData locationData = LocationStore.findById(getContentResolver(), mId);
            if ( locationData != null )
            {
                latitude = locationData.latitude;
                longitude = locationData.longitude;
                // The stored radius picks the spinner entry. It must be selected before
                // onMapReady, because placeMarker takes the circle radius from the selected
                // position.
                spinner_raggio.setSelection(((ArrayAdapter<String>) spinner_raggio.getAdapter()).getPosition( AppUtils.radiusToLabel( (int) locationData.radius )));

                title = locationData.name;

                has_Ext = true;
            }
            getIntent().removeExtra("id_luogo");
        }
        else
        {
            //Se l'activity viene ricreata ripristina il marker salvato
            if (savedInstanceState != null && savedInstanceState.containsKey("marker_lat"))
            {
                // Keys match onSaveInstanceState, which writes them only when a marker exists.
                mId = savedInstanceState.getLong("id_luogo");
                latitude = savedInstanceState.getDouble("marker_lat");
                longitude = savedInstanceState.getDouble("marker_lng");
                title = savedInstanceState.getString("marker_title");
                has_Ext = true;
            }
            else
            {
                // 0,0 with has_Ext false: no marker is drawn, and onMapReady moves to the last
                // known network position instead.
                latitude = 0;
                longitude = 0;
                has_Ext = false;
                title = "";
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_act_location, menu);
        return true;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
    {
        // Before the first marker there is no circle; the new selection is picked up when
        // placeMarker draws it.
        if (cerchio != null)
            cerchio.setRadius(raggi_value[pos]);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }

    @Override
    public void onMapLongClick(LatLng point)
    {
        mHome = point;
        latitude = point.latitude;
        longitude = point.longitude;
        // Coordinates change now, but the marker is placed only in GeocodeTask.onPostExecute and
        // only if an address was found.
        new GeocodeTask(this).execute(mHome);

    }

    /*------------------------ METODI GESTIONE MAPPE --------------------------------*/

    /**
     * Manipolates the map once available.
     * This callback is triggered when the map is ready to be used.
     * Closes the waiting dialogs, sets up the map and shows the saved position if present,
     * otherwise moves the camera to the last known position.
     */
    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        //Chiude il progressDialog
        if (ProfileListFragment.progressDialog != null && ProfileListFragment.progressDialog.isShowing())
        {
            // Both list screens leave a static waiting dialog open until this map is ready.
            ProfileListFragment.progressDialog.cancel();
        }
        //Chiude il progressDialog
        if (ActivityGestLocation.progressDialog != null && ActivityGestLocation.progressDialog.isShowing())
        {
            ActivityGestLocation.progressDialog.cancel();
        }

        this.map = googleMap;
        map.setOnMyLocationButtonClickListener(this);
        map.getUiSettings().setZoomControlsEnabled(true);
        map.getUiSettings().setCompassEnabled(true);
        map.setOnMapLongClickListener(this);
        enableMyLocation();

        if (has_Ext) //Se abbiamo il marker da plotare
        {
            //Crea il marker
            placeMarker(new LatLng(latitude, longitude));

            //Zoom sull'area
            if (openedFromList)
            {
                //Sposta l'inquadratura dove prima ho messo il simbolo
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 13));
            }
        }
        else
        {

            //Sposta la cordinate centrate sulla mia posizione
            try
            {
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                // The last network fix may be null. Any exception, including a missing permission,
                // is ignored and the camera stays where it is.
                Location userLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if( userLocation != null )
                {
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(userLocation.getLatitude(), userLocation.getLongitude()), 13));
                }
            }
            catch (Exception e)
            {
                //Niente
            }

            Toast.makeText(this, R.string.string_toast_set_location, Toast.LENGTH_LONG).show();

        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch ( item.getItemId() )
        {
            case R.id.find:
                //Avvia Activity per inserire un indirizzo - Utilizza Places con l'overlay
                launchPlaceSearch();
                break;
            case R.id.save:
                if ( marker == null )
                {
                    Toast.makeText(this, R.string.string_errore_nessun_luogo, Toast.LENGTH_LONG).show();
                }
                else
                {
                    // Editing an existing row: scanners using this location are restarted and the
                    // row is updated. A new location instead goes through the name dialog.
                    if(openedFromList)
                    {
                        //Cerca l'id del luogo
                        LocationStore locationData = LocationStore.findById(getContentResolver(), mId);
                        if( locationData != null )
                        {
                            //Salva la posizione modificata
                            locationData.latitude = marker.getPosition().latitude;
                            locationData.longitude = marker.getPosition().longitude;
                            // The circle radius always comes from the spinner's value list, so the
                            // stored radius is one of those values.
                            locationData.radius = cerchio.getRadius();

                            LocationStore.update(getContentResolver(), locationData );

                            String where = "id_luogo=" + mId;
                            List<EventTrigger> luoghiTriggers = ProfileEvent.queryWhere(getContentResolver(), where);
                            //Riavvia gli scanner che usano questo luogo trigger
                            for (EventTrigger et : luoghiTriggers)
                            {
                                // Se lo scanner locazioni è attivo
                                if( ServiceLocationHandler.isEventLocationListed(et) )
                                {
                                    //Disattiva lo scanning
                                    ServiceLocationHandler.stopLocationTracking(this, et);
                                    //Riattiva lo scanner
                                    ServiceLocationHandler.startLocationTracking(this, EventTrigger.TriggerType.INTERNAL_PROFILE_SCHEDULER, et.getStartTime(), et.loadPlace(getContentResolver()));
                                }
                            }
                        }

                        // Finishes even when the row was not found, so nothing is saved in that
                        // case.
                        finish();
                    }
                    else
                    {
                        showNameDialog();
                    }
                }
                break;

            case android.R.id.home: //pulsante indietro
                onBackPressed();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 1 is the code enableMyLocation passes to requestPermission.
        if (requestCode != 1)
        {
            return;
        }

        if (PermissionUtils.isPermissionGranted(permissions, grantResults, ACCESS_FINE_LOCATION))
        {
            // Enable the my location layer if the permission has been granted.
            enableMyLocation();
            //Verifica il permesso per l'accesso alla posizione in background se necessario
            if (AppUtils.isBackgroundLocationRequired())
            {
                // Background location is asked for only after fine location has been granted.
                NotificationHelper.requestBackgroundLocation(this);
            }
        }
        else
        {
            // Permission was denied.
            // Display the missing permission error dialog when the fragments resume.
            mPermissionDenied = true;
        }
    }

    @Override
    protected void onResumeFragments()
    {
        super.onResumeFragments();
        if (mPermissionDenied)
        {
            // Permission was not granted, display error dialog.
            showPermissionRationale();
            mPermissionDenied = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        if (marker != null)
        {
            state.putDouble("marker_lat", marker.getPosition().latitude);
            state.putDouble("marker_lng", marker.getPosition().longitude);
            state.putString("marker_title", marker.getTitle());
            state.putLong("id_luogo", mId);
        }
    }

    private void showPermissionRationale()
    {
        PermissionUtils.RationaleDialog.newInstance(true).show(getSupportFragmentManager(), "dialog");
    }

    /**
     * Shows the save dialog, allowing the user to save the position with a title
     */
    private void showNameDialog()
    {
        EditText editText = new EditText(this);
        // Prefilled with "street number" from the geocoder and fully selected, so typing replaces
        // it.
        editText.setText(mAddress);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS
                | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
        editText.selectAll();

        Dialog dialog = new AlertDialog.Builder(this)
                .setTitle(StringUtils.toSpannable(getString(R.string.string_ins_titolo_posizione)))
                .setView(editText)
                .setPositiveButton("OK", (dialog1, which) -> {
                    saveFromDialog(editText, dialog1, which);
                })
                .setNegativeButton(R.string.string_btAnnulla, (dialog12, which) -> dialog12.cancel())
                .create();
        try
        {
            // The window may be missing; in that case the keyboard is just not forced open.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        catch (Exception e)
        {
            //Niente
        }
        dialog.show();
    }

    /**
     * Attempts to insert the current position into database after user clicks "OK" in saving dialog.
     * If save is successful, the dialog is dismissed and the activity finishes. Otherwise a warning
     * dialog is shown.
     *
     * @param editText Edittext that contains the title for the position
     * @param dialog Dialog in which the editText resides.
     * @param which Button which was pressed.
     */
    private void saveFromDialog(EditText editText, DialogInterface dialog, int which)
    {
        String text = editText.getText().toString();
        // On failure a warning is shown, and its OK button reopens a new name dialog through
        // cancelNameDialog.
        if(saveLocation(text))
        {
            dialog.cancel();
            finish();
        }
    }

    /**
     * Attempts to save the location to the database with the title provided by editText. If editText
     * is empty, the location title will be set to the address of the position, or to a default
     * title if no address is known.
     *
     * @param text Title to save as
     * @return true if saved, false if the insert violated a database constraint
     */
    private boolean saveLocation(String text)
    {
        //If text is empty, set as address
        if(TextUtils.isEmpty(text))
        {
            // Title fallback order: the typed text, then the geocoded street, then the default
            // "untitled" string.
            if(TextUtils.isEmpty(mAddress))
                text = this.getString(R.string.string_senza_titolo);
            else
                text = mAddress;
        }
        //creazione del luogo
        LocationStore location = new LocationStore();
        location.name = text;
        location.latitude = marker.getPosition().latitude;
        location.longitude = marker.getPosition().longitude;
        location.radius = cerchio.getRadius();

        //salvo nel db
        try
        {
            // A violated database constraint is reported with the "position exists" warning, and
            // the activity stays open.
            LocationStore.insert(getContentResolver(), location);
        }
        catch (SQLiteConstraintException e)
        {
            //Inserimento non riuscito: vincolo del database violato
            String message = getString(R.string.string_err_posiz_esist);
            new AlertDialog.Builder(this)
                    .setMessage(StringUtils.toSpannable(message))
                    .setTitle(StringUtils.toSpannable(getString(R.string.string_attenzione)))
                    .setPositiveButton("OK", (dialog, which) -> cancelNameDialog(dialog, which))
                    .show();

            return false;
        }

        return true;
    }

    /**
     * Cancels the warning dialog and shows a new save dialog.
     *
     * @param dialog Dialog that was clicked.
     * @param which Button which was pressed.
     */
    private void cancelNameDialog(DialogInterface dialog, int which)
    {
        dialog.cancel();
        showNameDialog();
    }

    /**
     * Starts autocomplete overlay search for address
     */
    private void launchPlaceSearch()
    {
        // Initialize the SDK
        if (!Places.isInitialized())
        {
            // The SDK is initialized once per process with the key from resources.
            Places.initialize(getApplicationContext(), getString(R.string.google_maps_key));
        }

        // Specify the fields to return.
        List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS, Place.Field.LAT_LNG);

        // Start the autocomplete intent.
        startActivityForResult(new Autocomplete.IntentBuilder(
                AutocompleteActivityMode.OVERLAY, fields).build(this), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                Place place = Autocomplete.getPlaceFromIntent(data);

                // The camera moves at once at zoom 15, while the marker follows only if reverse
                // geocoding succeeds.
                mHome = place.getLatLng();
                latitude = place.getLatLng().latitude;
                longitude = place.getLatLng().longitude;
                new GeocodeTask(this).execute(place.getLatLng());
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(place.getLatLng(), 15));
            }
            else if (resultCode == AutocompleteActivity.RESULT_ERROR)
            {
                Status status = Autocomplete.getStatusFromIntent(data);
                // A cancelled search returns neither code and is ignored.
                Toast.makeText(this, status.getStatusMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Places a marker on the map
     *
     * @param latlng The position of the marker
     */
    private void placeMarker(LatLng latlng)
    {
        //Se il marker è gia' esistente allora lo sposta
        if (marker != null)
        {
            marker.setPosition(latlng);
        }
        else
        {
            marker = map.addMarker(new MarkerOptions().position(latlng));
        }
        //Aggiungo il titolo al marker se presente
        if ( title != null )
        {
            if ( !TextUtils.isEmpty(title) )
            {
                marker.setTitle(title);
            }
        }


        //Gestione cerchio (Area)
        if (cerchio != null)
            cerchio.remove();

        //Disegna un'area intorno al marker con il raggio selezionato
        cerchio = map.addCircle(new CircleOptions()
                .center(latlng)
                .radius(raggi_value[spinner_raggio.getSelectedItemPosition()]));

        //Seleziona i valori di default per la zona
        cerchio.setStrokeColor(this.getResources().getColor(R.color.cerchio_colore_circonferenza));
        // Stroke width is in screen pixels.
        cerchio.setStrokeWidth(2);
        cerchio.setFillColor(this.getResources().getColor(R.color.cerchio_colore_area));
    }

    /*------------------------ CLASSE PRIVATA - CONVERSIONE DA COORDINATE A STRINGA --------------------------------*/

    /**
     * An AsyncTask class for converting coordinates to address
     */
    private static class GeocodeTask extends AsyncTask<LatLng, Void, String>
    {

        final WeakReference<ActivityLocation> activityRef;
        private ProgressDialog progressDialog;

        private GeocodeTask(ActivityLocation activity)
        {
            activityRef = new WeakReference<>(activity);
        }


        @Override
        protected String doInBackground(LatLng... coords)
        {
            //Convert received coords into address string
            LatLng coord = coords[0];
            // The screen may have been closed and collected while the task waited to run.
            ActivityLocation activity = activityRef.get();
            if (activity == null)
                return null;
            AddressLookup addressLookup = new AddressLookup();
            if (addressLookup.fetchAddress(activity, coord.latitude, coord.longitude))
            {
                // Set on the background thread and used as the default save title. For example,
                // street "Main St" and number "5" give "Main St 5".
                activity.mAddress = addressLookup.getThoroughfare() + " " + addressLookup.getFeatureName();
                // Full text shown in the toast and as marker title. For example: "Main St 5, 12345
                // Town Province Country".
                return addressLookup.getThoroughfare() + " " + addressLookup.getFeatureName() + ", " + addressLookup.getPostalCode() + " " + addressLookup.getLocality() + " " + addressLookup.getProvince() + " " + addressLookup.getCountryName();
            }
            // Null means no address: onPostExecute shows the error toast and leaves the marker
            // where it was.
            return null;
        }

        @Override
        public void onPostExecute(String result)
        {
            if (progressDialog != null && progressDialog.isShowing())
            {
                try
                {
                    progressDialog.dismiss();
                }
                catch (Exception e)
                {
                    //Niente
                }
            }

            // A screen closed or rotated while the lookup ran gets no marker and no toast.
            ActivityLocation activity = activityRef.get();
            if (activity == null || activity.isFinishing() || activity.isDestroyed())
                return;

            if (result != null)
            {
                activity.placeMarker(activity.mHome);

                //Kill previous toast if present
                if (activity.mToast != null)
                {
                    activity.mToast.cancel();
                }
                activity.mToast = Toast.makeText(activity, result, Toast.LENGTH_LONG);
                activity.mToast.show();
                if(activity.marker != null)
                {
                    activity.marker.setTitle(result);
                    // The title is kept for a later tap on the marker, but the info window is not
                    // opened now.
                    activity.marker.hideInfoWindow();
                }
            }
            else
            {
                //Error
                activity.mToast = Toast.makeText(activity, R.string.string_msg_err_505, Toast.LENGTH_LONG);
                activity.mToast.show();

            }
        }

        @Override
        protected void onPreExecute()
        {
            // Shown on the main thread before the lookup starts, and dismissed in onPostExecute.
            progressDialog = new ProgressDialog(activityRef.get(), R.style.AlertDialog);
            progressDialog.setTitle(StringUtils.toSpannable(activityRef.get().getString(R.string.string_loading)));
            progressDialog.setMessage(StringUtils.toSpannable(activityRef.get().getString(R.string.string_searching)));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(true);
            progressDialog.show();

        }

    }

    public static void setOpenedFromList(boolean value)
    {
        openedFromList = value;
    }

}
