/*
 * Stand-in for the Places SDK (com.google.android.libraries.places), whose server can't be had
 * here. The autocomplete screen: an address is typed and looked up with android.location.Geocoder;
 * the address picked from the results goes back as a Place (Autocomplete.getPlaceFromIntent).
 * Back gives RESULT_CANCELED; a geocoder failure gives RESULT_ERROR with a Status
 * (Autocomplete.getStatusFromIntent).
 */
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garvidex.garvidex.free.R;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AutocompleteActivity extends Activity {

    public static final int RESULT_ERROR = RESULT_FIRST_USER + 1;

    private static final int MAX_RESULTS = 5;

    private EditText query;
    private TextView message;
    private ArrayAdapter<String> adapter;
    private final List<Address> found = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (AutocompleteActivityMode.OVERLAY.name().equals(getIntent().getStringExtra(Autocomplete.EXTRA_MODE))) {
            setTheme(android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stub_places_autocomplete);
        setTitle(R.string.stub_places_title);

        query = findViewById(R.id.stub_places_query);
        message = findViewById(R.id.stub_places_message);
        ListView results = findViewById(R.id.stub_places_results);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        results.setAdapter(adapter);
        results.setOnItemClickListener((parent, view, position, id) -> returnPlace(found.get(position)));

        findViewById(R.id.stub_places_search).setOnClickListener(v -> search());
        query.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                search();
                return true;
            }
            return false;
        });
    }

    /**
     * Looks the typed text up and lists the addresses found: through the geocoder's listener from
     * API 33, before that on a worker thread (the older call blocks).
     */
    private void search() {
        String text = query.getText().toString().trim();
        if (text.isEmpty()) {
            message.setText(R.string.stub_places_type_address);
            return;
        }
        if (!Geocoder.isPresent()) {
            // Here a device without a geocoder ends the screen at once with RESULT_ERROR; the
            // Places SDK's autocomplete answers from Google's servers and does not need the device
            // geocoder.
            returnError(new Status(CommonStatusCodes.API_NOT_CONNECTED, getString(R.string.stub_places_no_geocoder)));
            return;
        }
        message.setText(R.string.stub_places_searching);
        Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
        if (Build.VERSION.SDK_INT >= 33) {
            geocoder.getFromLocationName(text, MAX_RESULTS, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(List<Address> addresses) {
                    runOnUiThread(() -> showResults(addresses));
                }

                @Override
                public void onError(String errorMessage) {
                    runOnUiThread(() -> returnError(new Status(CommonStatusCodes.NETWORK_ERROR, errorMessage)));
                }
            });
            return;
        }
        new Thread(() -> {
            try {
                List<Address> addresses = geocoder.getFromLocationName(text, MAX_RESULTS);
                runOnUiThread(() -> showResults(addresses));
            } catch (IOException e) {
                runOnUiThread(() -> returnError(new Status(CommonStatusCodes.NETWORK_ERROR, e.getMessage())));
            }
        }).start();
    }

    private void showResults(List<Address> addresses) {
        found.clear();
        adapter.clear();
        if (addresses != null) {
            for (Address address : addresses) {
                if (address.hasLatitude() && address.hasLongitude()) {
                    found.add(address);
                    adapter.add(addressText(address));
                }
            }
        }
        if (found.isEmpty()) {
            message.setText(R.string.stub_places_no_result);
        } else {
            message.setText(null);
        }
    }

    /**
     * The address lines joined with ", "; the feature name, or else the coordinates, when the
     * geocoder gives no lines.
     */
    private static String addressText(Address address) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            text.append(i > 0 ? ", " : "").append(address.getAddressLine(i));
        }
        if (text.length() > 0) {
            return text.toString();
        }
        return address.getFeatureName() != null ? address.getFeatureName()
                : address.getLatitude() + "," + address.getLongitude();
    }

    /**
     * Finishes with RESULT_OK and a Place at the address.
     */
    private void returnPlace(Address address) {
        // The Place holds only the coordinates, unlike the Places SDK, which fills the returned
        // Place with the fields the caller requested, such as id, name and address.
        Place place = new Place(new LatLng(address.getLatitude(), address.getLongitude()));
        setResult(RESULT_OK, new Intent().putExtra(Autocomplete.EXTRA_PLACE, place));
        finish();
    }

    private void returnError(Status status) {
        setResult(RESULT_ERROR, new Intent().putExtra(Autocomplete.EXTRA_STATUS, status));
        finish();
    }
}
