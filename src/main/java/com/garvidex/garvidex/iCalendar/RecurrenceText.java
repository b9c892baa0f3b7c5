/*
 * Builds a localized sentence describing a recurrence rule held in an ICalParser object. The
 * sentence is the frequency and interval, then an optional start date, then, when required, an end
 * date and/or occurrence count. describeRecurrence picks a plural resource by frequency. Weekly
 * rules list day names through getDayName, which maps parser day flags to Calendar constants via
 * toCalendarDay. Monthly rules with one weekday add an ordinal-week phrase from string arrays
 * cached per weekday in static fields by loadNthWeekNames. The result is null for an unhandled
 * frequency, or for a weekly rule with neither days nor a start date.
 */
package com.garvidex.garvidex.iCalendar;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.TimeFormatException;

import com.garvidex.garvidex.free.R;

import java.util.Calendar;

/**
 * This class generates text descriptions of recurring events from the more
 * general {@link ICalParser} object.
 */
public class RecurrenceText {
	/**
	 * Resource ids of the seven ordinal-week arrays, indexed 0 = Sunday through 6 = Saturday,
	 * filled on first use.
	 */
	private static int[] nthWeekResIds;
	/**
	 * One slot per weekday, each loaded only when first requested; static and unsynchronized, so
	 * it is shared by every call.
	 */
	private static String[][] nthWeekNames;

	/**
	 * weekDay must be 0..6 with Sunday first, or the array index throws
	 * ArrayIndexOutOfBoundsException; only the requested weekday's array is read from resources.
	 */
	private static void loadNthWeekNames(Resources res, int weekDay) {
		if (nthWeekResIds == null) {
			nthWeekResIds = new int[7];
			nthWeekResIds[0] = R.array.repeat_by_nth_sun;
			nthWeekResIds[1] = R.array.repeat_by_nth_mon;
			nthWeekResIds[2] = R.array.repeat_by_nth_tues;
			nthWeekResIds[3] = R.array.repeat_by_nth_wed;
			nthWeekResIds[4] = R.array.repeat_by_nth_thurs;
			nthWeekResIds[5] = R.array.repeat_by_nth_fri;
			nthWeekResIds[6] = R.array.repeat_by_nth_sat;
		}
		if (nthWeekNames == null) {
			nthWeekNames = new String[7][];
		}
		if (nthWeekNames[weekDay] == null) {
			nthWeekNames[weekDay] = res.getStringArray(nthWeekResIds[weekDay]);
		}
	}
	/**
	 * flags is a DateUtils LENGTH_ constant; a day value that is not one of the seven parser flags
	 * makes toCalendarDay throw IllegalArgumentException.
	 */
	private static String getDayName(int day, int flags) {
		return DateUtils.getDayOfWeekString(toCalendarDay(day), flags);
	}
	// Maps the parser's day bit flags to Calendar day numbers
	private static int toCalendarDay(int day) {
		switch (day) {
			case ICalParser.SU:
				return Calendar.SUNDAY;
			case ICalParser.MO:
				return Calendar.MONDAY;
			case ICalParser.TU:
				return Calendar.TUESDAY;
			case ICalParser.WE:
				return Calendar.WEDNESDAY;
			case ICalParser.TH:
				return Calendar.THURSDAY;
			case ICalParser.FR:
				return Calendar.FRIDAY;
			case ICalParser.SA:
				return Calendar.SATURDAY;
			default:
				throw new IllegalArgumentException("bad day argument: " + day);
		}
	}

