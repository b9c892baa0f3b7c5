/*
 * Tracks the phone's call state to restore the device after a call and to record missed calls. The
 * progress of a call is kept in AppPreferences flags. Ringing stores the incoming number and
 * clears the idle flag. Off-hook marks the call as answered or placed and restores the device
 * state. Idle is acted on only after a ringing: it saves and notifies a missed call if off-hook
 * never ran, restores the state and resets the flags. Ringing is handled only before Android Pie.
 * The static callHandled flag lets RingerModeReceiver skip one ringer change that follows call
 * handling.
 */
package com.garvidex.garvidex.broadCast;

import android.content.ContentValues;
import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.garvidex.garvidex.activity.ActivityBase;
import com.garvidex.garvidex.calendar.EventTrigger;
import com.garvidex.garvidex.calendar.ProfileEvent;
import com.garvidex.garvidex.database.EventsContract;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.service.ServiceEventsHandler;
import com.garvidex.garvidex.utility.ActionThrottle;
import com.garvidex.garvidex.utility.AppLogger;
import com.garvidex.garvidex.utility.AppUtils;
import com.garvidex.garvidex.utility.DeviceControl;
import com.garvidex.garvidex.utility.NotificationHelper;

import java.util.Timer;
import java.util.TimerTask;

public class CallStateListener extends PhoneStateListener {

    private final Context context;
    /**
     * Set by idle and off-hook handling. It is cleared by the one-second timer below, or by
     * RingerModeReceiver when it consumes the flag. Being static, it is shared by every listener
     * instance.
     */
    static boolean callHandled = false;

    public CallStateListener(Context c) {
        context = c;
    }

    /**
     * Called on Pie or later when idle arrives with no recorded number. If the app is not the
     * default dialer and events are scheduled with any call rule or blocking option on, the user
     * is notified to make it the default dialer. If it is already the default dialer, the call is
     * only logged.
     */
    private void checkInvalidCall() {
        if (!ActivityBase.isDefaultDialerOk(context)) {
            // I've no permission to block call
            if (EventTrigger.hasAnyScheduled(context) && (AppUtils.hasCallWhitelist(context.getContentResolver()) || AppUtils.hasCallBlacklist(context.getContentResolver())
                    || ProfileEvent.hasCallRules(context.getContentResolver()) || AppPreferences.isBlockHiddenNumbersEnabled(context) || AppPreferences.isBlockUnknownNumbersEnabled(context)
                    || (AppPreferences.isCalendarEnabled(context) && AppUtils.hasCalendarCallRules(context.getContentResolver())) || AppPreferences.isSpamBlockerEnabled(context))) {
                AppLogger.logError(context, "CustomPhoneStateListener", "checkValidityDefaultDialer -> Incoming call == -1 -> App is not default dialer or default spam blocker -> Return!!!", null, true);
                NotificationHelper.showDefaultDialerNotification(context);
            }
        } else {
            AppLogger.logError(context, "CustomPhoneStateListener", "CALL_STATE_IDLE -> App is default dialer but incoming call is not valid(-1) -> Return!!!", null, true);
        }
    }

    /**
     * Restores the baseline state: idle true, no ringing, off-hook or call event, and the incoming
     * number set to "-1". Idle handling reads "-1" as no valid call.
     */
    public static void resetCallFlags(Context context) {
        // Reset flags
        AppPreferences.setOffHookExecuted(false, context);
        AppPreferences.setRingingExecuted(false, context);
        AppPreferences.setCallEventFlag(false, context);
        AppPreferences.setIdleState(true, context);
        // Reset incomingNumber
        AppPreferences.setIncomingNumber("-1", context);
    }

    /**
     * Saves a missed call in the database and removes the calls older than a month
     */
    public static void saveMissedCall(Context context, String incomingNumber) {
        // A null or empty number saves nothing and also skips the cleanup of old rows.
        if (incomingNumber != null && !incomingNumber.isEmpty()) {
            AppLogger.logInfo(context, "CustomPhoneStateListener", "salvaChiamataPersa() => Save missing call!!");
            // Salvo la chiamata persa nel database
            ContentValues values = new ContentValues();
            values.put("numero", incomingNumber);
            values.put("millisChiamata", System.currentTimeMillis());
            context.getContentResolver().insert(EventsContract.MISSED_CALLS_URI, values);

            // Pulizia vecchie chiamate dal database
            long timeN = 1000L * 60L * 60L * 24L * 30L; // Millisecond in a month
            // The cutoff is now minus 30 days, which is 2,592,000,000 ms. Example: at now =
            // 3,000,000,000,000 the cutoff is 2,997,408,000,000, and every row with an older
            // millisChiamata is deleted.
            timeN = System.currentTimeMillis() - timeN;
            String where = "millisChiamata" + " < " + timeN;
            context.getContentResolver().delete(EventsContract.MISSED_CALLS_URI, where, null);
        }
    }

