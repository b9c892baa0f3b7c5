package com.garvidex.garvidex.iCalendar;

import android.text.format.Time;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A recurrence rule (RFC 5545 RRULE value, e.g. "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE").
 * parse reads the rule into the public fields; nextOccurrence expands it.
 * The rules the app can schedule are the day-based ones: FREQ DAILY, WEEKLY, MONTHLY or YEARLY
 * with INTERVAL, COUNT, UNTIL, BYDAY, BYMONTHDAY, BYMONTH, BYSETPOS and WKST. parse throws an
 * IllegalArgumentException for any other rule, and callers drop it.
 */
public class ICalParser {

    public static final int SECONDLY = 1;
    public static final int MINUTELY = 2;
    public static final int HOURLY = 3;
    public static final int DAILY = 4;
    public static final int WEEKLY = 5;
    public static final int MONTHLY = 6;
    public static final int YEARLY = 7;

    // Day flags, Sunday first; a weekday of android.text.format.Time (0 = Sunday) maps to
    // SU << weekDay.
    public static final int SU = 0x010000;
    public static final int MO = 0x020000;
    public static final int TU = 0x040000;
    public static final int WE = 0x080000;
    public static final int TH = 0x100000;
    public static final int FR = 0x200000;
    public static final int SA = 0x400000;

