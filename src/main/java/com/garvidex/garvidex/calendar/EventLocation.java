/*
 * Describes a circular area, a center and a radius, tied to a profile or event id, with a trigger
 * type and an inside/outside state that starts as outside. Instances come from the constructors or
 * the static factories; geocode builds one from an address text using the first geocoder match and
 * the radius from app preferences. Equality and hashing use only the id. Serialization uses custom
 * writeObject/readObject to carry the transient LatLng as a two-element double array. Separate
 * static helpers keep a per-event boolean in the default shared preferences under a key built from
 * the event id.
 */
package com.garvidex.garvidex.calendar;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.preference.PreferenceManager;

import com.garvidex.garvidex.preferences.AppPreferences;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Locale;

public class EventLocation implements Serializable {
    private enum GeofenceState {
        INSIDE, OUTSIDE
    }

    private double radius;
    /**
     * LatLng is Parcelable but not Serializable: writeObject and readObject carry its two
     * coordinates instead.
     */
    private transient LatLng latLng;
    private EventTrigger.TriggerType triggerType;
    private final long id;

    /**
     * Not transient, so the inside/outside state is serialized along with the object.
     */
    private GeofenceState state = GeofenceState.OUTSIDE;

    public EventLocation(long idProfile, double latitude, double longitude, double radius, EventTrigger.TriggerType triggerType) {
        this.radius = radius;
        this.triggerType = triggerType;
        this.latLng = new LatLng(latitude, longitude);
        this.id = idProfile;
    }

    public EventLocation(long idProfile, double radius, LatLng latLng, EventTrigger.TriggerType triggerType) {
        this.radius = radius;
        this.latLng = latLng;
        this.id = idProfile;
        this.triggerType = triggerType;
    }

    public EventLocation(LocationData l, long idProfile, EventTrigger.TriggerType triggerType) {
        this.radius = l.radius;
        this.latLng = new LatLng(l.latitude,l.longitude);
        this.id = idProfile;
        this.triggerType = triggerType;
    }

    /**
     * Sets only the id: radius stays 0 and latLng and triggerType stay null, so getLatitude and
     * getLongitude cannot be used on such an instance.
     */
    public EventLocation(long id) {
        this.id = id;
    }

    /**
     * Metodi statici per generare oggetti location
     */
    public static EventLocation geocode(Context context, String location) throws Exception {
        // Without a geocoder service on the device this throws instead of returning null.
        if(!Geocoder.isPresent()){
            throw new Exception("Geocoder is not present on device!!");
        }

        Geocoder geocoder = new Geocoder(context, Locale.getDefault());

        List<Address> geoResults;
        Address addr = null;
        double latitude = 0.0, longitude = 0.0;

        // An IOException, such as a network failure, gives null, the same result as an address
        // with no match.
        try {
            // Asks for at most one result, so only the best match is used.
            geoResults = geocoder.getFromLocationName(location, 1);
        }catch(IOException ex){
            return null;
        }
        if (geoResults != null && geoResults.size() > 0) {
            addr = geoResults.get(0);
            latitude = addr.getLatitude();
            longitude = addr.getLongitude();

            // The result carries id -1 and the CALENDAR_EVENT type, and its radius comes from the
            // app's geofence preference.
            return new EventLocation(-1L,
                    latitude,
                    longitude,
                    AppPreferences.getGeofenceRadius(context),
                    EventTrigger.TriggerType.CALENDAR_EVENT);
        }

        return null;
    }

    public static EventLocation withId(long id) {
        return new EventLocation(id);
    }

    public static EventLocation fromProfile(long idProfile, LocationData l, EventTrigger.TriggerType triggerType) {
        return new EventLocation(l, idProfile, triggerType);
    }

    public static boolean wasAlertShown(Context context, long idEvent){
        // Gives false for an event whose key was never written or has been cleared.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("NOT_POS_ALR_DISP_"+idEvent, false);
    }

    public static void clearAlertShown(Context context, long idEvent) {
        // Removing the key brings wasAlertShown for this event back to its default of false.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .remove("NOT_POS_ALR_DISP_"+idEvent)
                .apply();
    }

    public static void setAlertShown(Context context, long idEvent, boolean wasPositive){
        // Stores wasPositive itself, so wasAlertShown returns this stored value rather than only
        // whether a value was ever set.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean("NOT_POS_ALR_DISP_"+idEvent, wasPositive)
                .apply();
    }

    public long getId() {
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || EventLocation.class != obj.getClass()) {
            return false;
        }
        EventLocation that = (EventLocation) obj;
        return this.id == that.id;
    }

    public EventTrigger.TriggerType getTriggerType() {
        return triggerType;
    }

    public double getLatitude() {
        return this.latLng.latitude;
    }

    public double getLongitude() {
        return this.latLng.longitude;
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }
    /**
     * Gestione eventi geolocalizzati
     */
    public double getRadius() {
        return radius;
    }

    public boolean isInside() {
        return this.state == GeofenceState.INSIDE;
    }

    public boolean isOutside() {
        return this.state == GeofenceState.OUTSIDE;
    }

    public synchronized void setInside() {
        this.state = GeofenceState.INSIDE;
    }

    public synchronized void setOutside() {
        this.state = GeofenceState.OUTSIDE;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // Written after the default fields, so readObject must read it in the same position. A
        // null latLng is written as null and restored as null.
        out.writeObject(latLng == null ? null : new double[]{latLng.latitude, latLng.longitude});
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        double[] point = (double[]) in.readObject();
        // point[0] is the latitude and point[1] the longitude, matching the order used in
        // writeObject.
        latLng = point == null ? null : new LatLng(point[0], point[1]);
    }

    @Override
    public String toString() {
        return "EventLocation{" +
                "mRadius=" + radius +
                ", mLatLng=" + latLng +
                ", mId=" + id +
                '}';
    }
}
