/*
 * Stand-in for the Places SDK (com.google.android.libraries.places), whose server can't be had
 * here. A Place is an address that android.location.Geocoder found, as the autocomplete screen
 * returns it through its result intent.
 */
package com.google.android.libraries.places.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

/**
 * A place found on the autocomplete screen: its LatLng, the one field the app reads. A geocoded
 * address has no place id.
 */
public final class Place implements Parcelable {

    public enum Field {
        ID, NAME, ADDRESS, LAT_LNG
    }

    private final LatLng latLng;

    public Place(LatLng latLng) {
        this.latLng = latLng;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public static final Creator<Place> CREATOR = new Creator<Place>() {
        @Override
        public Place createFromParcel(Parcel in) {
            return new Place(in.readParcelable(LatLng.class.getClassLoader()));
        }

        @Override
        public Place[] newArray(int size) {
            return new Place[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(latLng, flags);
    }
}
