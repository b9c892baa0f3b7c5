package com.garvidex.garvidex.utility;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;

import com.garvidex.garvidex.database.EventsContract;
import com.garvidex.garvidex.preferences.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Emergency calls: the threshold and the window of repeated calls from one number.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionThrottleTest {

    private final Application app = TestPhone.app();

    private boolean call(String number) throws InterruptedException {
        Thread.sleep(2); // calls are told apart by their time in milliseconds
        return ActionThrottle.isEmergencyCall(app, number);
    }

    @Test
    public void numberGetsThroughOnItsThresholdCallWithinTheWindowOnly() throws Exception {
        AppPreferences.setEmergencyCallsNumber(3, app);
        AppPreferences.setEmergencyCallsMinutes(3, app);
        assertFalse(call("+39 333 9999999"));
        AppPreferences.setEmergencyCallsEnabled(true, app);
        assertFalse(call("+39 333 9999999"));

        // the window of the first call has passed: the count starts again
        ContentValues values = new ContentValues();
        values.put("time", System.currentTimeMillis() - 4 * 60 * 1000);
        app.getContentResolver().update(EventsContract.INCOMING_CALLS_URI, values, null, null);
        assertFalse(call("+39 333 9999999"));
        assertFalse(call("+39 333 9999999"));
        assertTrue(call("+39 333 9999999"));
        assertFalse(call("+39 333 9999999"));
    }
}
