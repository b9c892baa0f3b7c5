package com.garvidex.garvidex.calendar;

import java.io.Serializable;

/**
 * A stored place: a circle of radius metres around a point. LocationStore holds the user's
 * places (tbLuoghi), CalendarEventLocation the places of calendar events (tbPlaceCalEvent).
 */
public class LocationData implements Serializable {

    public long id;
    public String name;
    public double latitude;
    public double longitude;
    public double radius;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getRadius() {
        return radius;
    }
}