    private static final String[] DAY_NAMES = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};

    // Periods in a row without any occurrence before nextOccurrence gives up (e.g. BYMONTHDAY=30
    // with BYMONTH=2).
    private static final int MAX_EMPTY_PERIODS = 10000;
    // 10000-01-01: no occurrence is looked for beyond it.
    private static final long MAX_DAY = epochDay(10000, 1, 1);

    /**
     * Start of the event; parse leaves it as it is. RecurrenceText reads weekDay and monthDay.
     */
    public Time startDate;

    /** DAILY, WEEKLY, MONTHLY or YEARLY. */
    public int frequency;
    /** The raw UNTIL value (yyyyMMdd, yyyyMMdd'T'HHmmss or with a trailing Z), or null. */
    public String until;
    /** COUNT, 0 when absent. */
    public int count;
    /** INTERVAL, 0 when absent (then 1 applies). */
    public int interval;
    /** WKST as a day flag, MO when absent. */
    public int weekStart;

    /** BYDAY: day flags, and their ordinals (e.g. -1 for "-1FR", 0 when none). */
    public int[] weekDays;
    public int[] weekDayNums;
    public int weekDayCount;

    /** BYMONTHDAY: 1..31 or -31..-1. */
    public int[] monthDays;
    public int monthDayCount;

    /** BYMONTH: 1..12. */
    public int[] months;
    public int monthCount;

    /** BYSETPOS: 1..366 or -366..-1. */
    public int[] setPositions;
    public int setPositionCount;

    /**
     * Maps a weekday of android.text.format.Time / Calendar order (0 = Sunday .. 6 = Saturday)
     * to its day flag.
     */
    public static int toDayFlag(int day) {
        if (day < 0 || day > 6) throw new IllegalArgumentException("bad day argument: " + day);
        return SU << day;
    }

    // Inverse of toDayFlag.
    private static int toWeekDay(int flag) {
        for (int d = 0; d < 7; d++) {
            if ((SU << d) == flag) return d;
        }
        throw new IllegalArgumentException("bad day flag: " + flag);
    }

    /**
     * Reads a rule; all fields but startDate are reset first.
     *
     * @throws IllegalArgumentException on a malformed rule or one the app cannot schedule
     */
    public void parse(String rrule) {
        frequency = 0;
        until = null;
        count = 0;
        interval = 0;
        weekStart = MO;
        weekDays = null;
        weekDayNums = null;
        weekDayCount = 0;
        monthDays = null;
        monthDayCount = 0;
        months = null;
        monthCount = 0;
        setPositions = null;
        setPositionCount = 0;

        if (rrule == null || rrule.trim().isEmpty()) throw new IllegalArgumentException("empty rule");
        List<String> seen = new ArrayList<>();
        for (String part : rrule.trim().split(";")) {
            int eq = part.indexOf('=');
            if (eq <= 0 || eq == part.length() - 1) throw new IllegalArgumentException("bad part: " + part);
            String name = part.substring(0, eq).trim().toUpperCase(Locale.US);
            String value = part.substring(eq + 1).trim().toUpperCase(Locale.US);
            if (seen.contains(name)) throw new IllegalArgumentException("repeated part: " + name);
            seen.add(name);
            switch (name) {
                case "FREQ":
                    frequency = parseFrequency(value);
                    break;
                case "UNTIL":
                    if (!value.matches("\\d{8}(T\\d{6}Z?)?"))
                        throw new IllegalArgumentException("bad UNTIL: " + value);
                    until = value;
                    break;
                case "COUNT":
                    count = parseNumber(value, 1, Integer.MAX_VALUE);
                    break;
                case "INTERVAL":
                    interval = parseNumber(value, 1, Integer.MAX_VALUE);
                    break;
                case "WKST":
                    weekStart = toDayFlag(parseDayName(value));
                    break;
                case "BYDAY": {
                    String[] items = value.split(",");
                    weekDays = new int[items.length];
                    weekDayNums = new int[items.length];
                    for (int i = 0; i < items.length; i++) {
                        String item = items[i].trim();
                        if (item.length() < 2) throw new IllegalArgumentException("bad BYDAY: " + value);
                        String num = item.substring(0, item.length() - 2);
                        weekDays[i] = toDayFlag(parseDayName(item.substring(item.length() - 2)));
                        weekDayNums[i] = num.isEmpty() ? 0 : parseNonZero(num, 53);
                    }
                    weekDayCount = items.length;
                    break;
                }
                case "BYMONTHDAY":
                    monthDays = parseList(value, 31);
                    monthDayCount = monthDays.length;
                    break;
                case "BYMONTH":
                    months = parseList(value, 12);
                    for (int m : months) {
                        if (m < 0) throw new IllegalArgumentException("bad BYMONTH: " + value);
                    }
                    monthCount = months.length;
                    break;
                case "BYSETPOS":
                    setPositions = parseList(value, 366);
                    setPositionCount = setPositions.length;
                    break;
                default:
                    // BYSECOND, BYMINUTE, BYHOUR, BYYEARDAY, BYWEEKNO and unknown parts
                    throw new IllegalArgumentException("unsupported part: " + name);
            }
        }
        if (frequency == 0) throw new IllegalArgumentException("no FREQ");
        if (frequency < DAILY) throw new IllegalArgumentException("unsupported FREQ");
        if (frequency != MONTHLY && frequency != YEARLY) {
            for (int i = 0; i < weekDayCount; i++) {
                if (weekDayNums[i] != 0) throw new IllegalArgumentException("BYDAY ordinal needs MONTHLY or YEARLY");
            }
        }
    }

    private static int parseFrequency(String value) {
        switch (value) {
            case "SECONDLY":
                return SECONDLY;
            case "MINUTELY":
                return MINUTELY;
            case "HOURLY":
                return HOURLY;
            case "DAILY":
                return DAILY;
            case "WEEKLY":
                return WEEKLY;
            case "MONTHLY":
                return MONTHLY;
            case "YEARLY":
                return YEARLY;
            default:
                throw new IllegalArgumentException("bad FREQ: " + value);
        }
    }

    private static int parseDayName(String value) {
        int d = Arrays.asList(DAY_NAMES).indexOf(value);
        if (d < 0) throw new IllegalArgumentException("bad day: " + value);
        return d;
    }

    private static int parseNumber(String value, int min, int max) {
        int n = Integer.parseInt(value.startsWith("+") ? value.substring(1) : value);
        if (n < min || n > max) throw new IllegalArgumentException("out of range: " + value);
        return n;
    }

    // A signed value in 1..max or -max..-1.
    private static int parseNonZero(String value, int max) {
        int n = parseNumber(value, -max, max);
        if (n == 0) throw new IllegalArgumentException("zero: " + value);
        return n;
    }

    private static int[] parseList(String value, int max) {
        String[] items = value.split(",");
        int[] list = new int[items.length];
        for (int i = 0; i < items.length; i++) {
            list[i] = parseNonZero(items[i].trim(), max);
        }
        return list;
    }

    /**
     * True when BYDAY is exactly Monday to Friday, without ordinals.
     */
    public boolean repeatsOnWeekdays() {
        if (weekDayCount != 5) return false;
        int flags = 0;
        for (int i = 0; i < weekDayCount; i++) {
            if (weekDayNums[i] != 0) return false;
            flags |= weekDays[i];
        }
        return flags == (MO | TU | WE | TH | FR);
    }

    /**
     * Start of the first occurrence at or after {@code after}, 0 when there is none.
     * The occurrences are dtStart itself (RFC 5545: DTSTART is always the first one) and the
     * later dates the rule gives, at dtStart's time of day in {@code zone}.
     */
    public long nextOccurrence(long dtStart, long after, TimeZone zone) {
        GregorianCalendar cal = new GregorianCalendar(zone);
        cal.setTimeInMillis(dtStart);
        int year = cal.get(GregorianCalendar.YEAR);
        int month = cal.get(GregorianCalendar.MONTH) + 1;
        int day = cal.get(GregorianCalendar.DAY_OF_MONTH);
        int[] time = {cal.get(GregorianCalendar.HOUR_OF_DAY), cal.get(GregorianCalendar.MINUTE),
                cal.get(GregorianCalendar.SECOND), cal.get(GregorianCalendar.MILLISECOND)};
        long startDay = epochDay(year, month, day);
        long untilMillis = untilMillis(zone);
        int step = interval > 0 ? interval : 1;

        if (dtStart >= after) return dtStart <= untilMillis ? dtStart : 0;
        int found = 1;
        int empty = 0;
        for (long p = 0; empty < MAX_EMPTY_PERIODS; p++) {
            List<Long> days = periodDays(p * step, startDay, year, month, day);
            if (days.isEmpty()) {
                empty++;
                continue;
            }
            empty = 0;
            if (days.get(0) >= MAX_DAY) return 0;
            for (long d : days) {
                long t = toMillis(cal, d, time);
                if (t <= dtStart) continue;
                if (t > untilMillis) return 0;
                if (count > 0 && found >= count) return 0;
                found++;
                if (t >= after) return t;
            }
        }
        return 0;
    }

    /**
     * The days (epoch days, ascending) the rule gives in the period {@code offset} periods
     * after the one of the start date, after BYSETPOS.
     */
    private List<Long> periodDays(long offset, long startDay, int year, int month, int day) {
        List<Long> days = new ArrayList<>();
        switch (frequency) {
            case DAILY: {
                long d = startDay + offset;
                if (matchesMonth(d) && matchesMonthDay(d) && matchesWeekDay(d)) days.add(d);
                break;
            }
            case WEEKLY: {
                int shift = (weekDay(startDay) - toWeekDay(weekStart) + 7) % 7;
                long first = startDay - shift + offset * 7;
                for (long d = first; d < first + 7; d++) {
                    boolean dayOk = weekDayCount > 0 ? matchesWeekDay(d) : weekDay(d) == weekDay(startDay);
                    if (dayOk && matchesMonth(d) && matchesMonthDay(d)) days.add(d);
                }
                break;
            }
            case MONTHLY: {
                long m = (long) year * 12 + (month - 1) + offset;
                int y = (int) floorDiv(m, 12);
                int mo = (int) (m - floorDiv(m, 12) * 12) + 1;
                if (monthCount > 0 && !contains(months, mo)) break;
                addMonthDays(days, y, mo, day, true);
                break;
            }
            case YEARLY: {
                int y = (int) (year + offset);
                if (monthCount > 0) {
                    for (int mo = 1; mo <= 12; mo++) {
                        if (contains(months, mo)) addMonthDays(days, y, mo, day, true);
                    }
                } else if (monthDayCount > 0 || weekDayCount > 0) {
                    for (int mo = 1; mo <= 12; mo++) addMonthDays(days, y, mo, day, false);
                } else {
                    addMonthDays(days, y, month, day, true);
                }
                break;
            }
        }
        if (setPositionCount > 0) {
            List<Long> selected = new ArrayList<>();
            for (int i = 0; i < days.size(); i++) {
                if (contains(setPositions, i + 1) || contains(setPositions, i - days.size())) {
                    selected.add(days.get(i));
                }
            }
            return selected;
        }
        return days;
    }

    /**
     * Adds the days of month {@code mo} that BYMONTHDAY and BYDAY give; with neither, the start
     * date's day of the month. BYDAY ordinals count within the month when {@code inMonth}, else
     * within the year.
     */
    private void addMonthDays(List<Long> days, int y, int mo, int startMonthDay, boolean inMonth) {
        int length = monthLength(y, mo);
        long first = epochDay(y, mo, 1);
        for (int d = 1; d <= length; d++) {
            long ed = first + d - 1;
            boolean ok;
            if (monthDayCount == 0 && weekDayCount == 0) {
                ok = d == startMonthDay;
            } else {
                ok = matchesMonthDay(ed);
                if (ok && weekDayCount > 0) {
                    if (inMonth) {
                        ok = matchesWeekDay(weekDay(ed), (d - 1) / 7 + 1, -((length - d) / 7 + 1));
                    } else {
                        long jan1 = epochDay(y, 1, 1);
                        long yearLength = epochDay(y + 1, 1, 1) - jan1;
                        long doy = ed - jan1 + 1;
                        ok = matchesWeekDay(weekDay(ed), (int) ((doy - 1) / 7 + 1), (int) -((yearLength - doy) / 7 + 1));
                    }
                }
            }
            if (ok) days.add(ed);
        }
    }

    private boolean matchesMonth(long epochDay) {
        return monthCount == 0 || contains(months, civil(epochDay)[1]);
    }

    private boolean matchesMonthDay(long epochDay) {
        if (monthDayCount == 0) return true;
        int[] c = civil(epochDay);
        int length = monthLength(c[0], c[1]);
        return contains(monthDays, c[2]) || contains(monthDays, c[2] - length - 1);
    }

    // BYDAY without ordinals (DAILY and WEEKLY).
    private boolean matchesWeekDay(long epochDay) {
        if (weekDayCount == 0) return true;
        int flag = toDayFlag(weekDay(epochDay));
        for (int i = 0; i < weekDayCount; i++) {
            if (weekDays[i] == flag) return true;
        }
        return false;
    }

    // BYDAY with ordinals: nth is the day's position among its weekdays from the start, nthLast
    // from the end (negative).
    private boolean matchesWeekDay(int weekDay, int nth, int nthLast) {
        int flag = toDayFlag(weekDay);
        for (int i = 0; i < weekDayCount; i++) {
            if (weekDays[i] == flag && (weekDayNums[i] == 0 || weekDayNums[i] == nth || weekDayNums[i] == nthLast))
                return true;
        }
        return false;
    }

    /**
     * The last instant UNTIL allows: a UTC value as it is, a local value in {@code zone}, a date
     * to the end of that day in {@code zone}; Long.MAX_VALUE without UNTIL.
     */
    private long untilMillis(TimeZone zone) {
        if (until == null) return Long.MAX_VALUE;
        int y = Integer.parseInt(until.substring(0, 4));
        int mo = Integer.parseInt(until.substring(4, 6));
        int d = Integer.parseInt(until.substring(6, 8));
        GregorianCalendar cal = new GregorianCalendar(until.endsWith("Z") ? TimeZone.getTimeZone("UTC") : zone);
        cal.clear();
        if (until.length() == 8) {
            cal.set(y, mo - 1, d + 1, 0, 0, 0);
            return cal.getTimeInMillis() - 1;
        }
        cal.set(y, mo - 1, d, Integer.parseInt(until.substring(9, 11)),
                Integer.parseInt(until.substring(11, 13)), Integer.parseInt(until.substring(13, 15)));
        return cal.getTimeInMillis();
    }

    private static long toMillis(GregorianCalendar cal, long epochDay, int[] time) {
        int[] c = civil(epochDay);
        cal.clear();
        cal.set(c[0], c[1] - 1, c[2], time[0], time[1], time[2]);
        cal.set(GregorianCalendar.MILLISECOND, time[3]);
        return cal.getTimeInMillis();
    }

    private static boolean contains(int[] list, int value) {
        for (int v : list) {
            if (v == value) return true;
        }
        return false;
    }

    private static int monthLength(int y, int mo) {
        return (int) (epochDay(mo == 12 ? y + 1 : y, mo == 12 ? 1 : mo + 1, 1) - epochDay(y, mo, 1));
    }

    // 0 = Sunday; 1970-01-01 was a Thursday.
    private static int weekDay(long epochDay) {
        return (int) (epochDay + 4 - floorDiv(epochDay + 4, 7) * 7);
    }

    // Division rounding down (Math.floorDiv needs API 24).
    private static long floorDiv(long a, long b) {
        long q = a / b;
        return (a % b != 0 && (a < 0) != (b < 0)) ? q - 1 : q;
    }

    // Days since 1970-01-01 of a proleptic Gregorian date (month 1..12).
    private static long epochDay(int y, int m, int d) {
        long yy = m <= 2 ? y - 1 : y;
        long era = floorDiv(yy, 400);
        long yoe = yy - era * 400;
        long doy = (153L * (m + (m > 2 ? -3 : 9)) + 2) / 5 + d - 1;
        long doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
        return era * 146097 + doe - 719468;
    }

    // Inverse of epochDay: {year, month 1..12, day}.
    private static int[] civil(long epochDay) {
        long z = epochDay + 719468;
        long era = floorDiv(z, 146097);
        long doe = z - era * 146097;
        long yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365;
        long doy = doe - (365 * yoe + yoe / 4 - yoe / 100);
        long mp = (5 * doy + 2) / 153;
        int d = (int) (doy - (153 * mp + 2) / 5 + 1);
        int m = (int) (mp < 10 ? mp + 3 : mp - 9);
        int y = (int) (yoe + era * 400 + (m <= 2 ? 1 : 0));
        return new int[]{y, m, d};
    }
}
