package com.garvidex.garvidex.recurrence;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.garvidex.garvidex.free.R;
import com.garvidex.garvidex.iCalendar.ICalParser;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Edits a repeat rule (RFC 5545 RRULE): no repeat, daily, weekly on chosen days, monthly on the
 * start's day of the month or on its nth weekday, yearly; every N; forever, until a date or for
 * N times. Arguments, all optional: "bundle_event_start_time" (millis), "bundle_event_time_zone"
 * and "bundle_event_rrule". Done reports the rule (null for no repeat) and the start date; the
 * start is the first occurrence, so a weekly rule moves it to the first chosen day on or after it.
 */
public class RecurrenceDialog extends DialogFragment {

    /**
     * Receives the rule and the start date when the user confirms.
     */
    public interface OnRecurrenceSetListener {
        void onRecurrenceSet(String rrule, Time newStartDate);
    }

    // Frequency spinner positions, in the order of R.array.recurrence_frequencies
    private static final int REPEAT_NONE = 0;
    private static final int REPEAT_DAILY = 1;
    private static final int REPEAT_WEEKLY = 2;
    private static final int REPEAT_MONTHLY = 3;
    private static final String[] FREQUENCIES = {null, "DAILY", "WEEKLY", "MONTHLY", "YEARLY"};
    private static final int[] INTERVAL_UNITS = {0, R.plurals.recurrence_interval_days,
            R.plurals.recurrence_interval_weeks, R.plurals.recurrence_interval_months,
            R.plurals.recurrence_interval_years};

    // End spinner positions, in the order of R.array.recurrence_ends
    private static final int END_NEVER = 0;
    private static final int END_BY_DATE = 1;
    private static final int END_BY_COUNT = 2;

    private static final int DEFAULT_COUNT = 5;