	/**
	 * The result is frequency text + start text + end text; dtStart <= 0 drops the start text and
	 * required == false drops the end text.
	 */
	public static String describeRecurrence(Context context, Resources res, ICalParser version, boolean required, long dtStart) {
		String startDateString = "";
		String untilString="";

		// Only a positive epoch-millis value produces the start phrase; 0 or a negative value
		// leaves it empty.
		if (dtStart > 0) {
			Time startDate = new Time();
			startDate.set(dtStart);
			startDateString = res.getString(
					R.string.startDate,
					DateUtils.formatDateTime(
							context,
							startDate.toMillis(false),
							DateUtils.FORMAT_NUMERIC_DATE
					)
			);
		}


		// If both UNTIL and COUNT are set, both phrases are appended back to back.
		if(required) {
			StringBuilder endString = new StringBuilder();
			if (version.until != null) {
				try {
					Time endDate = new Time();
					// parse throws TimeFormatException on malformed text; then no end-date phrase
					// is added, but a count phrase still can be.
					endDate.parse(version.until);
					endString.append(res.getString(R.string.endByDate, DateUtils.formatDateTime(context, endDate.toMillis(false), DateUtils.FORMAT_NUMERIC_DATE)));
				} catch (TimeFormatException exc) {
					// Ignore, badly formatted UNTIL specification is possible.
				}
			}
			int count = version.count;
			if (count > 0) {
				// count is passed twice: once to choose the plural form and once as the format
				// argument.
				endString.append(res.getQuantityString(R.plurals.endByCount, count, count));
			}

			untilString = endString.toString();
		}

		int interval = version.interval;
		// An unset, zero or negative interval counts as 1; for example, DAILY with interval 3
		// selects the plural form for 3 and formats the number 3.
		if (interval <= 1) {
			interval = 1;
		}
		switch (version.frequency) {
			case ICalParser.DAILY:
				return (res.getQuantityString(R.plurals.daily, interval, interval)) + startDateString + untilString;
			case ICalParser.WEEKLY:
			{
				if (version.repeatsOnWeekdays()) {
					return res.getString(R.string.every_weekday)
							+ startDateString + untilString;
				}
				String weekString = null;
				int flag = DateUtils.LENGTH_MEDIUM;
				// A single day is written in full; several days use medium-length names.
				if(version.weekDayCount==1)
					flag = DateUtils.LENGTH_LONG;
				if (version.weekDayCount > 0) {
					StringBuilder dayString = new StringBuilder();
					// Do one fewer
					for (int day = 0, count = version.weekDayCount - 1; day < count; day++) {
						dayString.append(getDayName(version.weekDays[day], flag));
						dayString.append(", ");
					}
					// The last name is appended without a trailing separator, so three days give
					// three names joined by ", ".
					dayString.append(getDayName(version.weekDays[version.weekDayCount - 1], flag));
					weekString = dayString.toString();
				} else {
					// With no explicit days, the start date's weekday is used; without a start
					// date nothing can be described.
					if (version.startDate == null) {
						return null;
					}
					int day = ICalParser.toDayFlag(version.startDate.weekDay);
					weekString = getDayName(day, DateUtils.LENGTH_LONG);
				}
				return (res.getQuantityString(R.plurals.weekly, interval, interval, weekString)) + startDateString + untilString;
			}
			case ICalParser.MONTHLY:
				// The ordinal week text is appended only when exactly one weekday and the start
				// date are set.
				if(version.weekDayCount==1 && version.startDate != null){
					// The ordinal comes from the start date, not from weekDays[0]; Time.weekDay is
					// 0 = Sunday..6, matching the order of nthWeekResIds.
					int weekDay = version.startDate.weekDay;
					loadNthWeekNames(res, weekDay);
					// Zero-based week of the month: days 1–7 give 0 and days 8–14 give 1; for
					// example, the 15th gives (15-1)/7 = 2. Days 29–31 give 4, so each array is
					// indexed up to 4.
					int week = (version.startDate.monthDay - 1) / 7;

					String weekString = " (" + nthWeekNames[weekDay][week] + ")";
					return (res.getQuantityString(R.plurals.monthly, interval, interval)) + weekString + startDateString + untilString;
				}
				return (res.getQuantityString(R.plurals.monthly, interval, interval)) + startDateString + untilString;
			case ICalParser.YEARLY:
				return (res.getQuantityString(R.plurals.yearly_plain, interval, interval)) + startDateString + untilString;
		}
		// Any other frequency value yields null.
		return null;
	}
}
