/*
 * Changes device state for the app's profiles and events: ringer mode and Do Not Disturb filter,
 * stream volumes, Wi-Fi, Bluetooth, a mobile-data option tied to ServiceController, ringtone
 * playback and ending calls. setRingerMode and restoreRingerMode form a pair: the first, with
 * checkState, stores the current ringer mode, interruption filter and, in normal mode, stream
 * volumes in AppPreferences once and then applies silent or vibrate; the second applies the stored
 * state back. Both turn ServiceEventsHandler's ringer-mode monitoring off while they change the
 * mode and back on when done. Wi-Fi and Bluetooth save their state when switched off and, when
 * switched on, follow the profile's setting.
 */
package com.garvidex.garvidex.utility;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.garvidex.garvidex.customException.Android7NotAllowedDNDException;
import com.garvidex.garvidex.preferences.AppPreferences;
import com.garvidex.garvidex.service.ServiceEventsHandler;
import com.garvidex.garvidex.service.ServiceNotificationListener;
import com.garvidex.garvidex.utility.ServiceHelpers.ServiceController;

import java.lang.reflect.Method;
import java.util.Objects;

/**
 * Controls the various device functions: ringer mode, wifi, bluetooth, mobile data.
 */
public final class DeviceControl {

    /**
     * Starts ServiceController; an exception is logged as info and not passed on.
     */
    private static void enableBackgroundServices(Context context) {
        ServiceController serviceController = new ServiceController(context);
        try {
            serviceController.start();
        } catch (Exception e) {
            AppLogger.logInfo(context, "GestioneServizi", e.getMessage());
        }
    }

    /**
     * Stops ServiceController; an exception is logged as info and not passed on.
     */
    private static void disableBackgroundServices(Context context) {
        ServiceController serviceController = new ServiceController(context);
        try {
            serviceController.stop();
        } catch (Exception e) {
            AppLogger.logInfo(context, "GestioneServizi", e.getMessage());
        }
    }

