package com.garvidex.garvidex.utility;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

/**
 * Plays one sound at a time: the ringtone of an allowed caller, the settings' volume preview and
 * the notification sound at an event's end. Sounds other than the notification sound play on
 * the alarm stream, so they are heard while the ringer is silent; the alarm stream is set to the
 * requested volume while they play and put back when they stop.
 */
public class RingtonePlayer {

    /**
     * True while the settings' volume preview plays; SettingsFragment sets and clears it.
     */
    public static boolean isPreviewPlaying = false;

    /**
     * Cleared by ActivitySettings; nothing reads it.
     */
    public static boolean silenced = false;

    private static RingtonePlayer instance;

    private final Context context;
    private final AudioManager audioManager;
    private MediaPlayer mediaPlayer;
    private Ringtone ringtone;
    /**
     * The alarm volume before the sound playing on the alarm stream; -1 when none does.
     */
    private int savedAlarmVolume = -1;

    private RingtonePlayer(Context context) {
        this.context = context.getApplicationContext();
        this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static synchronized RingtonePlayer getInstance(Context context) {
        if (instance == null)
            instance = new RingtonePlayer(context);
        return instance;
    }

    /**
     * Stops any sound still playing, then plays uri.
     *
     * @param volume               0.0-1.0
     * @param usePlayer            true: through a MediaPlayer (looping on every Android version);
     *                             false: as a system Ringtone (looping from Android 9)
     * @param useNotificationSound true: as a notification sound, at the notification volume
     */
    public synchronized void play(Uri uri, boolean looping, float volume, boolean usePlayer, boolean useNotificationSound) {
        stop();

        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(useNotificationSound ? AudioAttributes.USAGE_NOTIFICATION : AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        if (!useNotificationSound)
            savedAlarmVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);

        try {
            if (usePlayer) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioAttributes(attributes);
                mediaPlayer.setDataSource(context, uri);
                mediaPlayer.setLooping(looping);
                mediaPlayer.setOnCompletionListener(mp -> stop());
                mediaPlayer.prepare();
                setVolume(volume);
                mediaPlayer.start();
            } else {
                ringtone = RingtoneManager.getRingtone(context, uri);
                if (ringtone == null) {
                    stop();
                    return;
                }
                ringtone.setAudioAttributes(attributes);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    ringtone.setLooping(looping);
                setVolume(volume);
                ringtone.play();
            }
        } catch (Exception e) {
            AppLogger.logInfo(context, "RingtonePlayer", "play() -> " + e.getMessage());
            stop();
        }
    }

    public synchronized boolean isPlaying() {
        return (mediaPlayer != null && mediaPlayer.isPlaying())
                || (ringtone != null && ringtone.isPlaying());
    }

    /**
     * Stops the sound and puts the alarm volume back; does nothing when no sound was started.
     */
    public synchronized void stop() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
        if (savedAlarmVolume != -1) {
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, savedAlarmVolume, 0);
            savedAlarmVolume = -1;
        }
    }

    /**
     * Changes the volume (0.0-1.0) of the sound playing: on the alarm stream, the stream's volume;
     * for the notification sound, the player's own.
     */
    public synchronized void setVolume(float volume) {
        if (savedAlarmVolume != -1) {
            int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, Math.round(volume * max), 0);
        } else if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        } else if (ringtone != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ringtone.setVolume(volume);
        }
    }
}
