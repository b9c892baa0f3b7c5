/*
 * Stand-in for Google Play services location (com.google.android.gms.location), which needs the
 * Play services host on a device. A LocationRequest here names the LocationManager providers that
 * serve its priority.
 */
package com.google.android.gms.location;

import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * What a caller asks of location updates: a priority (accuracy against power), the interval it
 * wants fixes at and the fastest interval it accepts them at.
 */
public class LocationRequest {

    // Priorities as AppPreferences.getPriority gives them; 104 (low power) is served like 102.
    private static final int PRIORITY_HIGH_ACCURACY = 100;
    private static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    private static final int PRIORITY_NO_POWER = 105;

    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    private long interval = 60 * 60 * 1000;
    private long fastestInterval = interval / 6;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        this.fastestInterval = millis;
        return this;
    }

    long getInterval() {
        return interval;
    }

    long getFastestInterval() {
        return fastestInterval;
    }

    /**
     * The providers of the device that serve this priority: GPS and network for high accuracy;
     * the network for balanced and low power, or GPS where the device has no network provider;
     * only the passive provider for no power. Empty when the device has none of them.
     */
    List<String> providers(LocationManager locationManager) {
        List<String> all = locationManager.getAllProviders();
        List<String> wanted = new ArrayList<>();
        switch (priority) {
            case PRIORITY_HIGH_ACCURACY:
                wanted.add(LocationManager.GPS_PROVIDER);
                wanted.add(LocationManager.NETWORK_PROVIDER);
                break;
            case PRIORITY_NO_POWER:
                wanted.add(LocationManager.PASSIVE_PROVIDER);
                break;
            default:
                wanted.add(all.contains(LocationManager.NETWORK_PROVIDER)
                        ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER);
        }
        wanted.retainAll(all);
        return wanted;
    }
}
