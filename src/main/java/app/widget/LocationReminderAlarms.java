/*
 * Schedules, fires and tears down location-reminder wake-ups and their notifications.
 * scheduleStart packs a reminder's fields into a Bundle and arms an RTC_WAKEUP broadcast to the
 * start receiver at the start time. It also arms a second "watchdog" broadcast with the same
 * fields ten minutes later, unless that time is at or past expiry. Both PendingIntents come from
 * buildReminderPendingIntent, whose requestCode derives from the reminder id alone, so
 * cancelAlarms can rebuild and cancel them from the id. showLocationReminderNotification posts the
 * alarm notification that opens the main activity with a JSON payload, and buildStatusNotification
 * builds the ongoing notification for the service. A capped, timestamped debug log and the
 * event/note lookup both read the app's shared-preferences file.
 */
package app.widget;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import com.elrolio.wintime.LocationReminderService;
import com.elrolio.wintime.LocationReminderStartReceiver;
import com.elrolio.wintime.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import text.StringChecks;

/**
 * Rappels par localisation : notification d'alarme, notification de présence
 * persistante ("GPS en Surveillance"), journal de diagnostic et réveils
 * AlarmManager.
 *
 * Multi-rappels : chaque rappel utilise son propre PendingIntent (réveil initial
 * + watchdog 10 min) ; annuler un rappel == supprimer ses alarmes.
 */
public abstract class LocationReminderAlarms {

    /**
     * Channel for the ongoing status notification; buildStatusNotification creates it at low
     * importance, silent and without vibration, the first time it is missing.
     */
    static final String CHANNEL_STATUS = "wintime_location_reminder_status";
    /**
     * Channel of the alarm notification posted by showLocationReminderNotification; this class
     * refers to it but does not create it.
     */
    static final String CHANNEL_ALARM = "wintime_alarm_v25_alarm_sound";
    /**
     * Offset between a reminder's start wake-up and its watchdog: 600000 ms is 10 minutes, so a
     * start at 12:00:00 gets a watchdog at 12:10:00.
     */
    static final long FULL_WINDOW_DEFAULT_MS = 600000L;
    /**
     * Action set on both the start and the watchdog broadcasts; action, target receiver and
     * requestCode together decide which PendingIntent matches, which is how cancelAlarms finds the
     * ones scheduleStart armed.
     */
    static final String ACTION_MONITOR = "com.elrolio.wintime.ACTION_LOCATION_REMINDER_START";
    /**
     * Shared-preferences key holding the JSON array of log lines written by appendDebugLog.
     */
    static final String DEBUG_LOG_KEY = "flutter.wt_location_reminder_debug_log";
    /**
     * Cap on kept log lines; the oldest are dropped first.
     */
    static final int DEBUG_LOG_MAX = 300;

    /** Préfixe de requestCode dédié aux rappels localisation, dans l'id notification (800M–889M). */
    static final int LOC_NOTIF_BASE = 800_000_000;