    /**
     * Ends the ongoing call by reflection: the non-public getITelephony method of TelephonyManager
     * returns an internal telephony object, and its endCall is invoked. Any failure, such as a
     * missing method, is written to logcat, the app log file and Crashlytics, and nothing else is
     * done.
     */
    @SuppressLint("PrivateApi")
    public static void endCall(Context context) {
        AppLogger.logInfo(context, "GestioneServizi", "endCall() => Routine start!!");
        TelephonyManager telephonyManager;
        Method mtdEndCall;
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // getDeclaredMethod plus setAccessible is needed because the method is not public.
            Method getITelephony = telephonyManager.getClass().getDeclaredMethod("getITelephony");
            getITelephony.setAccessible(true);
            Object getServiceManager = getITelephony.invoke(telephonyManager);
            mtdEndCall = getServiceManager.getClass().getDeclaredMethod("endCall");
            mtdEndCall.invoke(getServiceManager);
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logError(context, "GestioneServizi", "endCall()", e, true);
        }
    }

    /**
     * Before Android 9 (no call screening): ends the call of a number the running event blocks and
     * marks the call as handled for the event. The IDLE that follows records it as missed.
     */
    public static void silenceCall(Context context, String number) {
        AppLogger.logInfo(context, "GestioneServizi", "silenceCall() => Call blocked by the running event!!");
        // The flag is set before the call is ended, so it is already in place when the following
        // IDLE is handled.
        AppPreferences.setCallEventFlag(true, context);
        endCall(context);
    }

    private static int getRingerMode(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getRingerMode();
    }

    /**
     * Returns false whenever the state cannot be read by reflection.
     */
    private static boolean isMobileDataEnabled(Context context) {
        boolean mobileDataEnabled = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            // forName on the object's own class name yields its runtime class; getDeclaredMethod
            // then finds only methods declared on that class, not inherited ones.
            Class<?> connectivityManagerClass = Class.forName(connectivityManager.getClass().getName());
            Method getMobileDataEnabledMethod = connectivityManagerClass.getDeclaredMethod("getMobileDataEnabled");
            getMobileDataEnabledMethod.setAccessible(true);
            mobileDataEnabled = (Boolean) getMobileDataEnabledMethod.invoke(connectivityManager);
        } catch (Exception e) {
            AppLogger.logInfo(context, "GestioneServizi", e.getMessage());
        }
        return mobileDataEnabled;
    }

    public static boolean isRingerNormal(Context context) {
        return getRingerMode(context) == AudioManager.RINGER_MODE_NORMAL;
    }

    /**
     * Imposta i volumi multimediali=0.
     * Il volume della suoneria, notifica e allarme non sono modificati.
     */
    private static void muteMusicStream(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        /* Save muted state */
        AppPreferences.setVolumesMuted(context, true);

        // The muted flag is stored before the volume change, so it is set even when
        // setStreamVolume fails.
        try {
            // Flags 0: no volume panel or sound accompanies the change.
            Objects.requireNonNull(audioManager).setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        } catch (Exception e) {
            AppLogger.logInfo(context, "GestioneServizi", "muteStreamMusic() -> " + e.getMessage());
        }
    }

    /**
     * Does nothing while the player is already playing. The volume preference is a percentage
     * scaled to 0..1: 75 becomes 0.75f.
     */
    private static void playRingtone(Context context, Uri uri, boolean looping, boolean usePlayer, boolean useNotificationSound) {
        if (!isPlayerRunning(context)) {
            float volume = (float) AppPreferences.getRingtoneVolume(context) / 100;
            RingtonePlayer.getInstance(context).play(uri, looping, volume, usePlayer, useNotificationSound);
        }
    }

    /**
     * Picks the ringtone in order: the preference "X01" unless it holds the system ringtone
     * setting URI, then the ringtone set on the contact found by contactName, then the system
     * default ringtone. Any exception along the way also falls back to the default.
     */
    public static void playCustomRingtone(Context context, String contactName) {
        String ringtone = "";

        /* Disable RINGER_MODE_CHANGED monitoring. */
        ServiceEventsHandler.disableRingerModeMonitoring();

        Uri uriRingtone;
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String pref = preferences.getString("X01", "");
            // A stored value equal to the system ringtone setting URI counts as no choice, so the
            // contact's ringtone is tried.
            if (!pref.equals("content://settings/system/ringtone")) ringtone = pref;

            /*
                If no ringtone is set in the preference, use the contact's one.
             */
            if (ringtone.isEmpty()) {
                // The contact id is looked up from contactName and passed as text to fetch that
                // contact's ringtone URI; a null URI falls through to the default below.
                long contactId = new ContactHelper(context).getContactId(contactName);
                uriRingtone = new ContactHelper(context).getRingtoneUri(String.valueOf(contactId));
            } else {
                uriRingtone = Uri.parse(ringtone);
            }

            /* Use default ringtone if null */
            if (uriRingtone == null)
                uriRingtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        } catch (Exception e) {
            uriRingtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        }

        AppLogger.logInfo(context, "GestioneServizi", "playRingtoneEccezione() => Ringtone exception start!!");
        // Played through the player (usePlayer true), not as a notification sound, looping as the
        // preference says.
        playRingtone(context, uriRingtone, AppPreferences.isRingtoneLooping(context), true, false);
        // Monitoring comes back on while the ringtone may still be playing; restoreState stops the
        // player later.
        ServiceEventsHandler.enableRingerModeMonitoring();
    }

    /**
     * Before Android 9, lets an allowed caller be heard while Do Not Disturb is on: the filter is
     * opened and the caller's ringtone played until restoreState. Ringer monitoring is off while
     * the filter changes and comes back on at the end of playCustomRingtone.
     */
    public static void applyDndCallWorkaround(Context context) {
        AppLogger.logInfo(context, "GestioneServizi", "applyDndCallWorkaround() => Allowed call while DND is on!!");
        AppPreferences.setCallEventFlag(true, context);
        // Monitoring is turned off before the filter changes; playCustomRingtone turns it off
        // again and re-enables it at its end.
        ServiceEventsHandler.disableRingerModeMonitoring();
        setInterruptionFilter(context, NotificationManager.INTERRUPTION_FILTER_ALL);
        playCustomRingtone(context, AppPreferences.getIncomingNumber(context));
    }

    /**
     * Riproduce il suono di notifica predefinito di sistema.
     */
    public static void playDefaultNotificationSound(Context context) {
        AppLogger.logInfo(context, "GestioneServizi", "playSoundDefaultNotification()");
        // playRingtone in the finally block runs whether or not the lookup succeeded; if it threw,
        // uri is still null and the exception then propagates.
        Uri uri = null;
        try {
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        } finally {
            // Not looping, not through the player, flagged as a notification sound.
            playRingtone(context, uri, false, false, true);
        }
    }

    /**
     * Restores only what was saved: the music stream when areStreamVolumesSaved is true, and the
     * ring, system and notification streams when the ring-and-alarm flag is set; a stored -1 skips
     * that stream. The muted state is cleared after the music stream and the ring-and-alarm flag
     * after its group.
     */
    private static void restoreVolumeLevels(Context context) {
        AppLogger.logInfo(context, "GestioneServizi", "Restore volumes level!!");
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int volumeLevel = -1;

        /* Restore media volume */
        if (AppPreferences.areStreamVolumesSaved(context)) {
            /* Restore previous volume level of streams */
            volumeLevel = AppPreferences.getSavedMusicVolume(context);
            if (volumeLevel != -1) {
                try {
                    Objects.requireNonNull(audioManager).setStreamVolume(AudioManager.STREAM_MUSIC, volumeLevel, 0);
                } catch (Exception e) {
                    AppLogger.logInfo(context, "GestioneServizi", "restoreAllsStreamsVolumeLevels() -> " + e.getMessage());
                }
            }
            /* Save muted state */
            AppPreferences.setVolumesMuted(context, false);
        }

        /* Restore ring, system and notification volume */
        if (AppPreferences.areRingAndAlarmVolumesSaved(context)) {
            /* Restore previous volume level of streams */
            volumeLevel = AppPreferences.getSavedRingVolume(context);
            if (volumeLevel != -1) {
                try {
                    Objects.requireNonNull(audioManager).setStreamVolume(AudioManager.STREAM_RING, volumeLevel, 0);
                } catch (Exception e) {
                    AppLogger.logInfo(context, "GestioneServizi", "restoreAllsStreamsVolumeLevels() -> " + e.getMessage());
                }
            }
            volumeLevel = AppPreferences.getSavedNotificationVolume(context);
            if (volumeLevel != -1) {
                try {
                    // The value stored as the notification volume is set on STREAM_SYSTEM,
                    // matching saveVolumeLevels, which stores STREAM_SYSTEM's level under that
                    // name.
                    Objects.requireNonNull(audioManager).setStreamVolume(AudioManager.STREAM_SYSTEM, volumeLevel, 0);
                } catch (Exception e) {
                    AppLogger.logInfo(context, "GestioneServizi", "restoreAllsStreamsVolumeLevels() -> " + e.getMessage());
                }
            }
            volumeLevel = AppPreferences.getSavedAlarmVolume(context);
            if (volumeLevel != -1) {
                try {
                    // Likewise the value stored as the alarm volume is the level of
                    // STREAM_NOTIFICATION.
                    Objects.requireNonNull(audioManager).setStreamVolume(AudioManager.STREAM_NOTIFICATION, volumeLevel, 0);
                } catch (Exception e) {
                    AppLogger.logInfo(context, "GestioneServizi", "restoreAllsStreamsVolumeLevels() -> " + e.getMessage());
                }
            }
            AppPreferences.setRingAndAlarmVolumesSaved(context, false);
        }
    }

    /**
     * Applies the filter stored by setRingerMode; setInterruptionFilter decides whether and how it
     * can be applied on this release.
     */
    private static void restoreInterruptionFilter(Context context) {
        int oldfilter = AppPreferences.getSavedInterruptionFilter(context);
        setInterruptionFilter(context, oldfilter);
    }

    /**
     * On Nougat or newer without listener access it shows a notification and throws
     * Android7NotAllowedDNDException before changing anything. With a saved mode it restores the
     * volumes first, then the ringer mode and the saved filter; without one it falls back to
     * setRingerNormal.
     */
    public static void restoreRingerMode(Context context) throws Android7NotAllowedDNDException {

        int oldmode;
        AppLogger.logInfo(context, "GestioneServizi", "Restore ring mode state!!!");


        /*
          If the user didn't grant DND access on Android N or newer,
          notify it and raise an exception.
        */
        if (AppUtils.isAtLeastNougat()) {
            if (!ServiceNotificationListener.isListenerAccessGranted(context)) {
                NotificationHelper.showInterruptionsNotification(context);
                throw new Android7NotAllowedDNDException();
            }
        }

        /* Disabilito RINGER_MODE_CHANGED monitoraggio. */
        ServiceEventsHandler.disableRingerModeMonitoring();


        /* Clear saved ringer state flag */
        AppPreferences.setRingerStateSaved(context, false);

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // The "already saved" flag is cleared above, so the next setRingerMode call with
        // checkState records a fresh state.
        if (AppPreferences.isRingerModeSaved(context)) {

            /* Restore volumes for all streams. */
            restoreVolumeLevels(context);

            /* Get saved state */
            oldmode = AppPreferences.getSavedRingerMode(context);
            switch (oldmode) {
                case AudioManager.RINGER_MODE_SILENT:
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                    restoreInterruptionFilter(context);
                    break;
                case AudioManager.RINGER_MODE_NORMAL:
                // Any unknown saved value is treated as normal.
                default:
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    restoreInterruptionFilter(context);
                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                    restoreInterruptionFilter(context);
            }
        } else {
            setRingerNormal(context);
        }
        // Not reached when the exception above is thrown, but monitoring had not been turned off
        // in that case.
        ServiceEventsHandler.enableRingerModeMonitoring();
    }

    /**
     * After a call is answered or ends: stops the caller's ringtone and, when the call was handled
     * for an event still running (applyDndCallWorkaround, silenceCall), applies its ringer mode
     * and Do Not Disturb again. The state saved at the event's start is left for its end.
     */
    public static void restoreState(Context context) {
        // The caller's ringtone is stopped in every case, before the event's state is considered.
        stopPlayer(context);
        // Only a call handled for an event (the call-event flag) while an event is still active
        // gets the event's ringer state back.
        if (AppPreferences.isInCallEvent(context) && ServiceEventsHandler.hasActiveEvent(context)) {
            try {
                // checkState false keeps the snapshot taken when the event began; the current mode
                // chooses the target, so vibrate stays vibrate and any other mode becomes silent.
                // A refused DND change is only logged.
                setRingerMode(context, getRingerMode(context) == AudioManager.RINGER_MODE_VIBRATE, false);
            } catch (Android7NotAllowedDNDException e) {
                AppLogger.logInfo(context, "GestioneServizi", "restoreState() -> " + e.getMessage());
            }
        }
    }

    /**
     * Any failure getting or querying the player counts as not playing.
     */
    public static boolean isPlayerRunning(Context context) {
        boolean retval = false;
        try {
            retval = RingtonePlayer.getInstance(context).isPlaying();
        } catch (Exception ignore) {
        }
        return retval;
    }

    /**
     * Save the current volume levels.
     */
    private static void saveVolumeLevels(Context context) {
        // Each stream is read in its own try, so one failure does not stop the others; the saved
        // flag is set before any read, even if all reads fail.
        AppLogger.logInfo(context, "GestioneServizi", "Save volumes level!!");
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        /* Save ring, system and notification volume */
        AppPreferences.setRingAndAlarmVolumesSaved(context, true);

        try {
            // Throws into the catch when the AudioManager is null, so that stream is skipped and
            // logged.
            Objects.requireNonNull(audioManager);
            AppPreferences.saveMusicVolume(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC), context);
        } catch (Exception e) {
            AppLogger.logInfo(context, "GestioneServizi", "saveAllsStreamsVolumeLevels() -> " + e.getMessage());
        }
        try {
            Objects.requireNonNull(audioManager);
            AppPreferences.saveRingVolume(audioManager.getStreamVolume(AudioManager.STREAM_RING), context);
        } catch (Exception e) {
            AppLogger.logInfo(context, "GestioneServizi", "saveAllsStreamsVolumeLevels() -> " + e.getMessage());
        }
        try {
            Objects.requireNonNull(audioManager);
            AppPreferences.saveNotificationVolume(audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM), context);
        } catch (Exception e) {
            AppLogger.logInfo(context, "GestioneServizi", "saveAllsStreamsVolumeLevels() -> " + e.getMessage());
        }
        try {
            Objects.requireNonNull(audioManager);
            AppPreferences.saveAlarmVolume(audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION), context);
        } catch (Exception e) {
            AppLogger.logInfo(context, "GestioneServizi", "saveAllsStreamsVolumeLevels() -> " + e.getMessage());
        }
    }

    /**
     * With needsListenerForFilter the filter is sent through ServiceNotificationListener; with
     * canSetFilterDirectly NotificationManager sets it. Either way it is applied only when
     * listener access was granted; otherwise the call does nothing.
     */
    private static void setInterruptionFilter(Context context, int filter) {
        /* Set  do not disturb mode. The interruption filter defines which notifications
          are allowed to interrupt the user (e.g. via sound & vibration)
         */
        if (AppUtils.needsListenerForFilter()) {
            if (ServiceNotificationListener.isListenerAccessGranted(context))
                ServiceNotificationListener.sendInterruptionFilter(context, filter);
        } else if (AppUtils.canSetFilterDirectly()) {
            if (ServiceNotificationListener.isListenerAccessGranted(context)) {
                NotificationManager notificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.setInterruptionFilter(filter);
            }
        }
    }

    /**
     * Sets the ringer mode to vibrate (if vibrate is true) or silent (if vibrate
     * is false), saving the previous state first if checkState is true.
     */
    public static void setRingerMode(Context context, Boolean vibrate,
                                      boolean checkState) throws Android7NotAllowedDNDException {

        // Throws Android7NotAllowedDNDException on Nougat or newer without listener access, before
        // monitoring is turned off or anything is saved.
        AppLogger.logInfo(context, "GestioneServizi", "Set ringer mode!!!");

         /*
          If the user didn't grant DND access on Android N or newer,
          notify it and raise an exception.
        */
        if (AppUtils.isAtLeastNougat()) {
            if (!ServiceNotificationListener.isListenerAccessGranted(context)) {
                NotificationHelper.showInterruptionsNotification(context);
                throw new Android7NotAllowedDNDException();
            }
        }

        /* Disabilito RINGER_MODE_CHANGED monitoraggio. */
        ServiceEventsHandler.disableRingerModeMonitoring();

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // The snapshot is taken only once: while isRingerStateAlreadySaved is true, later calls
        // keep the first one until restoreRingerMode clears the flag.
        if (checkState) {
            if (!AppPreferences.isRingerStateAlreadySaved(context)) {
                AppLogger.logInfo(context, "GestioneServizi", "Ringer mode previous state: -> " + audioManager.getRingerMode());
                /* Save ringer state */
                AppPreferences.setRingerStateSaved(context, true);
                // The flag is set before the mode is read and stored.
                AppPreferences.saveRingerMode(audioManager.getRingerMode(), context);
                // The filter comes from NotificationManager on Marshmallow and newer, from the
                // listener instance on Lollipop (ALL is stored if that fails), and none is saved
                // below Lollipop. Volumes are then saved only when the ringer is normal; in silent
                // or vibrate they stay unsaved and restoreVolumeLevels skips them.
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                /* Save do not disturb mode */
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    AppPreferences.saveInterruptionFilter(notificationManager.getCurrentInterruptionFilter(), context);
                    AppLogger.logInfo(context, "GestioneServizi", "Interruption filter previous state: -> " + notificationManager.getCurrentInterruptionFilter());
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        AppPreferences.saveInterruptionFilter(ServiceNotificationListener.getInstance().getCurrentInterruptionFilter(), context);
                        AppLogger.logInfo(context, "GestioneServizi", "Interruption filter previous state: -> " + ServiceNotificationListener.getInstance().getCurrentInterruptionFilter());
                    } catch (Exception e) {
                        AppPreferences.saveInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL, context);
                    }
                }
                /* Save ring, system and notification volume */
                if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
                    saveVolumeLevels(context);
            }
        }
        try {
            if (vibrate) {
                audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
            } else {
                /* Set  ringer mode to SILENT. */
                audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                // Do Not Disturb is applied only with silent and only when the profile enables it;
                // vibrate leaves the filter as it is.
                if (AppPreferences.isDndEnabledForProfile(context)) {
                    /* Set do not disturb according to user configuration */
                    if (AppUtils.needsListenerForFilter()) {
                        // Mode 2 selects the priority filter; any other value selects NONE on this
                        // listener path and ALARMS on the direct path below.
                        if (AppPreferences.getDndMode(context) == 2) {
                            setInterruptionFilter(context, NotificationManager.INTERRUPTION_FILTER_PRIORITY);
                        } else {
                            setInterruptionFilter(context, NotificationManager.INTERRUPTION_FILTER_NONE);
                        }
                    }
                    // Checked separately from the branch above; when both checks hold, this later
                    // call sets the final filter.
                    if (AppUtils.canSetFilterDirectly()) {
                        if (AppPreferences.getDndMode(context) == 2) {
                            setInterruptionFilter(context, NotificationManager.INTERRUPTION_FILTER_PRIORITY);
                        } else {
                            setInterruptionFilter(context, NotificationManager.INTERRUPTION_FILTER_ALARMS);
                        }
                    }
                }
            }

            // Music is muted with either vibrate or silent when the preference is on.
            if (AppPreferences.isMuteMusicEnabled(context)) {
                /* Mute stream music */
                muteMusicStream(context);
            }
        } catch (SecurityException e) {
            // A SecurityException becomes Android7NotAllowedDNDException only on Nougat or newer,
            // after monitoring is enabled again. On older releases it is swallowed and execution
            // goes on to re-enable monitoring.
            if (AppUtils.isAtLeastNougat()) {
                NotificationHelper.showInterruptionsNotification(context);
                ServiceEventsHandler.enableRingerModeMonitoring();
                throw new Android7NotAllowedDNDException();
            }
        }
        ServiceEventsHandler.enableRingerModeMonitoring();
    }

    /**
     * Used when no ringer state was saved: normal ringer, filter ALL where allowed, saved volumes
     * back, then the ring stream at its maximum.
     */
    private static void setRingerNormal(Context context) {

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        if (AppUtils.needsListenerForFilter()) {
            setInterruptionFilter(context, NotificationManager.INTERRUPTION_FILTER_ALL);
        } else if (AppUtils.canSetFilterDirectly()) {
            if (ServiceNotificationListener.isListenerAccessGranted(context)) {
                setInterruptionFilter(context, NotificationManager.INTERRUPTION_FILTER_ALL);
            }
        }
        /* Restore all other level of all remained other streams */
        restoreVolumeLevels(context);

        /* Assicuro che lo stream ring sia al max assoluto indipendentemente al salvataggio effettuato.*/
        setRingVolumeMax(context);
    }

    /**
     * Flags 0: the change is applied with no volume panel or sound.
     */
    private static void setRingVolumeMax(Context context) {
        AppLogger.logInfo(context, "GestioneServizi", "Set ring stream volume to max!!!");
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_RING,
                audioManager.getStreamMaxVolume(AudioManager.STREAM_RING), 0);
    }

    /**
     * enabled true applies the profile's Bluetooth choice, turning the adapter on or off to match;
     * enabled false saves the current state and turns it off. Without a Bluetooth adapter it
     * returns at once, and any exception is ignored.
     */
    public static void setBluetoothEnabled(Context context, Boolean enabled) {
        try {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter == null) {
                return;
            }

            if (enabled) {
                if (AppPreferences.isBluetoothEnabledForProfile(context)) {
                    if (!mBluetoothAdapter.isEnabled()) {
                        mBluetoothAdapter.enable();
                    }
                } else {
                    if (mBluetoothAdapter.isEnabled()) {
                        mBluetoothAdapter.disable();
                    }
                }
            } else {
                // Saved before disabling, so it records the adapter state as it was before this
                // call.
                AppPreferences.saveBluetoothState(mBluetoothAdapter.isEnabled(), context);
                if (mBluetoothAdapter.isEnabled()) {
                    mBluetoothAdapter.disable();
                }
            }
        } catch (Exception ignore) {

        }
    }

    /**
     * The quick start's device option: Wi-Fi and Bluetooth, switched off with enabled false
     * (their state saved) and brought back with enabled true, as for a profile.
     */
    public static void setDeviceOptionEnabled(Context context, boolean enabled) {
        setWifiEnabled(context, enabled);
        setBluetoothEnabled(context, enabled);
    }

    /**
     * The quick start's extra option: mobile data, the profiles' premium option, handled as
     * setMobileDataEnabled does.
     */
    public static void setExtraOptionEnabled(Context context, boolean enabled) {
        setMobileDataEnabled(context, enabled);
    }

    /**
     * enabled true starts ServiceController when the profile's mobile-data option is on and stops
     * it otherwise; enabled false saves the mobile data state read by reflection, then stops it.
     * Only ServiceController is acted on here; the mobile data state is only read. Exceptions are
     * ignored.
     */
    public static void setMobileDataEnabled(Context context, Boolean enabled) {
        try {
            if (enabled) {
                if (AppPreferences.isMobileDataEnabledForProfile(context)) {
                    enableBackgroundServices(context);
                } else {
                    disableBackgroundServices(context);
                }
            } else {
                AppPreferences.saveMobileDataState(isMobileDataEnabled(context), context);
                disableBackgroundServices(context);
            }
        } catch (Exception ignore) {

        }
    }

    /**
     * Same pattern as Bluetooth: enabled true follows the profile's Wi-Fi choice, enabled false
     * saves the current state and switches Wi-Fi off. A missing WifiManager returns at once and
     * exceptions are ignored.
     */
    public static void setWifiEnabled(Context context, boolean enabled) {
        try {
            WifiManager mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (mWifiManager == null) return;
            if (enabled) {
                if (AppPreferences.isWifiEnabledForProfile(context)) {
                    if (!mWifiManager.isWifiEnabled()) {
                        mWifiManager.setWifiEnabled(true);
                    }
                } else {
                    if (mWifiManager.isWifiEnabled()) {
                        mWifiManager.setWifiEnabled(false);
                    }
                }
            } else {
                /* WiFi must be temporarily switched off. Save previous state
                   for later restore. */
                AppPreferences.saveWifiState(mWifiManager.isWifiEnabled(), context);
                if (mWifiManager.isWifiEnabled()) {
                    mWifiManager.setWifiEnabled(false);
                }
            }
        } catch (Exception ignore) {

        }
    }

    /**
     * Stops only when isPlayerRunning reports playing; failures in stop are ignored.
     */
    public static void stopPlayer(Context context) {
        if (isPlayerRunning(context)) {
            try {
                RingtonePlayer.getInstance(context).stop();
            } catch (Exception ignore) {
            }
        }
    }

}
