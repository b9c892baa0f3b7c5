/*
 * Turns a latitude/longitude pair into one postal address with the platform Geocoder and keeps its
 * parts for later reads. fetchAddress must run first: it copies the parts of the first result into
 * the seven string fields, and each getter only returns what its field holds. The fields start as
 * empty strings and keep their previous values when a lookup finds nothing or fails, so the
 * boolean result of fetchAddress, not the getters, tells whether the data is fresh.
 */
package com.garvidex.garvidex.utility;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class AddressLookup {
    /**
     * Each field is "" until a lookup succeeds; afterwards it can be null, because Address returns
     * null for parts the geocoder does not know.
     */
    private String featureName = "";
    private String locality = "";
    private String countryName = "";
    private String countryCode = "";
    private String postalCode = "";
    private String thoroughfare = "";
    private String province = "";

    public AddressLookup() {
    }

    /**
     * Blocks the calling thread until the geocoder answers, then overwrites every field from the
     * first address or leaves them all as they were.
     */
    public boolean fetchAddress(Context context, double latitude, double longitude) {
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());

        String errorMessage = "";
        List<Address> addresses = null;

        try {
            addresses = geocoder.getFromLocation(
                    latitude,
                    longitude,
                    1); // Get just a single address.
        } catch (IOException ioException) {
            // Catch network or other I/O problems.
            errorMessage = "Service not available";
            // Service and network failures go only to logcat, not to the app log file or
            // Crashlytics.
            Log.e("Garvidex", errorMessage, ioException);
        } catch (IllegalArgumentException illegalArgumentException) {
            errorMessage = "Invalid latitude/longitude values";
            // Out-of-range coordinates are reported with their values through AppLogger, which
            // also writes the entry to the app log file and records the exception in Crashlytics.
            AppLogger.logError(context, "GetAddressFromGeocoder", errorMessage +
                    ". Latitude = " + latitude + ", Longitude = " +
                    longitude, illegalArgumentException, true);
        }

        if (addresses == null || addresses.size() == 0) {
            // The not-found note is logged only when no exception was caught, so a failed call is
            // not reported twice.
            if (errorMessage.isEmpty()) {
                AppLogger.logInfo(context, "GetAddressFromGeocoder", "Adress not found");
            }
        } else {
            Address address = addresses.get(0);
            featureName = address.getFeatureName();
            thoroughfare = address.getThoroughfare();
            locality = address.getLocality();
            countryName = address.getCountryName();
            countryCode = address.getCountryCode();
            postalCode = address.getPostalCode();
            province = address.getAdminArea();
            AppLogger.logInfo(context, "GetAddressFromGeocoder", "Adrress found");
        }
        // True only when at least one address came back, which is exactly when the fields were
        // just overwritten.
        return addresses != null && !addresses.isEmpty();
    }

    public String getLocality() {
        return locality;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getFeatureName() {
        return featureName;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getThoroughfare() {
        return thoroughfare;
    }

    public String getProvince() {
        return province;
    }


}