    /**
     * Affiche une notification de type alarme (plein écran si le système
     * l'autorise).
     */
    public static void showLocationReminderNotification(Context context, long eventId,
                                                 String title, String emoji, String body) {
        try {
            // A blank body, as judged by StringChecks.isBlank, is replaced so the notification
            // always shows text.
            if (StringChecks.isBlank(body)) body = "Rappel par localisation";

            JSONObject payload = new JSONObject();
            payload.put("kind", "locationReminder");
            // Folds the event id into the reminder id range: eventId 1700000000123 leaves 80000123
            // modulo 90000000, giving notification id 880000123. A negative eventId keeps its sign
            // under %, so the id lands below the base. The same id is used as the PendingIntent
            // requestCode, so each event keeps its own payload.
            int notifId = LOC_NOTIF_BASE + (int) (eventId % 90_000_000L);
            payload.put("id", notifId);
            payload.put("emoji", emoji);
            payload.put("title", emoji + " " + title);
            payload.put("body", body);
            // Handed to the main activity as an extra when the notification is tapped or shown
            // full screen.
            String payloadStr = payload.toString();

            Intent openIntent = new Intent(context, MainActivity.class);
            openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            openIntent.putExtra("wintime_location_reminder_payload", payloadStr);
            // FLAG_UPDATE_CURRENT refreshes the payload extra of an existing PendingIntent for the
            // same event instead of keeping the old one.
            PendingIntent openPi = PendingIntent.getActivity(context, notifId, openIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Before Android 14 no runtime check is needed, so the default stays true; a failing
            // check also leaves it true.
            boolean canFullScreen = true;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    canFullScreen = ((android.app.NotificationManager) context
                            .getSystemService(Context.NOTIFICATION_SERVICE)).canUseFullScreenIntent();
                }
            } catch (Exception ignored) {}

            Notification.Builder builder = new Notification.Builder(context, CHANNEL_ALARM)
                    .setSmallIcon(context.getApplicationInfo().icon)
                    .setContentTitle(emoji + " " + title)
                    .setContentText(body)
                    .setCategory(Notification.CATEGORY_ALARM)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setAutoCancel(true)
                    .setContentIntent(openPi);
            // Without full-screen permission the notification is still posted, only without the
            // full-screen intent.
            if (canFullScreen) builder.setFullScreenIntent(openPi, true);

            Notification notif = builder.build();
            ((android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .notify(notifId, notif);
        } catch (JSONException e) {
            // JSONObject.put declares JSONException. sneakyThrow rethrows it unchanged without a
            // throws clause, and the throw keyword tells the compiler the method ends here.
            throw sneakyThrow(e);
        }
    }

    /**
     * Args transportés jusqu'au réveil AlarmManager (un extra par champ, les types
     * se
     * conservent via Bundle.putExtras). Un seul jeu d'args suffit pour le déclenchement
     * réel (location_reminder_watchdog=false) ET son watchdog de secours décalé
     * (location_reminder_watchdog=true) : les deux PendingIntent ont un requestCode
     * différent (cf. buildReminderPendingIntent).
     */
    public static Bundle buildLocationReminderArgs(String reminderId, double destLat, double destLon,
                                            float refAccuracyM, String archiveType, double radiusM,
                                            String content, long eventId, long expireAtMillis) {
        // Key names differ from parameter names: archiveType goes under the mode key and radiusM
        // under the threshold key. The watchdog flag is not in this bundle;
        // buildReminderPendingIntent adds it.
        Bundle b = new Bundle();
        b.putString("location_reminder_id", reminderId);
        b.putDouble("location_reminder_lat", destLat);
        b.putDouble("location_reminder_lng", destLon);
        b.putFloat("location_reminder_ref_accuracy", refAccuracyM);
        b.putString("location_reminder_mode", archiveType);
        b.putDouble("location_reminder_threshold", radiusM);
        b.putString("location_reminder_text", content);
        b.putLong("location_reminder_event_id", eventId);
        b.putLong("location_reminder_expire_at_millis", expireAtMillis);
        return b;
    }

    /**
     * Builds the notification but does not post it. The status channel is only created on Android
     * 8 and later, and any failure while creating it is ignored.
     */
    public static Notification buildStatusNotification(LocationReminderService context, String content) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                android.app.NotificationManager nm =
                        (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The channel is only created when missing, so this runs its setup once per
                // install.
                if (nm != null && nm.getNotificationChannel(CHANNEL_STATUS) == null) {
                    NotificationChannel ch = new NotificationChannel(CHANNEL_STATUS,
                            "Rappel par localisation actif", android.app.NotificationManager.IMPORTANCE_LOW);
                    ch.setDescription("Présence active tant qu'un rappel par localisation surveille un événement");
                    ch.setSound(null, null);
                    ch.enableVibration(false);
                    nm.createNotificationChannel(ch);
                }
            } catch (Exception ignored) {}
        }
        Intent openIntent = new Intent(context, MainActivity.class);
        openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // requestCode 0 with no extras, so tapping only brings up the main activity.
        PendingIntent openPi = PendingIntent.getActivity(context, 0, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return new Notification.Builder(context, CHANNEL_STATUS)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle("📍 GPS en Surveillance")
                .setContentText(StringChecks.isBlank(content) ? "Surveillance en cours" : content)
                .setOngoing(true)
                .setContentIntent(openPi)
                .build();
    }