    // RRULE day names, Sunday first as android.text.format.Time's weekDay
    private static final String[] DAY_NAMES = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};
    private static final int[] NTH_WEEKDAY_NAMES = {R.array.repeat_by_nth_sun, R.array.repeat_by_nth_mon,
            R.array.repeat_by_nth_tues, R.array.repeat_by_nth_wed, R.array.repeat_by_nth_thurs,
            R.array.repeat_by_nth_fri, R.array.repeat_by_nth_sat};

    private OnRecurrenceSetListener listener;

    private String timeZone;
    private Calendar start;
    private int repeat = REPEAT_NONE;
    private int interval = 1;
    private final boolean[] weekDays = new boolean[7];
    private boolean monthlyByWeekDay;
    private int end = END_NEVER;
    private Calendar until;
    private int count = DEFAULT_COUNT;

    private View optionsLayout;
    private View weekDaysLayout;
    private View monthlyLayout;
    private TextView intervalUnit;
    private TextView untilText;
    private View countLayout;
    private TextView countUnit;

    public void setOnRecurrenceSetListener(OnRecurrenceSetListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        readArguments();

        View view = LayoutInflater.from(requireActivity()).inflate(R.layout.dialog_recurrence, null);
        setupViews(view);

        return new AlertDialog.Builder(requireActivity(), R.style.AlertDialog)
                .setTitle(R.string.recurrence_title)
                .setView(view)
                .setPositiveButton(R.string.recurrence_done, (dialog, which) -> onDone())
                .setNegativeButton(R.string.string_btAnnulla, null)
                .create();
    }

    /**
     * Starts from the given rule; without one, from no repeat, with the start's weekday chosen
     * and an end date a month after the start.
     */
    private void readArguments() {
        Bundle args = getArguments();
        long startMillis = 0;
        String rrule = null;
        timeZone = TimeZone.getDefault().getID();
        if (args != null) {
            startMillis = args.getLong("bundle_event_start_time", 0);
            timeZone = args.getString("bundle_event_time_zone", timeZone);
            rrule = args.getString("bundle_event_rrule");
        }
        start = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
        // As for a profile, a start of 0 means no date yet: today.
        if (startMillis > 0) {
            start.setTimeInMillis(startMillis);
        }
        weekDays[start.get(Calendar.DAY_OF_WEEK) - 1] = true;
        until = (Calendar) start.clone();
        until.add(Calendar.MONTH, 1);

        if (rrule != null) {
            readRule(rrule);
        }
    }

    /**
     * A rule ICalParser cannot read leaves the editor at no repeat.
     */
    private void readRule(String rrule) {
        ICalParser parser = new ICalParser();
        try {
            parser.parse(rrule);
        } catch (IllegalArgumentException e) {
            return;
        }
        // ICalParser's frequency: 4 daily, 5 weekly, 6 monthly, 7 yearly
        repeat = parser.frequency - 3;
        interval = Math.max(parser.interval, 1);
        if (repeat == REPEAT_WEEKLY && parser.weekDayCount > 0) {
            for (int day = 0; day < 7; day++) {
                weekDays[day] = false;
                for (int i = 0; i < parser.weekDayCount; i++) {
                    if (parser.weekDays[i] == ICalParser.toDayFlag(day)) {
                        weekDays[day] = true;
                    }
                }
            }
        }
        // As RecurrenceText reads it: one weekday in a monthly rule is the start's nth weekday.
        monthlyByWeekDay = repeat == REPEAT_MONTHLY && parser.weekDayCount == 1;
        if (parser.until != null) {
            end = END_BY_DATE;
            // A UTC value (trailing Z) is turned into the date in the profile's time zone.
            Time untilTime = new Time(timeZone);
            untilTime.parse(parser.until);
            if (!untilTime.allDay) {
                untilTime.switchTimezone(timeZone);
            }
            until.set(untilTime.year, untilTime.month, untilTime.monthDay);
        } else if (parser.count > 0) {
            end = END_BY_COUNT;
            count = parser.count;
        }
    }

    private void setupViews(View view) {
        Context context = view.getContext();
        optionsLayout = view.findViewById(R.id.recurrence_options);
        weekDaysLayout = view.findViewById(R.id.recurrence_week_days);
        monthlyLayout = view.findViewById(R.id.recurrence_monthly);
        intervalUnit = view.findViewById(R.id.recurrence_interval_unit);
        untilText = view.findViewById(R.id.recurrence_until);
        countLayout = view.findViewById(R.id.recurrence_count_layout);
        countUnit = view.findViewById(R.id.recurrence_count_unit);

        Spinner frequencySpinner = view.findViewById(R.id.recurrence_frequency);
        frequencySpinner.setAdapter(createSpinnerAdapter(context, R.array.recurrence_frequencies));
        frequencySpinner.setSelection(repeat);
        frequencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                repeat = position;
                updateViews();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        EditText intervalEdit = view.findViewById(R.id.recurrence_interval);
        intervalEdit.setText(String.valueOf(interval));
        intervalEdit.addTextChangedListener(new NumberWatcher() {
            @Override
            void onNumber(int value) {
                interval = value;
                updateViews();
            }
        });

        // The week's days in the locale's order, each a WeekButton named by its short name
        LinearLayout dayButtons = (LinearLayout) weekDaysLayout;
        int firstDay = start.getFirstDayOfWeek() - 1;
        for (int i = 0; i < 7; i++) {
            int day = (firstDay + i) % 7;
            WeekButton button = new WeekButton(context, null);
            String name = DateUtils.getDayOfWeekString(day + 1, DateUtils.LENGTH_SHORT);
            button.setTextOn(name);
            button.setTextOff(name);
            button.setChecked(weekDays[day]);
            button.setOnCheckedChangeListener((b, checked) -> weekDays[day] = checked);
            dayButtons.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        }

        int weekDay = start.get(Calendar.DAY_OF_WEEK) - 1;
        RadioButton byMonthDay = view.findViewById(R.id.recurrence_monthly_by_day);
        RadioButton byWeekDay = view.findViewById(R.id.recurrence_monthly_by_weekday);
        byMonthDay.setText(getString(R.string.recurrence_monthly_on_day, start.get(Calendar.DAY_OF_MONTH)));
        byWeekDay.setText(getResources().getStringArray(NTH_WEEKDAY_NAMES[weekDay])[weekOfMonth()]);
        byMonthDay.setChecked(!monthlyByWeekDay);
        byWeekDay.setChecked(monthlyByWeekDay);
        byWeekDay.setOnCheckedChangeListener((b, checked) -> monthlyByWeekDay = checked);

        Spinner endSpinner = view.findViewById(R.id.recurrence_end);
        endSpinner.setAdapter(createSpinnerAdapter(context, R.array.recurrence_ends));
        endSpinner.setSelection(end);
        endSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                end = position;
                updateViews();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        untilText.setOnClickListener(this::showUntilPicker);

        EditText countEdit = view.findViewById(R.id.recurrence_count);
        countEdit.setText(String.valueOf(count));
        countEdit.addTextChangedListener(new NumberWatcher() {
            @Override
            void onNumber(int value) {
                count = value;
                updateViews();
            }
        });

        updateViews();
    }

    private static ArrayAdapter<CharSequence> createSpinnerAdapter(Context context, int entries) {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context, entries,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /**
     * Shows the options that belong to the chosen frequency and end.
     */
    private void updateViews() {
        optionsLayout.setVisibility(repeat != REPEAT_NONE ? View.VISIBLE : View.GONE);
        weekDaysLayout.setVisibility(repeat == REPEAT_WEEKLY ? View.VISIBLE : View.GONE);
        monthlyLayout.setVisibility(repeat == REPEAT_MONTHLY ? View.VISIBLE : View.GONE);
        if (repeat != REPEAT_NONE) {
            intervalUnit.setText(getResources().getQuantityString(INTERVAL_UNITS[repeat], interval));
        }
        untilText.setVisibility(end == END_BY_DATE ? View.VISIBLE : View.GONE);
        untilText.setText(DateUtils.formatDateTime(getActivity(), until.getTimeInMillis(), DateUtils.FORMAT_NUMERIC_DATE));
        countLayout.setVisibility(end == END_BY_COUNT ? View.VISIBLE : View.GONE);
        countUnit.setText(getResources().getQuantityString(R.plurals.recurrence_count_unit, count));
    }

    private void showUntilPicker(View v) {
        DatePickerDialog picker = new DatePickerDialog(requireActivity(),
                (datePicker, year, month, dayOfMonth) -> {
                    until.set(year, month, dayOfMonth);
                    updateViews();
                },
                until.get(Calendar.YEAR), until.get(Calendar.MONTH), until.get(Calendar.DAY_OF_MONTH));
        // The rule cannot end before its first occurrence.
        picker.getDatePicker().setMinDate(start.getTimeInMillis());
        picker.show();
    }

    /**
     * The start's week of the month, 0 for days 1-7 up to 4 for days 29-31, as in
     * R.array.repeat_by_nth_*.
     */
    private int weekOfMonth() {
        return (start.get(Calendar.DAY_OF_MONTH) - 1) / 7;
    }

    private void onDone() {
        if (listener != null) {
            listener.onRecurrenceSet(buildRule(), firstStart());
        }
    }

    /**
     * The RRULE of the choices, e.g. "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE;COUNT=5"; null for no
     * repeat.
     */
    private String buildRule() {
        if (repeat == REPEAT_NONE) {
            return null;
        }
        StringBuilder rule = new StringBuilder("FREQ=").append(FREQUENCIES[repeat]);
        if (interval > 1) {
            rule.append(";INTERVAL=").append(interval);
        }
        if (repeat == REPEAT_WEEKLY) {
            // No day chosen: no BYDAY, so the rule repeats on the start's weekday.
            StringBuilder days = new StringBuilder();
            for (int day = 0; day < 7; day++) {
                if (weekDays[day]) {
                    days.append(days.length() > 0 ? "," : "").append(DAY_NAMES[day]);
                }
            }
            if (days.length() > 0) {
                rule.append(";BYDAY=").append(days);
            }
        } else if (repeat == REPEAT_MONTHLY && monthlyByWeekDay) {
            // The fifth week of a month is always its last: -1
            int week = weekOfMonth();
            rule.append(";BYDAY=").append(week == 4 ? -1 : week + 1)
                    .append(DAY_NAMES[start.get(Calendar.DAY_OF_WEEK) - 1]);
        }
        if (end == END_BY_DATE) {
            rule.append(";UNTIL=").append(formatUntil());
        } else if (end == END_BY_COUNT) {
            rule.append(";COUNT=").append(count);
        }
        return rule.toString();
    }

    /**
     * The end of the until day in the profile's time zone, in UTC (yyyyMMdd'T'HHmmss'Z').
     */
    private String formatUntil() {
        Calendar endOfDay = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
        endOfDay.clear();
        endOfDay.set(until.get(Calendar.YEAR), until.get(Calendar.MONTH), until.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(endOfDay.getTime());
    }

    /**
     * The start date, for a weekly rule with chosen days moved to the first of them on or after it.
     */
    private Time firstStart() {
        Calendar first = (Calendar) start.clone();
        if (repeat == REPEAT_WEEKLY && hasWeekDay()) {
            while (!weekDays[first.get(Calendar.DAY_OF_WEEK) - 1]) {
                first.add(Calendar.DAY_OF_MONTH, 1);
            }
        }
        Time time = new Time(timeZone);
        time.set(first.getTimeInMillis());
        return time;
    }

    private boolean hasWeekDay() {
        for (boolean chosen : weekDays) {
            if (chosen) {
                return true;
            }
        }
        return false;
    }

    /**
     * Passes on a typed number; an empty or zero field counts as 1.
     */
    private abstract static class NumberWatcher implements TextWatcher {
        abstract void onNumber(int value);

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            int value = 1;
            try {
                value = Math.max(Integer.parseInt(s.toString()), 1);
            } catch (NumberFormatException e) {
                // empty field
            }
            onNumber(value);
        }
    }
}
