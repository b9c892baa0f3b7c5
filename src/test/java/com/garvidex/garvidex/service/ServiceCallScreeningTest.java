/*
 * Screens incoming calls through ServiceCallScreening while the "Work" profile runs with call
 * blocking and Anna on its whitelist. The setup stores the contacts, the profile and the whitelist
 * row, starts the events service, and only then creates the screening service. Each call's answer
 * is read from what ShadowCallScreeningService recorded for the latest respondToCall. The tests
 * check the rejection flags, the missed and incoming call logs, the notifications, the ringtone,
 * and the rule that lets a repeated caller through.
 */
package com.garvidex.garvidex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.Call;
import android.telecom.CallScreeningService.CallResponse;
import android.telephony.TelephonyManager;

import androidx.preference.PreferenceManager;

import com.garvidex.garvidex.database.EventsContract;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.utility.RingtonePlayer;
import com.garvidex.garvidex.utility.TestPhone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.CallDetailsBuilder;
import org.robolectric.shadows.ShadowCallScreeningService;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Telecom screens each incoming call while a profile with call blocking and a whitelist (Anna) runs.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceCallScreeningTest {

    /**
     * This number matches no contact, so a running profile with blocking on rejects it.
     */
    static final String UNKNOWN = "+39 333 9999999";

    private final Application app = TestPhone.app();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private ServiceCallScreening screening;

    @Before
    public void setUp() {
        TestPhone phone = TestPhone.install();
        TestPhone.grantCallPermissions();
        long anna = phone.addContact("Anna", "+39 333 1111111");
        // Bruno is a contact but not on the whitelist.
        phone.addContact("Bruno", "+39 333 2222222");
        long work = TestPhone.profile("Work", true);
        // The whitelist row links the profile's row id to Anna's contact id and number.
        TestPhone.whitelistRow(EventsContract.EXCEPTIONS_URI, "_idEvento", work, "_idContatto", anna,
                "persona", "Anna", "numeroContatto", "+39 333 1111111");
        TestPhone.startEventsService();
        screening = Robolectric.buildService(ServiceCallScreening.class).create().get();
    }

    private CallResponse screen(String number) throws InterruptedException {
        return screen(screening, number);
    }

    /**
     * Telecom screens an incoming call from number: the service's answer.
     */
    static CallResponse screen(ServiceCallScreening screening, String number) throws InterruptedException {
        Thread.sleep(2); // calls are told apart by their time in milliseconds
        screening.onScreenCall(CallDetailsBuilder.newBuilder().setCallDirection(Call.Details.DIRECTION_INCOMING)
                .setHandle(Uri.fromParts("tel", number, null)).build());
        ShadowCallScreeningService shadow = Shadow.extract(screening);
        // This is the answer to the most recent call screened.
        return shadow.getLastRespondToCallInput().get().getCallResponse();
    }

    @Test
    public void unknownCallerIsRejectedAndLoggedWhileWhitelistedCallerRingsUntilTheCallEnds() throws Exception {
        Uri chosen = Uri.parse("content://media/external/audio/media/7");
        // The chosen ringtone's URI is stored under the key X01. ShadowMediaPlayer is given info
        // for it (30,000 ms long, with a preparation delay of 0) so it can be played.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("X01", chosen.toString()).apply();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, chosen), new ShadowMediaPlayer.MediaInfo(30000, 0));

        CallResponse rejected = screen(UNKNOWN);
        // The call is rejected and kept out of the system's call log and notifications. The app
        // logs it itself and posts notification 2426.
        assertTrue(rejected.getDisallowCall() && rejected.getRejectCall());
        assertTrue(rejected.getSkipCallLog() && rejected.getSkipNotification());
        assertEquals(UNKNOWN, TestPhone.column(EventsContract.MISSED_CALLS_URI, "numero"));
        assertNotNull(shadowOf(notifications).getNotification(2426));

        // Anna's number as the network writes it
        assertFalse(screen("+393331111111").getDisallowCall());
        // The number written without spaces still matches Anna's stored "+39 333 1111111", and her
        // call rings.
        assertTrue(RingtonePlayer.getInstance(app).isPlaying());

        // Anna hangs up unanswered: the device is restored and her call logged as missed
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_IDLE, "+393331111111");
        assertFalse(RingtonePlayer.getInstance(app).isPlaying());
        // The logged numbers come back joined by "|" in the order the calls arrived.
        assertEquals(UNKNOWN + "|+393331111111", TestPhone.column(EventsContract.MISSED_CALLS_URI, "numero"));
        assertTrue(AppPreferences.isIdleState(app));
    }

    @Test
    public void aCallWhoseExtrasLackTheAddressIsScreenedByTheNumberOfItsHandle() {
        Call.Details call = CallDetailsBuilder.newBuilder().setCallDirection(Call.Details.DIRECTION_INCOMING)
                .setHandle(Uri.fromParts("tel", "+393331111111", null)).build();
        // Emptying the extras removes the address they carry, leaving only the handle's number to
        // match Anna by.
        ReflectionHelpers.setField(call, "mIntentExtras", new Bundle());
        screening.onScreenCall(call);

        ShadowCallScreeningService shadow = Shadow.extract(screening);
        assertFalse(shadow.getLastRespondToCallInput().get().getCallResponse().getDisallowCall());
    }

    @Test
    public void aRunningProfileWithItsCallBlockingOffLetsAnUnknownCallerRing() throws Exception {
        ContentValues off = new ContentValues();
        off.put("bloccoChiamate", 0);
        // With a null selection, call blocking is turned off on every event row.
        app.getContentResolver().update(EventsContract.EVENTS_URI, off, null, null);

        assertFalse(screen(UNKNOWN).getDisallowCall());
        // An empty string means no missed-call row was written.
        assertEquals("", TestPhone.column(EventsContract.MISSED_CALLS_URI, "numero"));
    }

    @Test
    public void blockedCallerGetsThroughOnTheSetNumberOfCallsButACallWithoutNumberNever() throws Exception {
        AppPreferences.setEmergencyCallsEnabled(true, app);
        AppPreferences.setEmergencyCallsNumber(3, app);
        // A caller gets through on their 3rd call within 3 minutes.
        AppPreferences.setEmergencyCallsMinutes(3, app);

        assertTrue(screen(UNKNOWN).getDisallowCall());
        assertTrue(screen(UNKNOWN).getDisallowCall());
        assertNull(shadowOf(notifications).getNotification(43015));
        // The third call passes and posts notification 43015. The fourth call is rejected again.
        assertFalse(screen(UNKNOWN).getDisallowCall());
        assertNotNull(shadowOf(notifications).getNotification(43015));
        assertTrue(screen(UNKNOWN).getDisallowCall());

        for (int i = 0; i < 3; i++) {
            // A call without a number is rejected every time, whatever the count.
            assertTrue(screen("").getDisallowCall());
        }
        // rejected calls without a number are neither counted nor logged
        assertEquals(UNKNOWN, TestPhone.column(EventsContract.INCOMING_CALLS_URI, "numero"));
        // The three rejected calls (the 1st, 2nd and 4th) are logged as missed.
        assertEquals(UNKNOWN + "|" + UNKNOWN + "|" + UNKNOWN, TestPhone.column(EventsContract.MISSED_CALLS_URI, "numero"));
    }
}
