package com.garvidex.garvidex.calendar;

import static com.garvidex.garvidex.JobSupport.*;
import static org.junit.Assert.*;

import android.text.format.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/**
 * The next run a profile's save computes: what the "next silence" toast names and where its
 * alarms go.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileEventTest {

    /**
     * Now plus minutes, in whole minutes, as the profiles' clocks hold it.
     */
    private static long at(int minutes) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, minutes);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static long nextRun(ProfileEvent profile) {
        return ProfileEvent.getNextRunTime(app(), profile);
    }

    @Test
    public void nextRunIsTheStartOfTheOccurrenceUnderWayOrToCome() throws InterruptedException {
        // the clocks hold whole minutes: the profiles and the expected times share one minute
        while (Calendar.getInstance().get(Calendar.SECOND) > 50) {
            Thread.sleep(200);
        }
        ProfileEvent off = addProfile("Off", 30, 90, false);
        assertEquals(0, nextRun(off));
        assertFalse(hasAlarm(ProfileEvent.NEXT_ALARM, off.getId()));

        ProfileEvent later = addProfile("Later", 30, 90, true);
        assertEquals(at(30), nextRun(later));
        assertEquals(at(30), findAlarm(ProfileEvent.NEXT_ALARM, later.getId()).triggerAtTime);
        assertEquals(at(90), findAlarm(ProfileEvent.STOP_ALARM, later.getId()).triggerAtTime);

        // under way: it starts at once
        ProfileEvent now = addProfile("Now", -30, 30, true);
        long before = System.currentTimeMillis();
        assertEquals(at(-30), nextRun(now));
        assertTrue(findAlarm(ProfileEvent.NEXT_ALARM, now.getId()).triggerAtTime >= before);
        assertTrue(findAlarm(ProfileEvent.NEXT_ALARM, now.getId()).triggerAtTime <= System.currentTimeMillis());

        ProfileEvent past = addProfile("Past", -90, -30, true);
        assertEquals(at(-90) + DateUtils.DAY_IN_MILLIS, nextRun(past));

        // a rule counts from its start date
        ProfileEvent daily = addProfile("Daily", 60, 120, true);
        daily.setRrule("FREQ=DAILY");
        daily.setStartMillis(at(60) + 3 * DateUtils.DAY_IN_MILLIS);
        assertEquals(at(60) + 3 * DateUtils.DAY_IN_MILLIS, nextRun(daily));

        // switched off again: no alarm is left
        later.setEnabled(false);
        assertEquals(0, nextRun(later));
        assertFalse(hasAlarm(ProfileEvent.NEXT_ALARM, later.getId()));
        assertFalse(hasAlarm(ProfileEvent.STOP_ALARM, later.getId()));
    }
}
