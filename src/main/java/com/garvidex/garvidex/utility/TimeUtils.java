package com.garvidex.garvidex.utility;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public final class TimeUtils {
    public static int compareToNow(GregorianCalendar timeToCompare) {
        // Positive when the current minute is after the given time. Equal within the same minute
        // if the argument has zero seconds.
        return currentCalendar().compareTo(timeToCompare);
    }

    /**
     * Convert "HH:mm" String to a GregorianCalendar of today
     */
    public static GregorianCalendar parseToCalendar(String hhmm) {
        // hhmm needs a two-digit hour and minute. The date comes from today and seconds are zero.
        GregorianCalendar today = currentCalendar();
        return new GregorianCalendar(today.get(Calendar.YEAR),
                today.get(Calendar.MONTH),
                today.get(Calendar.DAY_OF_MONTH),
                Integer.parseInt(getHourPart(hhmm)),
                Integer.parseInt(getMinutePart(hhmm)));
    }

    /**
     * @return the current time truncated to the minute
     * */
    private static GregorianCalendar currentMinuteCalendar() {
        // Seconds and milliseconds are dropped, so comparisons work at minute resolution. All
        // fields come from one reading of the clock.
        GregorianCalendar now = new GregorianCalendar();
        return new GregorianCalendar(
                now.get(Calendar.YEAR),
                now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH),
                now.get(Calendar.HOUR_OF_DAY),
                now.get(Calendar.MINUTE));
    }

    /**
     * @return the current time used for comparisons
     * */
    private static GregorianCalendar currentCalendar() {
        return currentMinuteCalendar();
    }

    /**
     * @return a string displaying time using only hours and minutes
     */
    public static String formatTime(Context context, long millis) {
        SimpleDateFormat formatter;
        // The pattern follows the device's 24-hour setting. 12-hour output adds the locale's AM/PM
        // marker.
        if (DateFormat.is24HourFormat(context)) formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
        else formatter = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        Date date = new Date(millis);

        return formatter.format(date);
    }

    public static String getHourPart(String hhmm) {
        // Uses fixed positions: "09:30" gives "09", while "9:30" would give "9:".
        return hhmm.substring(0, 2);
    }

    private static int toMinutesOfDay(String hhmm) {
        // Joins the digits into HHmm, so "09:30" gives 930 rather than 570. Order still matches
        // clock order within a day.
        return Integer.parseInt(getHourPart(hhmm) + getMinutePart(hhmm));
    }

    public static String getMinutePart(String hhmm) {
        return hhmm.substring(3, 5);
    }

    /**
     * Both params are "HH:mm" times.
     * @return whether the first time is at or after the second time
     */
    public static boolean isAtOrAfter(String now, String then) {
        return toMinutesOfDay(now) >= toMinutesOfDay(then);
    }
}
