package com.garvidex.garvidex.service;

import android.net.Uri;
import android.telecom.Call;
import android.telecom.CallScreeningService;
import android.telecom.TelecomManager;

import com.garvidex.garvidex.broadCast.CallStateListener;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.utility.ActionThrottle;
import com.garvidex.garvidex.utility.AppLogger;
import com.garvidex.garvidex.utility.AppUtils;
import com.garvidex.garvidex.utility.DeviceControl;
import com.garvidex.garvidex.utility.NotificationHelper;

public class ServiceCallScreening extends CallScreeningService {


    public ServiceCallScreening() {
    }

    @Override
    public void onScreenCall(Call.Details callDetails) {
        AppLogger.logInfo(this, "ServiceCallScreening", "onScreenCall() start routine!!");

        String incomingNumber;
        boolean errorOnExtractIncomingNumber = false;
        CallResponse.Builder responseBuilder;

        // Only incoming calls are screened
        if((AppUtils.isAtLeastQ() && callDetails.getCallDirection() != Call.Details.DIRECTION_INCOMING)) {
            return;
        }

        //Retrieve incoming number
        try {
            //Check if i have INCOMING ADDRESS EXTRA
            Uri callerUri = callDetails.getIntentExtras().getParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS);
            //Extras without the address: the number is in the call handle
            if (callerUri == null) callerUri = callDetails.getHandle();

            incomingNumber = (callerUri != null) ? Uri.decode(callerUri.getSchemeSpecificPart()) : null;
        } catch (Exception e) {
            try {

                incomingNumber = (callDetails.getHandle() != null) ? Uri.decode(callDetails.getHandle().getSchemeSpecificPart()) : null;

            } catch (Exception e2) {

                AppLogger.logError(this, "ServiceCallScreening", "Retrieve incoming number fatal error! Return!", e2, true);
                errorOnExtractIncomingNumber = true;
                // "-1" marks a failed extraction. Such a call is never rejected and its number is
                // not logged.
                incomingNumber = "-1";
            }
        }

        try {
            if (incomingNumber == null)
                AppLogger.logInfo(this, "ServiceCallScreening", "Incoming number is NULL!!!!!");
            else if (!incomingNumber.equals("-1")) {
                // The last five characters are masked, so "+391234567890" logs as "+3912345*****".
                // Numbers shorter than five characters throw here, and the empty catch ignores
                // that.
                AppLogger.logInfo(this, "ServiceCallScreening", "Incoming number: " + incomingNumber.substring(0,incomingNumber.length()-5) + "*****");
            }
        } catch (Exception exc) {
        }


        // Stored even when the number is null or "-1". Clearing the idle state arms the IDLE
        // that ends the call in CallStateListener, which restores the device.
        AppPreferences.setLastIncomingNumber(incomingNumber, this);
        AppPreferences.setCallAnswered(false, this);
        AppPreferences.setCallRinging(true, this);
        AppPreferences.setIdleState(false, this);


        boolean serviceRunning = ServiceEventsHandler.isServiceRunning(this) && ServiceEventsHandler.getInstance() != null;
        // When the events handler is not running, every number counts as allowed, and
        // isNumberAllowed is not consulted.
        boolean numberAllowed = !serviceRunning || AppUtils.isNumberAllowed(this, incomingNumber);
        // Emergency calls: a blocked caller who rings often enough gets through
        if (!numberAllowed && !errorOnExtractIncomingNumber && ActionThrottle.isEmergencyCall(this, incomingNumber))
            numberAllowed = true;

        //Set response
        if( (errorOnExtractIncomingNumber == false && ServiceEventsHandler.hasActiveEvent(this) && !numberAllowed) ) {

            AppLogger.logInfo(this, "ServiceCallScreening", "onScreenCall() -> reject call!!!");


            // Create a new call response builder
            responseBuilder = new CallResponse.Builder();

            // Sets whether the incoming call should be blocked.
            responseBuilder.setDisallowCall(true);

            // Sets whether the incoming call should be rejected as if the user did so.
            responseBuilder.setRejectCall(true);

            // Sets whether the incoming call should not be displayed in the device's call log.
            responseBuilder.setSkipCallLog(true);

            // Sets whether a missed call notification should not be shown for the incoming call.
            responseBuilder.setSkipNotification(true);

            respondToCall(callDetails, responseBuilder.build());

            CallStateListener.saveMissedCall(this, incomingNumber);

            if(AppPreferences.isMissedCallNotificationEnabled(this))
                NotificationHelper.showMissedCallsNotification(this);
        } else {

            AppLogger.logInfo(this, "ServiceCallScreening", "onScreenCall() -> allow call!!!");


            // Create a new call response builder
            responseBuilder = new CallResponse.Builder();

            // Sets whether the incoming call should be blocked.
            responseBuilder.setDisallowCall(false);

            respondToCall(callDetails, responseBuilder.build());

            //Play ringtone personalized
            if(serviceRunning && numberAllowed) {
                DeviceControl.playCustomRingtone(this, incomingNumber);
            }
        }

    }
}
