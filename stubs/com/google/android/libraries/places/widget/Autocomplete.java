/*
 * Stand-in for the Places SDK (com.google.android.libraries.places), whose server can't be had
 * here. Builds the intent of the autocomplete screen (AutocompleteActivity, where an address is
 * looked up with android.location.Geocoder) and reads its result intent.
 */
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.List;

public final class Autocomplete {

    /** String: name of the AutocompleteActivityMode. */
    static final String EXTRA_MODE = "com.google.android.libraries.places.widget.MODE";
    /** Place: the chosen place, with RESULT_OK. */
    static final String EXTRA_PLACE = "com.google.android.libraries.places.widget.PLACE";
    /** Status: what went wrong, with AutocompleteActivity.RESULT_ERROR. */
    static final String EXTRA_STATUS = "com.google.android.libraries.places.widget.STATUS";

    private Autocomplete() {
    }

    /**
     * The place chosen on the screen (RESULT_OK).
     */
    public static Place getPlaceFromIntent(Intent intent) {
        return intent.getParcelableExtra(EXTRA_PLACE);
    }

    /**
     * What went wrong (AutocompleteActivity.RESULT_ERROR).
     */
    public static Status getStatusFromIntent(Intent intent) {
        return intent.getParcelableExtra(EXTRA_STATUS);
    }

    public static class IntentBuilder {
        private final AutocompleteActivityMode mode;

        /**
         * The place's LatLng is all that comes back, whichever fields are asked for.
         */
        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
            this.mode = mode;
        }

        /**
         * @throws IllegalStateException when Places has not been initialized
         */
        public Intent build(Context context) {
            if (!Places.isInitialized()) {
                throw new IllegalStateException("Places must be initialized first.");
            }
            return new Intent(context, AutocompleteActivity.class)
                    .putExtra(EXTRA_MODE, mode.name());
        }
    }
}
