/*
 * Stand-in for the Places SDK (com.google.android.libraries.places), whose server can't be had
 * here. Places keeps the key it is initialized with; the autocomplete screen needs it initialized
 * first, as the SDK does, though its lookups go to android.location.Geocoder.
 */
package com.google.android.libraries.places.api;

import android.content.Context;

public final class Places {

    private static String apiKey;

    private Places() {
    }

    public static synchronized void initialize(Context context, String apiKey) {
        Places.apiKey = apiKey;
    }

    public static synchronized boolean isInitialized() {
        return apiKey != null;
    }
}