    /**
     * Rebuilds both PendingIntents from the id alone; extras are ignored when PendingIntents are
     * matched, so null args still match the armed alarms. Each alarm is removed from AlarmManager
     * and the PendingIntent is then cancelled itself. Every failure, including a null reminderId,
     * is swallowed.
     */
    public static void cancelAlarms(ContextWrapper context, String reminderId) {
        try {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent startPi = buildReminderPendingIntent(context, reminderId, false, null);
            am.cancel(startPi);
            startPi.cancel();
            PendingIntent watchdogPi = buildReminderPendingIntent(context, reminderId, true, null);
            am.cancel(watchdogPi);
            watchdogPi.cancel();
        } catch (Exception ignored) {}
    }

    /** Retrouve un événement/note par son id, dans wt_events puis wt_notes. */
    public static JSONObject findEventJson(Context context, long eventId) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
            // A missing key skips that list. Malformed JSON throws and is caught, giving null, so
            // a bad events list also stops the notes search.
            String eventsJson = prefs.getString("flutter.wt_events", null);
            if (eventsJson != null) {
                JSONArray arr = new JSONArray(eventsJson);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject e = arr.optJSONObject(i);
                    // optLong gives 0 when id is absent or unparseable, so eventId 0 matches the
                    // first entry without an id; the first match wins.
                    if (e != null && e.optLong("id") == eventId) return e;
                }
            }
            String notesJson = prefs.getString("flutter.wt_notes", null);
            if (notesJson != null) {
                JSONArray arr = new JSONArray(notesJson);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject n = arr.optJSONObject(i);
                    if (n != null && n.optLong("id") == eventId) return n;
                }
            }
        } catch (Exception ignored) {}
        // Null when neither list holds the id or reading failed.
        return null;
    }

    /** Journal de diagnostic horodaté, limité aux DEBUG_LOG_MAX dernières entrées. */
    public static void appendDebugLog(Context context, String message) {
        // Reads the stored string, appends, trims and writes it back; every failure is ignored, so
        // logging never breaks the caller.
        try {
            SharedPreferences prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
            String logJson = prefs.getString(DEBUG_LOG_KEY, null);
            JSONArray arr = logJson != null ? new JSONArray(logJson) : new JSONArray();
            String ts;
            try {
                // Day/month and time, without a year.
                ts = new SimpleDateFormat("dd/MM HH:mm:ss", Locale.FRANCE).format(new Date());
            } catch (Exception e) {
                // Fallback prefix is raw epoch milliseconds.
                ts = String.valueOf(System.currentTimeMillis());
            }
            arr.put("[" + ts + "] " + message);
            // Keeps only the newest DEBUG_LOG_MAX lines: with 301 entries, indices 1 to 300 are
            // copied and entry 0, the oldest, is dropped.
            if (arr.length() > DEBUG_LOG_MAX) {
                JSONArray trimmed = new JSONArray();
                for (int i = arr.length() - DEBUG_LOG_MAX; i < arr.length(); i++) trimmed.put(arr.getString(i));
                arr = trimmed;
            }
            // apply() writes asynchronously and reports no errors.
            prefs.edit().putString(DEBUG_LOG_KEY, arr.toString()).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Yields the same intent and requestCode for a given id and flag on every call, so scheduling
     * and cancelling meet on one PendingIntent. For id "r1" the start requestCode is
     * "r1".hashCode(), 114*31+49 = 3583, and the watchdog uses "r1#watchdog".hashCode().
     */
    public static PendingIntent buildReminderPendingIntent(Context context, String reminderId,
                                                    boolean isWatchdog, Bundle args) {
        Intent intent = new Intent(context, LocationReminderStartReceiver.class);
        intent.setAction(ACTION_MONITOR);
        // args may be null when the caller only needs to match or cancel. The watchdog extra is
        // put after args, so it overrides any such key in them.
        if (args != null) intent.putExtras(args);
        intent.putExtra("location_reminder_watchdog", isWatchdog);
        // requestCode distinct entre réveil initial et watchdog : les extras ne comptent pas
        // dans l'égalité des PendingIntent, un requestCode commun ferait écraser l'un par l'autre.
        PendingIntent pi = PendingIntent.getBroadcast(context,
                (isWatchdog ? reminderId + "#watchdog" : reminderId).hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return pi;
    }

    /**
     * Programme un rappel à la date/heure du déclenchement (réveil AlarmManager).
     * Programme aussi son watchdog (startAt + FULL_WINDOW_DEFAULT_MS).
     */
    public static void scheduleStart(Context context, String reminderId, double destLat, double destLon,
                               float refAccuracyM, String archiveType, double radiusM, String content,
                               long eventId, long startAtMillis, long expireAtMillis) {
        // Arms the start alarm first, then the watchdog. If arming the start throws, the watchdog
        // is not armed and only the exception message is logged.
        try {
            Bundle args = buildLocationReminderArgs(reminderId, destLat, destLon, refAccuracyM,
                    archiveType, radiusM, content, eventId, expireAtMillis);
            PendingIntent pi = buildReminderPendingIntent(context, reminderId, false, args);
            setExactAlarm(context, startAtMillis, pi);
            // The watchdog is at start + 10 min, and scheduleWatchdog skips it when that is at or
            // past expiry: start 12:00 with expiry 12:05 arms none, expiry 12:30 arms one at
            // 12:10.
            scheduleWatchdog(context, reminderId, destLat, destLon, refAccuracyM, archiveType,
                    radiusM, content, eventId, startAtMillis + FULL_WINDOW_DEFAULT_MS, expireAtMillis);
            // The logged time uses the same day/month/time format as the log prefix.
            String when = new SimpleDateFormat("dd/MM HH:mm:ss", Locale.FRANCE).format(new Date(startAtMillis));
            appendDebugLog(context, "scheduleStart(" + reminderId + ") : démarrage programmé pour " + when);
        } catch (Exception e) {
            appendDebugLog(context, "scheduleStart(" + reminderId + ") : EXCEPTION — " + e.getMessage());
        }
    }

    /**
     * Programme le réveil de secours du rappel, sauf s'il tombe à ou après
     * l'expiration.
     */
    public static void scheduleWatchdog(Context context, String reminderId, double destLat, double destLon,
                                  float refAccuracyM, String archiveType, double radiusM, String content,
                                  long eventId, long watchdogAtMillis, long expireAtMillis) {
        // Equal times count as expired too, so a watchdog never fires exactly at expiry.
        if (watchdogAtMillis >= expireAtMillis) return;
        try {
            Bundle args = buildLocationReminderArgs(reminderId, destLat, destLon, refAccuracyM,
                    archiveType, radiusM, content, eventId, expireAtMillis);
            // isWatchdog true gives the "#watchdog" requestCode, so this alarm sits beside the
            // start alarm instead of replacing it.
            PendingIntent pi = buildReminderPendingIntent(context, reminderId, true, args);
            setExactAlarm(context, watchdogAtMillis, pi);
        } catch (Exception e) {
            appendDebugLog(context, "scheduleWatchdog(" + reminderId + ") : EXCEPTION — " + e.getMessage());
        }
    }

    /**
     * Arme une alarme exacte (RTC_WAKEUP), y compris en mode veille.
     */
    public static void setExactAlarm(Context context, long atMillis, PendingIntent pi) {
        // Exceptions are not caught here; the scheduling callers catch and log them.
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Android 12+ : sans la permission "Alarmes et rappels", l'alarme exacte lèverait une
        // SecurityException ; on le journalise et on arme une alarme inexacte à la place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
            appendDebugLog(context, "armExact : ATTENTION — permission \"Alarmes et rappels\" non accordée, ce déclenchement sera retardé (alarme inexacte)");
            // setAndAllowWhileIdle still fires in Doze, but the system may defer it.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pi);
            return;
        }
        // Arming an alarm for a PendingIntent that is already armed replaces the earlier alarm, so
        // rescheduling a reminder moves its wake-up instead of adding one.
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pi);
    }

    /** Relance une exception vérifiée sans la déclarer. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at the call site and the cast is erased, so the
        // checked exception escapes without a throws clause; the method never returns normally.
        throw (T) thrown;
    }
}
