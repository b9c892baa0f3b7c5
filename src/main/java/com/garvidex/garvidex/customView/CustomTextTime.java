package com.garvidex.garvidex.customView;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.Calendar;

/**
 * Shows a time of day in the device's 12- or 24-hour format; in the 12-hour format the AM/PM
 * marker is drawn smaller.
 */
public class CustomTextTime extends AppCompatTextView {

    private boolean is24Hour;
    private int amPmSizePx;
    private int hourOfDay = -1;
    private int minute;

    public CustomTextTime(Context context) {
        super(context);
        is24Hour = DateFormat.is24HourFormat(context);
    }

    public CustomTextTime(Context context, AttributeSet attrs) {
        super(context, attrs);
        is24Hour = DateFormat.is24HourFormat(context);
    }

    public CustomTextTime(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        is24Hour = DateFormat.is24HourFormat(context);
    }

    /**
     * Reads the device's time format again; the AM/PM marker of the 12-hour format is drawn
     * amPmSizePx high.
     */
    public void setFormat(int amPmSizePx) {
        this.is24Hour = DateFormat.is24HourFormat(getContext());
        this.amPmSizePx = amPmSizePx;
        showTime();
    }

    public void setTime(int hourOfDay, int minute) {
        this.hourOfDay = hourOfDay;
        this.minute = minute;
        showTime();
    }

    private void showTime() {
        // Nothing to show until a time is set
        if (hourOfDay < 0) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);

        if (is24Hour) {
            setText(DateFormat.format("HH:mm", calendar));
            return;
        }
        String time = DateFormat.format("h:mm", calendar).toString();
        String amPm = DateFormat.format("a", calendar).toString();
        Spannable text = new SpannableString(time + " " + amPm);
        if (amPmSizePx > 0) {
            text.setSpan(new AbsoluteSizeSpan(amPmSizePx), time.length() + 1, text.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(text);
    }
}
