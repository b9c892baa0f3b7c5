/*
 * Holds one row of the Android calendar provider's Events table, read through EVENT_PROJECTION.
 * The cursor constructor reads columns by position, so it only works with a cursor queried with
 * exactly that projection in that order. Equality and hashing use only the event id, so two
 * objects for the same event compare equal even when their other fields differ.
 */
package com.garvidex.garvidex.calendar;

import android.database.Cursor;
import android.provider.CalendarContract;

import java.util.Objects;

public class CalendarEvent {

    /**
     * Column order is the contract with the cursor constructor: 0 is _ID, 2 is DTEND before 3
     * DTSTART, 14 STATUS, 15 EVENT_LOCATION, 16 EVENT_TIMEZONE. Reordering or inserting a column
     * here shifts every field read there.
     */
    public final static String[] EVENT_PROJECTION = {
            CalendarContract.Events._ID,
            CalendarContract.Events.TITLE,
            CalendarContract.Events.DTEND,
            CalendarContract.Events.DTSTART,
            CalendarContract.Events.ALL_DAY,
            CalendarContract.Events.CALENDAR_ID,
            CalendarContract.Events.LAST_DATE,
            CalendarContract.Events.DELETED,
            CalendarContract.Events.RRULE,
            CalendarContract.Events.RDATE,
            CalendarContract.Events.EXRULE,
            CalendarContract.Events.EXDATE,
            CalendarContract.Events.DURATION,
            CalendarContract.Events.AVAILABILITY,
            CalendarContract.Events.STATUS,
            CalendarContract.Events.EVENT_LOCATION,
            CalendarContract.Events.EVENT_TIMEZONE


    };

    public long id;
    public String title;
    public String eventLocation;
    public long dtEnd;
    public long dtStart;
    public boolean allDay;
    public long calendarId;
    public long lastDate;
    public boolean deleted;
    public String recurrenceRule;
    public String recurrenceDate;
    public String exceptionRule;
    public String exceptionDate;
    public String duration;
    public int availability;
    public String eventTimezone;

    public CalendarEvent() {
    }
    public CalendarEvent(Cursor cursor) {
        this.id = cursor.getLong(0);
        this.title = cursor.getString(1);
        this.dtEnd = cursor.getLong(2);
        this.dtStart = cursor.getLong(3);
        // Only a stored 1 counts as all-day; 0 or any other value gives false. The same rule
        // applies to deleted below.
        this.allDay = cursor.getInt(4)==1;
        this.calendarId = cursor.getLong(5);
        this.lastDate = cursor.getLong(6);
        this.deleted = cursor.getInt(7) == 1;
        this.recurrenceRule = cursor.getString(8);
        this.recurrenceDate = cursor.getString(9);
        this.exceptionRule = cursor.getString(10);
        this.exceptionDate = cursor.getString(11);
        this.duration = cursor.getString(12);
        this.availability = cursor.getInt(13);
        // the event status column is read but not kept
        cursor.getInt(14);
        this.eventLocation = cursor.getString(15);
        this.eventTimezone = cursor.getString(16);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || CalendarEvent.class != obj.getClass()) {
            return false;
        }
        CalendarEvent that = (CalendarEvent) obj;
        // Compares the id alone, which matches hashCode hashing only id.
        return this.id == that.id;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

}
