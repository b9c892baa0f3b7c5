/*
 * Builds the app's system notifications and shows its dialogs, all through static methods that
 * take the Context or Activity to act on. Every method that builds a notification first calls
 * createNotificationChannel and then uses channel "568923". The show*Notification methods post
 * right away under fixed ids, while the build*Notification methods return the Notification for the
 * caller to post. Event and quick-start actions are broadcasts to BroadcastDisabilitaEventi, told
 * apart by the "notifica" extra and by their data URI. Dialogs use R.style.AlertDialog with text
 * run through StringUtils.toSpannable. Settings for LED, vibration, sound, quick-start times and
 * one-shot flags are read and written through AppPreferences.
 */
package com.garvidex.garvidex.utility;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;

import com.garvidex.garvidex.activity.ActivityBase;
import com.garvidex.garvidex.activity.ActivityChiamatePerse;
import com.garvidex.garvidex.activity.ActivityMain;
import com.garvidex.garvidex.broadCast.BroadcastDisabilitaEventi;
import com.garvidex.garvidex.database.EventsContract;
import com.garvidex.garvidex.free.R;
import com.garvidex.garvidex.calendar.EventTrigger;
import com.garvidex.garvidex.calendar.ProfileEvent;
import com.garvidex.garvidex.ui.SnackbarHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Holds only static members, so callers use it without creating instances.
 */
public final class NotificationHelper {


    /**
     * Posts a warning whose tap opens the system notification-listener settings. It uses id 57879,
     * which showNotificationPermissionNotification, showDefaultDialerNotification and
     * showAlarmsErrorNotification also use, so whichever of these is posted last replaces the one
     * shown.
     */
    public static void showInterruptionsNotification(Context c) {
        createNotificationChannel(c);

        NotificationManager notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);

        // The channel id must equal the one registered in createNotificationChannel, because on
        // API 26+ the system does not show a notification whose channel does not exist.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(c, "568923");

        //titolo
        notificationBuilder.setContentTitle(c.getString(R.string.string_attenzione));
        //data rapporto
        notificationBuilder.setWhen(System.currentTimeMillis());