    /**
     * Method called on state change phone
     *
     * @param state:          Intent state received
     * @param incomingNumber: Incoming number
     */
    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                // A true idle flag means no ringing since the last reset. An idle that follows
                // only off-hook, such as an outgoing call, is therefore only logged.
                if(!(AppPreferences.isIdleState(context))) {
                    if (AppPreferences.isRingingExecuted(context)) {
                        AppLogger.logInfo(context, "CustomPhoneStateListener", "Device call state: IDLE");
                        AppLogger.logInfo(context, "CustomPhoneStateListener", "State Off-Hook executed: " + AppPreferences.isOffHookExecuted(context));
                        callHandled = true;
                        // Caso in cui l'evento appena precedente era una chiamata in entrata
                        // Caso tipico è la non risposta ad una chiamata o trasferimento di chiamata
                        String currentIncomingNumber = AppPreferences.getIncomingNumber(context);
                        // Incoming call is not valid
                        if (currentIncomingNumber.equals("-1")) {
                            // "-1" means ringing recorded no number. This branch returns before
                            // restore and reset run.
                            if (AppUtils.isPieOrLater()) {
                                checkInvalidCall();
                            } else {
                                AppLogger.logError(context, "CustomPhoneStateListener", "CALL_STATE_IDLE -> Incoming call is not valid(-1) -> Return!!!", null, true);
                            }
                            return;
                        }
                        // Both branches below do the same work; the in-call-event branch only adds
                        // a log line.
                        final boolean inCallevent = AppPreferences.isInCallEvent(context);
                        if (inCallevent) {
                            AppLogger.logInfo(context, "CustomPhoneStateListener", "Exception executed!!!!");
                            // If off-hook never ran, the ringing call was not answered, so it
                            // counts as missed.
                            if (!AppPreferences.isOffHookExecuted(context)) {
                                if (AppPreferences.isMissedCallNotificationEnabled(context)) {
                                    NotificationHelper.showMissedCallsNotification(context);
                                }
                                saveMissedCall(context,
                                        currentIncomingNumber);
                            }
                        } else {
                            if (!AppPreferences.isOffHookExecuted(context)) {
                                if (AppPreferences.isMissedCallNotificationEnabled(context)) {
                                    NotificationHelper.showMissedCallsNotification(context);
                                }
                                saveMissedCall(context,
                                        currentIncomingNumber);
                            }
                        }

                        // Call finished and executing restore
                        DeviceControl.restoreState(context);

                        // Reset temp call assets
                        resetCallFlags(context);
                        // This timer only runs with job services. Without them, nothing here
                        // clears callHandled.
                        if (AppUtils.useJobServices()) {
                            // NB: Delay reset to avoid unnecessary race condition
                            Timer timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    callHandled = false;
                                    // The one task has run: its thread ends with the timer.
                                    timer.cancel();
                                }
                            }, 1000);
                        }
                    } else {
                        AppLogger.logInfo(context, "CustomPhoneStateListener", "onCallStateChanged() -> Invalid state IDLE -> return!!!");
                    }
                } else {
                    AppLogger.logInfo(context, "CustomPhoneStateListener", "onCallStateChanged() -> Invalid state IDLE -> return!!!");
                }
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                // Set on off-hook so that RingerModeReceiver can skip the ringer change that the
                // restore below may cause.
                callHandled = true;
                AppLogger.logInfo(context, "CustomPhoneStateListener", "Device call state: OFF-HOOK");
                // A chiamata effettuata o rifiutata restoro lo stato del device
                AppPreferences.setOffHookExecuted(true, context);
                DeviceControl.restoreState(context);
                break;
            // Se il telefono sta squillando
            case TelephonyManager.CALL_STATE_RINGING:
                AppLogger.logInfo(context, "CustomPhoneStateListener", "Device call state: RINGING");
                // On Pie or later ringing is only logged. The number, the ringing flag and the
                // idle flag stay unchanged, so the next idle is only logged.
                if (!AppUtils.isPieOrLater()) {
                    boolean didHandleCall = false;
                    // Initialized eventHandledCall to handled condition
                    if (ServiceEventsHandler.isServiceRunning(context) && (ServiceEventsHandler.getInstance() != null)) {
                        didHandleCall = true;
                    }
                    // Salvo in preferenze il numero appena chiamato
                    AppPreferences.setRingingExecuted(true, context);
                    AppPreferences.setIncomingNumber(incomingNumber, context);
                    try {
                        // Masks the last five characters; for example, 5550123456 is logged as
                        // 55501*****. A null number or one shorter than five characters throws,
                        // and the log line is skipped.
                        AppLogger.logInfo(context, "CustomPhoneStateListener", "Incoming number: " + incomingNumber.substring(0, incomingNumber.length() - 5) + "*****");
                    } catch (Exception ignored) {
                    }
                    // Se l'evento è in esecuzione ed il numero non va bloccato
                    if (didHandleCall && AppUtils.isNumberAllowed(context, incomingNumber)) {
                        // Allowed numbers pass through, and are not silenced.
                        didHandleCall = false;
                    }
                    // Emergency calls: a blocked caller who rings often enough gets through
                    if (didHandleCall && ActionThrottle.isEmergencyCall(context, incomingNumber)) {
                        didHandleCall = false;
                    }
                    // Action call handler
                    if (!didHandleCall) {
                        // For a call that gets through, the DND workaround is applied only on
                        // devices that need it and only while DND is on.
                        if (AppUtils.needsDndCallWorkaround()) {
                            if (ServiceEventsHandler.isDndEnabled(context)) {
                                DeviceControl.applyDndCallWorkaround(context);
                            }
                        }
                    } else {
                        if (didHandleCall) {
                            // Silenzio il telefono e salvo quale evento è stato attivato
                            DeviceControl.silenceCall(context, incomingNumber);
                        }
                    }
                    // Clearing the idle flag here is what lets the next idle state be processed.
                    AppPreferences.setIdleState(false, context);
                } else {
                    AppLogger.logInfo(context, "CustomPhoneStateListener", "CALL_STATE_RINGING -> Sdk >= Android 9 Pie (Sdk 28) -> Return!!!");
                }
                break;
            default:
                // Unknown state
                AppLogger.logInfo(context, "CustomPhoneStateListener", "UNKNOWN_STATE: " + state);
        }
    }

}