        //icona piccola
        notificationBuilder.setSmallIcon(R.drawable.ic_moon);
        //icona grande
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(c.getResources(),
                R.mipmap.ic_launcher));

        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        bigStyle.bigText(c.getString(R.string.string_interruzioni));
        notificationBuilder.setStyle(bigStyle);

        //permette alle notifiche di essere scacciate da una parte all'altra
        notificationBuilder.setAutoCancel(true);

        //colore led e icona
        notificationBuilder.setColor(c.getResources().getColor(R.color.notification_accent_color));

        // The priority depends on whether AppUtils.supportsHeadsUp reports heads-up support; the
        // same choice is repeated in the other warning notifications.
        if (AppUtils.supportsHeadsUp()) {
            notificationBuilder.setPriority(5);
        } else {
            notificationBuilder.setPriority(2);
        }

        //rende l'icona trasparente
        notificationBuilder.setColor(AppUtils.getColor(R.color.colore_sfondo_trasparente, c));

        //se abilitati i led led attivi
        if (com.garvidex.garvidex.preferences.AppPreferences.isLedEnabled(c))
            notificationBuilder.setLights(com.garvidex.garvidex.preferences.AppPreferences.getLedColor(c), 500, 1000);

        //imposto content intent alle impostazioni del listener di notifiche
        notificationBuilder.setContentIntent(PendingIntent.getActivity(c,
                0, new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS),
                PendingIntent.FLAG_CANCEL_CURRENT));

        //show
        notificationManager.notify(57879, notificationBuilder.build());
    }

    /**
     * Returns the quick-start notification without posting it. It is ongoing and has no
     * auto-cancel, so it stays until code cancels it; cancelQuickStartNotification removes id
     * 18189, which matches only if the caller posts it under that id.
     */
    public static Notification buildQuickStartNotification(Context context) {
        createNotificationChannel(context);
        //builder
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "568923");

        // build time string for display
        NotificationTimes times = new NotificationTimes(context,
                com.garvidex.garvidex.preferences.AppPreferences.getQuickStartEndTime(context));
        // formatTimes must run before the two getters, which otherwise return null. The
        // NotificationTimes object receives the quick-start end time as the instant to show.
        times.formatTimes();
        String timeString = times.getTimeText();
        String durationTimeString = times.getDurationText();

        //titolo
        notificationBuilder.setContentTitle(context.getString(R.string.string_notifica_avvio_rapido_content));

        //testo sotto avvio rapido ( ora di fine silenziamento )
        if (com.garvidex.garvidex.preferences.AppPreferences.getQuickStartDuration(context) == 0) {
            //infinito
            notificationBuilder.setContentText(context.getString(R.string.string_notifica_avvio_rapido_infinito));
        } else {
            // When the duration is not 0, the widget content string is filled with the duration
            // and the end time is appended. For example, a 90-minute duration ending at 15:30 on a
            // 24-hour device gives the string filled with "01:30", then " 15:30".
            notificationBuilder.setContentText(String.format(context.getString(R.string.string_widget_content_text),
                    durationTimeString) + " " + timeString);
        }

        //data rapporto
        notificationBuilder.setWhen(System.currentTimeMillis());

        //icona piccola
        notificationBuilder.setSmallIcon(R.drawable.ic_moon);
        //icona grande
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));

        // Auto-cancel is off so that tapping does not remove the notification while quick start is
        // still running.
        notificationBuilder.setAutoCancel(false);

        notificationBuilder.setPriority(1);

        // Ongoing means the user cannot swipe the notification away; the added action is the way
        // out.
        notificationBuilder.setOngoing(true);

        //colore led e icona
        notificationBuilder.setColor(context.getResources().getColor(R.color.notification_accent_color));

        //se abilitati i led led attivi
        if (com.garvidex.garvidex.preferences.AppPreferences.isLedEnabled(context)) {
            notificationBuilder.setLights(com.garvidex.garvidex.preferences.AppPreferences.getLedColor(context), 500, 1000);
        }

        //action
        Intent intent = new Intent(context, BroadcastDisabilitaEventi.class);
        // The receiver uses the "notifica" extra to decide what to do; the event notifications
        // send other values to the same receiver.
        intent.putExtra("notifica", "AVVIO_RAPIDO");

        // Request code 1 with no data. FLAG_CANCEL_CURRENT makes each rebuild cancel the earlier
        // equal PendingIntent, so only the newest action stays valid.
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        notificationBuilder.addAction(R.drawable.ic_cancella, context.getString(R.string.string_disabilita_notifica_calendario), pIntent);

        //creo la notifica
        return notificationBuilder.build();
    }

    /**
     * Posts under id 43015 with messaggio appended after the calls label and ": ". No content
     * intent is set, so tapping opens nothing, and each call replaces the previous emergency
     * notification.
     */
    public static void showEmergencyCallNotification(Context context, String messaggio) {
        createNotificationChannel(context);
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, "568923");

        //titolo
        mBuilder.setContentTitle(context.getString(R.string.string_lbl_Chiamate_Emergenza));
        //titolo sotto ( in toast )
        mBuilder.setContentText(context.getString(R.string.string_lbl_Chiamate) + ": " + messaggio);

        // The ticker reuses the missed-calls ticker string.
        mBuilder.setTicker(context.getString(R.string.string_notifica_status_string_notifica_chiamate_perse_ticket));

        //data
        mBuilder.setWhen(System.currentTimeMillis());

        //icona piccola
        mBuilder.setSmallIcon(R.drawable.ic_emergency);
        //icona grande
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
        mBuilder.setAutoCancel(true);

        //colore led e icona
        mBuilder.setColor(context.getResources().getColor(R.color.notification_accent_color));

        if (com.garvidex.garvidex.preferences.AppPreferences.isLedEnabled(context))
            mBuilder.setLights(com.garvidex.garvidex.preferences.AppPreferences.getLedColor(context), 500, 1000);

        mNotificationManager.notify(43015, mBuilder.build());
    }

    /**
     * Posts the missed-calls notification under id 2426. A tap opens ActivityChiamatePerse, and
     * auto-cancel removes the notification after that tap.
     */
    public static void showMissedCallsNotification(Context c) {

        createNotificationChannel(c);
        NotificationManager mNotificationManager =
                (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(c, "568923");

        //titolo
        mBuilder.setContentTitle(c.getString(R.string.string_notifica_chiamate_perse_title));
        //titolo sotto ( in toast )
        mBuilder.setContentText(c.getString(R.string.string_notifica_chiamate_perse_content));

        mBuilder.setTicker(c.getString(R.string.string_notifica_status_string_notifica_chiamate_perse_ticket));

        //data
        mBuilder.setWhen(System.currentTimeMillis());

        //icona piccola
        mBuilder.setSmallIcon(R.drawable.ic_chiamate);

        //icona grande
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(c.getResources(), R.mipmap.ic_launcher));
        mBuilder.setAutoCancel(true);

        //colore led e icona
        mBuilder.setColor(c.getResources().getColor(R.color.notification_accent_color));

        if (com.garvidex.garvidex.preferences.AppPreferences.isLedEnabled(c))
            mBuilder.setLights(com.garvidex.garvidex.preferences.AppPreferences.getLedColor(c), 500, 1000);

        //Imposto le Intent relative all'azione
        Intent resultIntent = new Intent(c, ActivityChiamatePerse.class);
        // Request code 1 together with FLAG_CANCEL_CURRENT means every post cancels the
        // PendingIntent from the previous post and puts a new one in its place.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        c,
                        1,
                        resultIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT
                );

        //  Imposto l'azione al tocco della notifica
        mBuilder.setContentIntent(resultPendingIntent);

        //Setto l'ID
        final int mNotificationId = 2426;
        // Compilo ed invio al gestore la notifica.
        mNotificationManager.notify(mNotificationId, mBuilder.build());
    }

    /**
     * Turns the quick-start end instant and the stored quick-start duration into display strings.
     * Both strings stay null until formatTimes is called.
     */
    public static class NotificationTimes {

        private final Context context;

        /**
         * This is the instant shown as a clock time. buildQuickStartNotification passes the
         * quick-start end time here.
         */
        private final long timeMillis;

        /**
         * Set by formatTimes from timeMillis in either 12-hour or 24-hour form.
         */
        private String timeText;

        /**
         * Set by formatTimes from the AppPreferences duration, not from timeMillis.
         */
        private String durationText;

        public NotificationTimes(Context mContext, long mDurationMillis) {
            context = mContext;
            timeMillis = mDurationMillis;
        }

        public String getDurationText() {
            return durationText;
        }

        public String getTimeText() {
            return timeText;
        }

        /**
         * Fills both texts, then returns this so that a call can be chained onto the constructor.
         */
        public NotificationTimes formatTimes() {
            // build time string for display
            if (DateFormat.is24HourFormat(context)) {
                // Follows the device's 24-hour setting, so an end time of 14:05 shows as "14:05".
                timeText = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(timeMillis);
            } else {
                // On a 12-hour device the same end time shows as "02:05" followed by the locale's
                // PM marker.
                timeText = new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(timeMillis);
            }

            // The duration number is parsed as minutes. SimpleDateFormat is lenient by default, so
            // values of 60 or more carry into hours. Parsing and formatting both use the default
            // time zone, so the offset cancels out: 90 becomes "01:30" and 45 becomes "00:45".
            SimpleDateFormat df = new SimpleDateFormat("mm", Locale.getDefault());
            try {
                Date date = df.parse(String.valueOf(
                        com.garvidex.garvidex.preferences.AppPreferences.getQuickStartDuration(context)));
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());

                // If no Date comes back, durationText keeps its earlier value, which is null on a
                // new object.
                if (date != null) {
                    durationText = sdf.format(date);
                }
            } catch (ParseException pe) {
                // If parsing fails, the raw number is shown unformatted, for example "90" instead
                // of "01:30".
                durationText = String.valueOf(
                        com.garvidex.garvidex.preferences.AppPreferences.getQuickStartDuration(context));
            }

            return this;
        }

    }

    /**
     * Returns an ongoing event notification without posting it. isCalendario chooses between
     * calendar-provider URIs and EventsContract URIs for the actions and the tap. isInPausa
     * switches the icon, the ticker, the subtext and the pause/resume button. isTimeout allows
     * vibration and sound. ubicazioni adds a places line only when it is non-null.
     */
    public static Notification buildEventNotification(Context context, String nome, String dtInizio,
                                                      String dtFine, long id, boolean isCalendario,
                                                      boolean isAllday, boolean isInPausa,
                                                      boolean isTimeout, String ubicazioni) {

        createNotificationChannel(context);

        //builder
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "568923");

        //titolo
        if (isCalendario) {
            if (isAllday) {
                // For all-day calendar events the title drops the times, so dtInizio and dtFine
                // are not used.
                notificationBuilder.setContentTitle(nome + " - " + context.getString(R.string.string_all_day));
            } else {
                // nome must be non-null here, because trim is called on it. For example "Meeting",
                // "09:00" and "10:00" give "Meeting - " plus the from-word, "09:00", the to-word
                // and "10:00". A blank nome puts the untitled string in place of the from-word.
                notificationBuilder.setContentTitle(nome + " - " +
                        String.format("%s %s %s %s", (nome.trim().isEmpty()) ?
                                        context.getString(R.string.string_senza_titolo) :
                                        context.getString(R.string.string_orario_dalle), dtInizio,
                                context.getString(R.string.string_orario_alle), dtFine));
            }
        } else {
            // Profile events always use the timed form of the title, since they have no all-day
            // branch.
            notificationBuilder.setContentTitle(nome + " - " +
                    String.format("%s %s %s %s", (nome.trim().isEmpty()) ?
                                    context.getString(R.string.string_senza_titolo) :
                                    context.getString(R.string.string_orario_dalle), dtInizio,
                            context.getString(R.string.string_orario_alle), dtFine));
        }

        //titolo sotto ( in toast )
        if (isInPausa) {
            if (!isCalendario) {
                // When paused, the subtext starts with the suspended label and is followed by the
                // profile title string or the calendar label.
                notificationBuilder.setSubText(context.getString(R.string.string_notifica_evento_sospeso) +
                        " - " + context.getString(R.string.string_notifica_title));
            } else {
                notificationBuilder.setSubText(context.getString(R.string.string_notifica_evento_sospeso) +
                        " - " + context.getString(R.string.string_notifica_calendario));
            }
        } else {
            if (!isCalendario) {
                notificationBuilder.setSubText(context.getString(R.string.string_notifica_title));
            } else {
                notificationBuilder.setSubText(context.getString(R.string.string_notifica_calendario));
            }
        }

        //ubicazioni ( se presenti )
        if (ubicazioni != null)
            notificationBuilder.setContentText(context.getString(R.string.string_places) +
                    ": " + ubicazioni);

        //data rapporto
        notificationBuilder.setWhen(System.currentTimeMillis());


        //Ticket
        if (!isInPausa) {
            notificationBuilder.setTicker(context.getString(R.string.string_notifica_status_Ticket));
            //icona piccola
            notificationBuilder.setSmallIcon(R.drawable.ic_moon);
        } else {
            notificationBuilder.setTicker(context.getString(R.string.string_notifica_status_Ticket_pausa));
            //icona piccola
            notificationBuilder.setSmallIcon(R.drawable.ic_pause);
        }

        //icona grande
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));

        // The priority is chosen by API level, split at Android N.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notificationBuilder.setPriority(3);
        } else {
            notificationBuilder.setPriority(0);
        }

        //colore led e icona
        notificationBuilder.setColor(context.getResources().getColor(R.color.notification_accent_color));
        notificationBuilder.setDefaults(4);

        notificationBuilder.setOngoing(true);
        notificationBuilder.setAutoCancel(false);
        // The vibration happens while the notification is being built, not when it is posted.
        // Every call with isTimeout true and vibration enabled vibrates for 500 ms.
        if (com.garvidex.garvidex.preferences.AppPreferences.isVibrationEnabled(context) && isTimeout) {
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(500);
        }
        // The sound, like the vibration, plays during the build, and only when isTimeout is true
        // and sound is enabled.
        if (com.garvidex.garvidex.preferences.AppPreferences.isSoundEnabled(context) && isTimeout) {
            DeviceControl.playDefaultNotificationSound(context);
        }
        //ulteriori istruzioni
        if (isCalendario) {

            //action id può essere null
            Uri action_id = null;
            // If building the event URI throws, action_id stays null. The disable button is then
            // left out, and the pause/resume and tap intents carry no data.
            try {
                action_id = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id);
            } catch (Exception ignored) {
            }

            notificationBuilder.setOngoing(true);
            notificationBuilder.setAutoCancel(false);

            //se permesso tolgo la notifica
            if (action_id != null) {

                Intent intent = new Intent(context, BroadcastDisabilitaEventi.class);
                intent.setData(action_id);
                intent.putExtra("notifica", "EVENTO_DISABILITA_CALENDARIO");

                // The request code is 0 when running and 1 when paused. For calendar event 7 the
                // disable broadcast uses code 0 and data ending in /7, so events with different
                // ids never share a PendingIntent.
                PendingIntent pIntent = PendingIntent.getBroadcast(context, (isInPausa) ? (1) : (0), intent, PendingIntent.FLAG_CANCEL_CURRENT);

                notificationBuilder.addAction(R.drawable.ic_cancella, context.getString(R.string.string_disabilita_notifica_calendario), pIntent);

            }

            //pulsante di pausa o resume dell'evento
            if (!isInPausa) {

                // Same receiver and same data as the disable intent; only the extra differs, and
                // extras do not make two PendingIntents distinct.
                Intent intent = new Intent(context, BroadcastDisabilitaEventi.class);
                intent.setData(action_id);
                intent.putExtra("notifica", "EVENTO_PAUSA_CALENDARIO");

                //request code differente
                PendingIntent pIntent = PendingIntent.getBroadcast(context, ((isInPausa) ? (1) : (0)) + 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);

                notificationBuilder.addAction(R.drawable.ic_pause, context.getString(R.string.string_notif_pause), pIntent);
            } else {

                // Shown only while paused, so the notification offers resume in place of pause.
                Intent intent = new Intent(context, BroadcastDisabilitaEventi.class);
                intent.setData(action_id);
                intent.putExtra("notifica", "EVENTO_RESUME_CALENDARIO");

                //request code differente
                PendingIntent pIntent = PendingIntent.getBroadcast(context, ((isInPausa) ? (1) : (0)) + 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);

                notificationBuilder.addAction(R.drawable.ic_play, context.getString(R.string.string_notif_resume), pIntent);
            }

            // The tap opens whatever handles ACTION_VIEW for the calendar event URI. Its action
            // differs from the broadcast intents, so sharing request code 0 with them does not
            // make them equal.
            Intent launchCalendar = new Intent(Intent.ACTION_VIEW).setData(action_id);
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, launchCalendar, PendingIntent.FLAG_CANCEL_CURRENT);
            notificationBuilder.setContentIntent(pIntent);

        } else { //ad un evento profilo

            // Profile events are addressed through EventsContract.CONTENT_URI plus the event id,
            // the same URI that showOutOfPositionNotification puts on its tap intent.
            Uri action_id = ContentUris.withAppendedId(EventsContract.CONTENT_URI, id);

            Intent intent = new Intent(context, BroadcastDisabilitaEventi.class);
            intent.setData(action_id);

            intent.putExtra("notifica", "EVENTO_DISABILITA_PROFILO");
            // Uses the same request-code scheme as the calendar branch: 0 or 1 for disable, then
            // that value plus 1 for pause or resume.
            PendingIntent pIntent = PendingIntent.getBroadcast(context, ((isInPausa) ? (1) : (0)), intent, PendingIntent.FLAG_CANCEL_CURRENT);
            notificationBuilder.addAction(R.drawable.ic_cancella, context.getString(R.string.string_disabilita_notifica_profilo), pIntent);

            //pulsante di pausa o resume dell'evento
            if (!isInPausa) {

                // When running, the second button sends "EVENTO_PAUSA_PROFILO" with code 1 and the
                // same data as the disable intent.
                Intent intent2 = new Intent(context, BroadcastDisabilitaEventi.class);
                intent2.setData(action_id);
                intent2.putExtra("notifica", "EVENTO_PAUSA_PROFILO");

                //request code differente
                PendingIntent pIntent2 = PendingIntent.getBroadcast(context, ((isInPausa) ? (1) : (0)) + 1, intent2, PendingIntent.FLAG_CANCEL_CURRENT);

                notificationBuilder.addAction(R.drawable.ic_pause, context.getString(R.string.string_notif_pause), pIntent2);
            } else {

                // When paused, the second button sends "EVENTO_RESUME_PROFILO" with code 2.
                Intent intent2 = new Intent(context, BroadcastDisabilitaEventi.class);
                intent2.setData(action_id);
                intent2.putExtra("notifica", "EVENTO_RESUME_PROFILO");

                //request code differente
                PendingIntent pIntent2 = PendingIntent.getBroadcast(context, ((isInPausa) ? (1) : (0)) + 1, intent2, PendingIntent.FLAG_CANCEL_CURRENT);

                notificationBuilder.addAction(R.drawable.ic_play, context.getString(R.string.string_notif_resume), pIntent2);
            }

            Intent openEvento = new Intent(context, ActivityMain.class);
            // The tap opens ActivityMain with the profile id under "garvidex.scroll.to.profilo";
            // showOutOfPositionNotification uses the same key.
            openEvento.putExtra("garvidex.scroll.to.profilo", id);
            // The data keeps this tap intent apart from the other ActivityMain ones, whose extras
            // don't tell PendingIntents apart: posting those would cancel this one.
            openEvento.setData(action_id);
            // The request code follows the pause state, so it is 0 when running and 1 when paused.
            PendingIntent openEventoIntent = PendingIntent.getActivity(context, ((isInPausa) ? (1) : (0)), openEvento, PendingIntent.FLAG_CANCEL_CURRENT);
            notificationBuilder.setContentIntent(openEventoIntent);

        }
        //creo la notifica
        return notificationBuilder.build();
    }

    /**
     * Mostra una notifica di avviso che apre le impostazioni dell'app
     *
     * @param context           - Contesto
     * @param locationsNameList - id della stringa del messaggio
     */
    public static void showLocationPermissionNotification(Context context,
                                                          final int locationsNameList) {

        // Posts under id 12489. The body text comes from the string resource passed as
        // locationsNameList, so that value must be a valid string id.
        createNotificationChannel(context);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "568923");

        //titolo
        notificationBuilder.setContentTitle(context.getString(R.string.string_attenzione));
        //data rapporto
        notificationBuilder.setWhen(System.currentTimeMillis());

        //icona piccola
        notificationBuilder.setSmallIcon(R.drawable.ic_gps_location_disabled);
        //icona grande
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                R.mipmap.ic_launcher));

        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        bigStyle.bigText(context.getString(locationsNameList));
        notificationBuilder.setStyle(bigStyle);

        //permette alle notifiche di essere scacciate da una parte all'altra
        notificationBuilder.setAutoCancel(true);
        // Ongoing prevents swiping the notification away, while auto-cancel still removes it once
        // it is tapped, and the tap opens the app's details page in settings.
        notificationBuilder.setOngoing(true);

        //colore led e icona
        notificationBuilder.setColor(context.getResources().getColor(R.color.notification_accent_color));

        if (AppUtils.supportsHeadsUp()) {
            notificationBuilder.setPriority(5);
        } else {
            notificationBuilder.setPriority(2);
        }

        //se abilitati i led led attivi
        if (com.garvidex.garvidex.preferences.AppPreferences.isLedEnabled(context))
            notificationBuilder.setLights(com.garvidex.garvidex.preferences.AppPreferences.getLedColor(context), 500, 1000);

        //imposto content intent alle impostazioni dell'app
        Intent appSettingsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + context.getPackageName()));
        // The "package:" URI points the app details screen at this app's own package.
        notificationBuilder.setContentIntent(PendingIntent.getActivity(context,
                0, appSettingsIntent, PendingIntent.FLAG_CANCEL_CURRENT));

        //show
        notificationManager.notify(12489, notificationBuilder.build());
    }

    /**
     * Shares id 57879 with the other warnings. Its tap opens this app's details in settings, where
     * the user can allow notifications.
     */
    public static void showNotificationPermissionNotification(Context c){
        createNotificationChannel(c);

        NotificationManager notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(c, "568923");

        //titolo
        notificationBuilder.setContentTitle(c.getString(R.string.string_attenzione));
        //data rapporto
        notificationBuilder.setWhen(System.currentTimeMillis());

        //icona piccola
        notificationBuilder.setSmallIcon(R.drawable.ic_attenzione);
        //icona grande
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(c.getResources(),
                R.mipmap.ic_launcher));

        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        bigStyle.bigText(c.getString(R.string.string_msg_notif_permission_not_allowed));
        notificationBuilder.setStyle(bigStyle);

        //permette alle notifiche di essere scacciate da una parte all'altra
        notificationBuilder.setAutoCancel(true);

        //colore led e icona
        notificationBuilder.setColor(c.getResources().getColor(R.color.notification_accent_color));

        if (AppUtils.supportsHeadsUp()) {
            notificationBuilder.setPriority(5);
        } else {
            notificationBuilder.setPriority(2);
        }

        //rende l'icona trasparente
        notificationBuilder.setColor(AppUtils.getColor(R.color.colore_sfondo_trasparente, c));

        //se abilitati i led led attivi
        if (com.garvidex.garvidex.preferences.AppPreferences.isLedEnabled(c))
            notificationBuilder.setLights(com.garvidex.garvidex.preferences.AppPreferences.getLedColor(c), 500, 1000);

        //imposto content intent alle impostazioni dell'app
        Intent appSettingsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + c.getPackageName()));
        notificationBuilder.setContentIntent(PendingIntent.getActivity(c,
                0, appSettingsIntent, PendingIntent.FLAG_CANCEL_CURRENT));

        //show
        notificationManager.notify(57879, notificationBuilder.build());
    }

    /**
     * Shares id 57879. Its tap opens ActivityMain with no extras, leaving it to that activity to
     * ask for the default-dialer role.
     */
    public static void showDefaultDialerNotification(Context c){
        createNotificationChannel(c);

        NotificationManager notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(c, "568923");

        //titolo
        notificationBuilder.setContentTitle(c.getString(R.string.string_attenzione));
        //data rapporto
        notificationBuilder.setWhen(System.currentTimeMillis());

        //icona piccola
        notificationBuilder.setSmallIcon(R.drawable.ic_attenzione);
        //icona grande
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(c.getResources(),
                R.mipmap.ic_launcher));

        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        bigStyle.bigText(c.getString(R.string.string_notif_request_app_dialer_default));
        notificationBuilder.setStyle(bigStyle);

        //permette alle notifiche di essere scacciate da una parte all'altra
        notificationBuilder.setAutoCancel(true);

        //colore led e icona
        notificationBuilder.setColor(c.getResources().getColor(R.color.notification_accent_color));

        if (AppUtils.supportsHeadsUp()) {
            notificationBuilder.setPriority(5);
        } else {
            notificationBuilder.setPriority(2);
        }

        //rende l'icona trasparente
        notificationBuilder.setColor(AppUtils.getColor(R.color.colore_sfondo_trasparente, c));

        //se abilitati i led led attivi
        if (com.garvidex.garvidex.preferences.AppPreferences.isLedEnabled(c))
            notificationBuilder.setLights(com.garvidex.garvidex.preferences.AppPreferences.getLedColor(c), 500, 1000);

        //imposto content intent ad ActivityMAIN
        Intent resultIntent = new Intent(c, ActivityMain.class);
        // A plain ActivityMain intent with request code 0. FLAG_CANCEL_CURRENT cancels any earlier
        // equal PendingIntent, which includes other data-less ActivityMain intents that use code
        // 0.
        notificationBuilder.setContentIntent(PendingIntent.getActivity(c,
                0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT));

        //show
        notificationManager.notify(57879, notificationBuilder.build());
    }

    /**
     * Returns a notification for the location foreground service. It has no tap intent and no
     * actions, and the caller posts it, typically through startForeground.
     */
    public static Notification buildLocationServiceNotification(Context context) {
        //builder
        createNotificationChannel(context);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "568923");

        //TODO add String
        mBuilder.setContentTitle("Location foreground service");
        mBuilder.setTicker(context.getString(R.string.string_notifica_status_string_notifica_chiamate_perse_ticket));

        //data
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setSmallIcon(R.drawable.ic_my_location);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
        mBuilder.setAutoCancel(false);
        mBuilder.setColor(context.getResources().getColor(R.color.notification_accent_color));

        //creo la notifica
        return mBuilder.build();
    }

    /**
     * Mostra una notifica relativa ai problemi di controllo degli allarmi
     *
     * @param context - Contesto
     */
    public static void showAlarmsErrorNotification(Context context) {
        // One-shot: once the AppPreferences flag is set, later calls return before building
        // anything. The flag is written just before notify, so the notification is shown at most
        // once until something clears the flag.
        boolean status = com.garvidex.garvidex.preferences.AppPreferences.isAlarmsErrorNotified(context);
        //registro notifica solo se non è già stata mostrata
        if (status) return;

        // Posts under id 57879, so it replaces any other warning that uses the same id.
        createNotificationChannel(context);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "568923");

        //titolo
        mBuilder.setContentTitle(context.getString(R.string.string_attenzione));
        //data
        mBuilder.setWhen(System.currentTimeMillis());

        //icona piccola
        mBuilder.setSmallIcon(R.drawable.ic_attenzione);
        //icona grande
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                R.mipmap.ic_launcher));

        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        bigStyle.bigText(context.getString(R.string.string_alarms_error));
        mBuilder.setStyle(bigStyle);

        //permette alle notifiche di essere scacciate da una parte all'altra
        mBuilder.setAutoCancel(true);

        //colore led e icona
        mBuilder.setColor(context.getResources().getColor(R.color.notification_accent_color));

        if (AppUtils.supportsHeadsUp()) {
            mBuilder.setPriority(5);
        } else {
            mBuilder.setPriority(2);
        }

        //rende l'icona trasparente
        mBuilder.setColor(AppUtils.getColor(R.color.colore_sfondo_trasparente, context));

        //segno la notifica come mostrata
        com.garvidex.garvidex.preferences.AppPreferences.setAlarmsErrorNotified(context, true);

        //show
        notificationManager.notify(57879, mBuilder.build());
    }

    /**
     * A dismissible dialog with one Ok button that only closes it; title and message go through
     * StringUtils.toSpannable.
     */
    @SuppressLint("InflateParams")
    public static void showAlertDialog(Context c, String title, String message) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(c, R.style.AlertDialog);
        alertDialogBuilder
                .setCancelable(true)
                .setTitle(StringUtils.toSpannable(title))
                .setMessage(StringUtils.toSpannable(message))
                .setPositiveButton("Ok", (dialog, id) -> dialog.cancel());

        alertDialogBuilder.show();
    }

    public static void showInterruptionsInfoDialog(Context context) {

        View v;
        // If the inflater service is missing, getSystemService returns null and inflate throws, so
        // the method returns without showing anything.
        try {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.inflate_messaggio_interruzioni, null, false);

        } catch (NullPointerException ignored) {
            return;
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.AlertDialog);
        alertDialogBuilder.setView(v)
                .setCancelable(true)
                .setTitle(StringUtils.toSpannable("Functionality limited"))
                .setPositiveButton("Ok", (dialog, id) -> {
                    // Ok opens this app's details page in settings first and then closes the
                    // dialog; Cancel only closes it.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                    intent.setData(uri);
                    context.startActivity(intent);
                    dialog.cancel();
                })
                .setNegativeButton(R.string.string_btAnnulla,
                        (dialog, id) -> dialog.cancel());

        alertDialogBuilder.show();
    }

    /**
     * Shows a custom info dialog whose parts are switched on and off by the flags. Ok closes the
     * dialog and then runs okCallBack if one was given. Cancel can save a "don't show again"
     * choice under pref_id. The link row and the premium text are shown or hidden together with
     * hasLink and hasBuyPremVer.
     */
    public static void showInfoDialog(Context context, String title, String summary,
                                      Drawable icon, ActionCallback okCallBack, boolean hasCancel, boolean hasDontShow, boolean hasLink,
                                      boolean hasBuyPremVer, boolean hasLinkTitle, String linkAdress, String pref_id) {
        final Dialog dialog = new Dialog(context, R.style.AlertDialog);
        // Not cancelable, so back and outside taps do nothing; only Ok, Cancel or a link tap
        // closes the dialog.
        dialog.setCancelable(false);
        dialog.setTitle(StringUtils.toSpannable(context.getString(R.string.string_importante)));
        dialog.setContentView(R.layout.layout_dialog_info);

        TextView txtSummary = dialog.findViewById(R.id.info_layout_id_summary);
        txtSummary.setText(summary);

        TextView txtTitle = dialog.findViewById(R.id.info_title);
        txtTitle.setText(title);

        ImageView iconView = dialog.findViewById(R.id.info_title_img);
        iconView.setImageDrawable(icon);

        Button btnOk = dialog.findViewById(R.id.info_layout_btn_ok);
        // The dialog is dismissed before the callback runs, so the callback may safely open
        // another dialog.
        btnOk.setOnClickListener(view13 -> {
            dialog.dismiss();
            if (okCallBack != null) {
                okCallBack.execute();
            }
        });

        //imposto CheckBox
        CheckBox dontShowAgainCheckBox = dialog.findViewById(R.id.info_layout_checkBox);

        if (hasCancel) {
            Button btnCancel = dialog.findViewById(R.id.info_layout_btn_cancel);
            // Cancel stores false under pref_id in the default SharedPreferences, but only when
            // pref_id is non-null and the box is checked. Callers are expected to read that key to
            // decide whether to show the dialog again.
            btnCancel.setOnClickListener(view1 -> {
                dialog.dismiss();

                //se stata selezionata l'opzione dont show again
                //imposto il campo per evitare che venga più mostrato
                if (pref_id != null) {
                    //salvo i preferences solo se è stato tickato dontShowAgain
                    if (dontShowAgainCheckBox.isChecked()) {
                        SharedPreferences preferences =
                                PreferenceManager.getDefaultSharedPreferences(context);
                        preferences.edit().putBoolean(pref_id, false).apply();
                    }
                }

            });
        } else {
            dialog.findViewById(R.id.info_layout_btn_cancel).setVisibility(View.GONE);
        }

        if (hasDontShow) {
            // Checking the box hides Ok, so Cancel, the button that saves the choice, becomes the
            // way to leave. Unchecking shows Ok again.
            dontShowAgainCheckBox.setOnCheckedChangeListener((compoundButton, b) -> btnOk
                    .setVisibility(b ? View.GONE : View.VISIBLE));
            dontShowAgainCheckBox.setVisibility(View.VISIBLE);

        } else {
            dontShowAgainCheckBox.setVisibility(View.GONE);
        }

        if (hasLink) {
            // With a link but no premium offer, only the premium text is hidden.
            if (!hasBuyPremVer) {

                //nascondo il testo per l'acquisto della versione premium
                dialog.findViewById(R.id.info_id_testo_buy_premium).setVisibility(View.GONE);
            }

            TextView link =
                    dialog.findViewById(R.id.info_id_link);

            // With hasLinkTitle the link view shows the address itself; otherwise it keeps its
            // layout text.
            if (hasLinkTitle) link.setText(linkAdress);
            // Tapping opens linkAdress with ACTION_VIEW. If no app can handle it, the error is
            // ignored, and the dialog closes either way.
            link.setOnClickListener(view12 -> {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(linkAdress));
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException ignored) {
                }
                dialog.dismiss();
            });

        } else {
            // Without a link, both the link and the premium text are hidden.
            dialog.findViewById(R.id.info_id_link).setVisibility(View.GONE);
            dialog.findViewById(R.id.info_id_testo_buy_premium).setVisibility(View.GONE);

        }

        dialog.show();
    }

    public static void showPremiumInfoDialog(Context context, String title, String summary,
                                             Drawable icon) {
        // Shows the info dialog with only Ok and a link to the premium market address. There is no
        // callback, cancel button, checkbox or link title, and pref_id is null, so nothing is
        // saved.
        showInfoDialog(context, title, summary, icon, null,
                false, false, true, true, false,
                context.getString(R.string.string_market_premium_adresse), null);
    }

    /**
     * Removes the notification posted under the event id plus 42189, the same formula
     * showOutOfPositionNotification uses.
     */
    public static void cancelProfileNotification(Context c, long idEvento) {

        NotificationManager notificationManager = (NotificationManager)
                c.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is cast to int before 42189 is added, so event 5 cancels notification 42194.
        notificationManager.cancel((int) idEvento + 42189);
    }

    /**
     * Removes whatever is posted under id 18189, normally the quick-start notification.
     */
    public static void cancelQuickStartNotification(Context c) {
        NotificationManager notificationManager = (NotificationManager)
                c.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(18189);
    }

    /**
     * The caller supplies the content view, and it must contain a TextView with id
     * dialog_messaggio. The dialog is shown here and returned so the caller can dismiss it.
     */
    @SuppressLint("InflateParams")
    public static AlertDialog showMessageDialog(Context context, View v,
                                                DialogInterface.OnClickListener clickListener, String message) {
        TextView txtMessaggio = v.findViewById(R.id.dialog_messaggio);
        txtMessaggio.setText(StringUtils.toSpannable(message));

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialog);
        return builder
                .setView(v)
                .setCancelable(true)
                .setTitle(StringUtils.toSpannable(context.getString(R.string.string_importante)))
                .setPositiveButton("Ok", clickListener)
                .show();
    }

    /**
     * Returns a dialog that is already showing; the caller can keep it and dismiss it later.
     */
    public static AlertDialog showNotificationListenerDialog(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialog);
        return builder
                .setCancelable(true)
                .setTitle(StringUtils.toSpannable(activity.getString(R.string.string_attenzione)))
                .setMessage(StringUtils.toSpannable(activity.getString(R.string.string_interruzioni)))
                .setPositiveButton(R.string.string_abilitare, (dialog, id) -> {
                    // Devices without the notification-listener settings screen throw
                    // ActivityNotFoundException, which is ignored, so the dialog still closes.
                    try {
                        activity.startActivity(
                                new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
                    } catch (ActivityNotFoundException ignored) {
                    }
                    dialog.cancel();
                })
                .setNegativeButton(R.string.string_btAnnulla, null)
                .show();
    }

    /**
     * From Android 10 places are checked in the background only with ACCESS_BACKGROUND_LOCATION:
     * unless it is granted, explains it and on Enable asks for it (request code 1993, whose
     * answer nothing waits for).
     */
    public static void requestBackgroundLocation(Activity activity) {
        if (PermissionUtils.hasPermission(activity, "android.permission.ACCESS_BACKGROUND_LOCATION"))
            return;

        // The dialog is built only when the permission is missing; tapping Cancel just closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialog);
        builder
                .setCancelable(true)
                .setTitle(StringUtils.toSpannable(activity.getString(R.string.string_attenzione)))
                .setMessage(StringUtils.toSpannable(activity.getString(R.string.string_msg_background_location)))
                .setPositiveButton(R.string.string_abilitare, (dialog, id) -> activity.requestPermissions(
                        new String[]{"android.permission.ACCESS_BACKGROUND_LOCATION"}, 1993))
                .setNegativeButton(R.string.string_btAnnulla, null)
                .show();
    }

    /**
     * Visualizza la finestra di dialogo che chiede di impostare l'app come dialer predefinito.
     *
     * @param activity - l'Activity
     * @return the dialog
     */
    public static Dialog showConfirmDialog(Activity activity) {

        // The activity must be an ActivityBase, because both buttons cast it. The dialog is not
        // cancelable, so the user must choose: Ok runs checkDefaultDialer and then closes, while
        // Cancel closes and then runs disableCallBlocking.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialog);
        return builder
                .setTitle(StringUtils.toSpannable(activity.getString(R.string.string_attenzione)))
                .setIcon(R.drawable.ic_attenzione)
                .setCancelable(false)
                .setMessage(StringUtils.toSpannable(activity.getString(R.string.string_notif_request_app_dialer_default)))
                .setPositiveButton("Ok", (dialog, id) -> {
                    ((ActivityBase) activity).checkDefaultDialer();
                    dialog.cancel();
                })
                .setNegativeButton("Cancel", (dialog, which) -> {
                    dialog.cancel();
                    ((ActivityBase) activity).disableCallBlocking();
                })
                .show();
    }

    /**
     * packageName is the package handed to the uninstall request.
     */
    public static void showUninstallCopyDialog(Activity activity, String packageName) {

        // Asks to remove another installed copy of the app by starting the system uninstall flow
        // for packageName.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialog);
        builder
                .setTitle(StringUtils.toSpannable(activity.getString(R.string.string_attenzione)))
                .setIcon(R.drawable.ic_attenzione)
                .setMessage(StringUtils.toSpannable(activity.getString(R.string.string_trovato_copia_free)))

                .setPositiveButton("Ok", (dialog, id) -> {
                    // ACTION_UNINSTALL_PACKAGE takes the target as a "package:" URI.
                    Uri packageURI = Uri.parse("package:" + packageName);
                    Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageURI);
                    activity.startActivity(uninstallIntent);
                    dialog.cancel();
                })
                .setNegativeButton("Cancel", (dialog, which) -> dialog.cancel())
                .show();
    }

    /**
     * Uses a snackbar on the window's root view instead of a dialog; its Ok action runs
     * checkDefaultDialer.
     */
    public static void showDefaultDialerDialog(ActivityBase activity) {
        SnackbarHelper.show(activity.getWindow().getDecorView().getRootView(),
                activity.getString(R.string.string_notif_request_app_dialer_default),
                SnackbarHelper.SnackbarAction.create(activity::checkDefaultDialer, //set default dialer
                        activity.getString(R.string.string_ok)), null, null);
    }

    /**
     * Shows the FAQ text in a scrolling, white, padded TextView inside a dialog, with email
     * addresses made tappable.
     */
    public static void showHelpDialog(Activity activity) {

        TextView txtAbout
                = new TextView(activity);

        SpannableString htmString = StringUtils.toSpannable(activity.getText(R.string.string_help_Activity_FAQ));
        // Linkify adds spans for email addresses only, so that they open a mail app when tapped.
        Linkify.addLinks(htmString, Linkify.EMAIL_ADDRESSES);

        txtAbout.setTextColor(AppUtils.getColor(R.color.bianco, activity));
        txtAbout.setPadding(20, 20, 20, 20);
        txtAbout.setTextSize(17);
        // The movement method set next is replaced right away by LinkMovementMethod. That class
        // extends ScrollingMovementMethod, so the text both scrolls and responds to link taps.
        txtAbout.setText(htmString);

        //indispensabile per far funzionare lo scrolling con la textview
        txtAbout.setMovementMethod(new ScrollingMovementMethod());

        //attivo link
        txtAbout.setMovementMethod(LinkMovementMethod.getInstance());

        SpannableString titleString = StringUtils.toSpannable(activity.getString(R.string.string_Title_Help));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialog);
        builder
                .setTitle(titleString)
                .setIcon(R.drawable.ic_help_dialog)
                .setView(txtAbout)
                .setPositiveButton("Ok", (dialog, id) -> dialog.cancel())
                .show();
    }

    /**
     * Works like showHelpDialog, but takes the text from the caller and sets only a scrolling
     * movement method, so links in messaggio do not respond to taps.
     */
    public static void showHelpDialogForMask(Activity activity, CharSequence messaggio, String tittleUbicazione) {

        TextView txtAbout
                = new TextView(activity);
        SpannableString htmString = StringUtils.toSpannable(messaggio);

        txtAbout.setTextColor(AppUtils.getColor(R.color.bianco, activity));
        txtAbout.setPadding(20, 20, 20, 20);
        txtAbout.setTextSize(17);
        txtAbout.setText(htmString);

        //indispensabile per far funzionare lo scrolling con la textview
        txtAbout.setMovementMethod(new ScrollingMovementMethod());

        // The title is the mask help title, then " - ", then tittleUbicazione.
        SpannableString titleString = StringUtils.toSpannable(activity.getString(R.string.string_Title_Help_maschera) + " - " + tittleUbicazione);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialog);
        builder
                .setCancelable(true)
                .setIcon(R.drawable.ic_help)
                .setTitle(titleString)
                .setView(txtAbout)
                .setPositiveButton("Ok", (dialog, id) -> dialog.cancel())
                .show();
    }

    /**
     * Not cancelable, so the user must rate or postpone; each choice records something in
     * AppPreferences.
     */
    public static void showRateAppDialog(Activity activity) {

        AlertDialog.Builder ratedDialog = new AlertDialog.Builder(activity, R.style.AlertDialog);
        ratedDialog.setCancelable(false)
                .setTitle(StringUtils.toSpannable(activity.getString(R.string.string_vota_app_title)))
                .setMessage(StringUtils.toSpannable(activity.getString(R.string.string_vota_app_message)))
                .setPositiveButton(R.string.string_vota_app_bt_ok, (dialog, id) -> {

                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + activity.getPackageName()));
                    try {
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        return;
                    }

                    // Runs only after startActivity returns; if nothing handles the market URI,
                    // the return above skips the rated flag (the button still closes the dialog).
                    com.garvidex.garvidex.preferences.AppPreferences.setAppRated(true, activity);
                    dialog.cancel();
                })
                .setNegativeButton(R.string.string_vota_app_bt_rimanda, (dialog, id) -> {
                    // Postponing stores the current time, which other code can use to decide when
                    // to ask again.
                    com.garvidex.garvidex.preferences.AppPreferences.setRateReminderTime(System.currentTimeMillis(), activity);

                    dialog.cancel();
                })
                .show();
    }

    /**
     * Registers channel "568923" on API 26+ if it does not exist yet. Every method here that
     * builds a notification calls this first. On older versions it does nothing, and the
     * per-notification priority and lights set on the builder apply instead.
     */
    @SuppressLint("WrongConstant")
    private static void createNotificationChannel(Context context) {

        // Create the NotificationChannel, only on API 26+
        if (AppUtils.isOreoOrLater()) {
            CharSequence name = context.getString(R.string.channel_name);
            String description = context.getString(R.string.channel_description);
            // On API 26+ the channel importance decides how notifications behave, not the priority
            // values set on each builder.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel channel = new NotificationChannel("568923", name, importance);
            channel.setDescription(description);
            // Asks the system to let this channel's notifications through Do Not Disturb; the user
            // can still change this in the channel settings.
            channel.setBypassDnd(true);

            // The LED state is read only when the channel is created, so later LED preference
            // changes do not reach an existing channel.
            if (com.garvidex.garvidex.preferences.AppPreferences.isLedEnabled(context)) {
                channel.enableLights(true);
                channel.setLightColor(com.garvidex.garvidex.preferences.AppPreferences.getLedColor(context));
            }
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // Creating the channel only when it is absent keeps the first settings. For
                // example, if LEDs were off at the first call, later calls with LEDs on leave the
                // channel without lights.
                if (notificationManager.getNotificationChannel("568923") == null) {
                    notificationManager.createNotificationChannel(channel);
                }
            }
        }
    }

    /**
     * Posts an out-of-position warning for trigger under its id plus 42189, the same id
     * cancelProfileNotification removes. A later warning for the same trigger therefore replaces
     * the earlier one.
     */
    public static void showOutOfPositionNotification(Context context, EventTrigger trigger) {
        createNotificationChannel(context);

        //builder
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "568923");

        String nomeEvento = trigger.getTitle();
        String subText = trigger.getSubText();
        // The id feeds both the tap extra and the notification id, so two triggers with different
        // ids get separate notifications.
        long id = trigger.getId();

        //ticker
        notificationBuilder.setTicker(String.format("%s %s",
                context.getString(R.string.string_ticker_notif_fuori_posiz), nomeEvento));

        //Mostra lo stato
        if (trigger instanceof ProfileEvent) {
            // ProfileEvent triggers get the profile label before subText; any other trigger gets
            // the calendar label.
            notificationBuilder.setContentTitle(String.format("%s %s",
                    context.getString(R.string.string_subText_notif_fuori_posiz), subText));
        } else {
            notificationBuilder.setContentTitle(String.format("%s %s",
                    context.getString(R.string.string_notifica_calendario), subText));
        }

        notificationBuilder.setContentText(String.format("%s %s",
                context.getString(R.string.string_title_notif_fuori_posiz), nomeEvento));

        notificationBuilder.setSubText(String.format("%s %s",
                context.getString(R.string.string_contentText_notif_fuori_posiz), nomeEvento));


        notificationBuilder.setWhen(System.currentTimeMillis());
        //set icon small and large
        notificationBuilder.setSmallIcon(R.drawable.ic_gps_location_disabled);
        notificationBuilder.setPriority(1);
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                R.mipmap.ic_launcher));

        //colore led e icona
        notificationBuilder.setColor(context.getResources().getColor(R.color.notification_accent_color));

        //se abilitati i led led attivi
        if (com.garvidex.garvidex.preferences.AppPreferences.isLedEnabled(context))
            notificationBuilder.setLights(com.garvidex.garvidex.preferences.AppPreferences.getLedColor(context), 500, 1000);

        //apro direttamente all'evento profilo
        Intent resultIntent = new Intent(context, ActivityMain.class);
        resultIntent.putExtra("garvidex.scroll.to.profilo", id);
        // One tap intent per trigger id, as for the profile notification's.
        resultIntent.setData(ContentUris.withAppendedId(EventsContract.CONTENT_URI, id));
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        context,
                        0,
                        resultIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT
                );

        //  Imposto l'azione al tocco della notifica
        notificationBuilder.setContentIntent(resultPendingIntent);

        NotificationManager mNotificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the same formula as cancelProfileNotification: the id is cast to int, then 42189 is
        // added, so trigger 12 posts as 42201.
        int idNotifica = (int) id + 42189;
        mNotificationManager.notify(idNotifica, notificationBuilder.build());
    }

    /**
     * Called by showInfoDialog's Ok button after the dialog is dismissed; pass null when nothing
     * should run.
     */
    public interface ActionCallback {
        void execute();
    }
}
