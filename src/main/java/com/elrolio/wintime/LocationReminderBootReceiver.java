/*
 * After boot or an app update, restores location reminders from the event list stored in Flutter's
 * shared preferences. Only events with a reminder enabled and an expiry set are considered. An
 * expired reminder is appended to the fired list. A reminder whose activation time is still ahead
 * is handed to LocationReminderAlarms.scheduleStart. Any other reminder starts
 * LocationReminderService at once and gets a watchdog ten minutes later. The work runs under a
 * two-minute partial wake lock and goAsync, and each exit path reaches releaseWakeLockAndFinish.
 */
package com.elrolio.wintime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;

import app.widget.LocationReminderAlarms;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LocationReminderBootReceiver extends BroadcastReceiver {
    /** Libère le WakeLock (s'il existe) et signale la fin du PendingResult. */
    public static final void releaseWakeLockAndFinish(PowerManager.WakeLock wl, PendingResult pendingResult) {
        try {
            if (wl != null && wl.isHeld()) {
                wl.release();
            }
        } catch (Exception e) {
            // Ignoré : échec de libération du WakeLock
        }
        // Runs even if the release threw, so the broadcast is still reported as finished.
        try {
            pendingResult.finish();
        } catch (Exception e) {
            // Ignoré : échec de finish() du PendingResult
        }
    }

    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        if (Objects.equals(intent.getAction(), "android.intent.action.BOOT_COMPLETED") || Objects.equals(intent.getAction(), "android.intent.action.MY_PACKAGE_REPLACED")) {
            LocationReminderAlarms.appendDebugLog(context, "LocationReminderBootReceiver : " + intent.getAction() + " reçu, reprise des rappels par localisation");
            PowerManager.WakeLock wakeLock = null;
            try {
                Object systemService = context.getSystemService("power");
                PowerManager powerManager = (PowerManager) systemService;
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WinTime:LocationReminderBootReceiverWakeLock");
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire(120 * 1000L);
            } catch (Exception e) {
                wakeLock = null;
            }
            // goAsync lets a broadcast stay open after onReceive returns until finish is called.
            // Here all work is synchronous, so it is finished before this method returns.
            PendingResult pendingResult = goAsync();
            try {
                // Lire la liste des événements depuis SharedPreferences
                SharedPreferences prefs = context.getSharedPreferences("FlutterSharedPreferences", 0);
                // Flutter's shared_preferences plugin stores its keys in this file with a flutter.
                // prefix. With no stored events there is nothing to restore, and the method
                // finishes at once.
                String eventsJson = prefs.getString("flutter.wt_events", null);
                if (eventsJson == null) {
                    releaseWakeLockAndFinish(wakeLock, pendingResult);
                    return;
                }
                // Malformed JSON throws into the outer catch, which still finishes the broadcast;
                // no reminder is restored in that case.
                JSONArray array = new JSONArray(eventsJson);
                long now = System.currentTimeMillis();

                for (int i = 0; i < array.length(); i++) {
                    JSONObject eventObject = array.optJSONObject(i);
                    // An event needs both the enabled flag and a non-null expiry; events without
                    // an expiry are skipped entirely.
                    if (eventObject != null && eventObject.optBoolean("locationReminderEnabled", false) && !eventObject.isNull("locationReminderExpireAtMillis")) {
                        // optLong returns 0 for a missing id, so every such event gets reminder id
                        // wt_loc_0.
                        long eventId = eventObject.optLong("id");
                        String reminderId = "wt_loc_" + eventId;
                        long expireAtMillis = eventObject.optLong("locationReminderExpireAtMillis");

                        // Expiry is inclusive: when now equals expireAtMillis, the reminder counts
                        // as expired. The fired list is not de-duplicated, so each boot past
                        // expiry appends the id again.
                        if (now >= expireAtMillis) {
                            try {
                                // The read-modify-write sits in its own try block, so a failure
                                // here loses only this record and the loop goes on.
                                SharedPreferences firedPrefs = context.getSharedPreferences("FlutterSharedPreferences", 0);
                                String firedJson = firedPrefs.getString("flutter.wt_location_reminder_fired", null);
                                JSONArray firedArray = firedJson != null ? new JSONArray(firedJson) : new JSONArray();
                                firedArray.put(reminderId);
                                firedPrefs.edit().putString("flutter.wt_location_reminder_fired", firedArray.toString()).apply();
                            } catch (Exception e2) {
                            }
                            continue;
                        }

                        // The NaN default marks a missing or non-numeric coordinate, and a
                        // reminder lacking either coordinate is skipped.
                        double refLat = eventObject.optDouble("locationReminderLat", Double.NaN);
                        double refLng = eventObject.optDouble("locationReminderLng", Double.NaN);
                        if (Double.isNaN(refLat)) {
                            continue;
                        }
                        if (Double.isNaN(refLng)) {
                            continue;
                        }
                        // Defaults for absent fields are 15 m accuracy, exit mode, a 50 m
                        // threshold and empty text.
                        float referenceAccuracy = (float) eventObject.optDouble("locationReminderAccuracy", 15.0d);
                        String mode = eventObject.optString("locationReminderMode", "exit");
                        double thresholdMeters = eventObject.optDouble("locationReminderThreshold", 50.0d);
                        String reminderText = eventObject.optString("locationReminderText", "");
                        // Both a JSON null and a missing key give null here, which means no
                        // activation delay.
                        Long activateAtMillis = eventObject.isNull("locationReminderActivateAtMillis") ? null : eventObject.optLong("locationReminderActivateAtMillis");

                        // Planifier l'activation si nécessaire
                        if (activateAtMillis != null && now < activateAtMillis) {
                            // The activation time is still ahead, for example 30 minutes after
                            // boot, so only a start alarm is set and no service runs yet.
                            LocationReminderAlarms.scheduleStart(
                                context,
                                reminderId,
                                refLat,
                                refLng,
                                referenceAccuracy,
                                mode,
                                thresholdMeters,
                                reminderText,
                                eventId,
                                activateAtMillis,
                                expireAtMillis
                            );
                        } else {
                            // Démarrer le service directement
                            Intent serviceIntent = new Intent(context, LocationReminderService.class);
                            // The extras carry the same values that go to scheduleStart and
                            // scheduleWatchdog, without the activation time, which has already
                            // passed.
                            serviceIntent.putExtra("location_reminder_id", reminderId);
                            serviceIntent.putExtra("location_reminder_lat", refLat);
                            serviceIntent.putExtra("location_reminder_lng", refLng);
                            serviceIntent.putExtra("location_reminder_ref_accuracy", referenceAccuracy);
                            serviceIntent.putExtra("location_reminder_mode", mode);
                            serviceIntent.putExtra("location_reminder_threshold", thresholdMeters);
                            serviceIntent.putExtra("location_reminder_text", reminderText);
                            serviceIntent.putExtra("location_reminder_event_id", eventId);
                            serviceIntent.putExtra("location_reminder_expire_at_millis", expireAtMillis);
                            try {
                                // From API 26 on, a background start must go through
                                // startForegroundService. A failed start is only logged, and the
                                // watchdog below is still scheduled.
                                if (Build.VERSION.SDK_INT >= 26) {
                                    context.startForegroundService(serviceIntent);
                                } else {
                                    context.startService(serviceIntent);
                                }
                            } catch (Exception e3) {
                                LocationReminderAlarms.appendDebugLog(context, "LocationReminderBootReceiver(" + reminderId + ") : ÉCHEC démarrage service — " + e3.getMessage());
                            }
                            // Scheduled whether or not the service started, for now + 600000 ms,
                            // which is 10 minutes later, with the same reminder parameters.
                            LocationReminderAlarms.scheduleWatchdog(
                                context,
                                reminderId,
                                refLat,
                                refLng,
                                referenceAccuracy,
                                mode,
                                thresholdMeters,
                                reminderText,
                                eventId,
                                now + 600000L,
                                expireAtMillis
                            );
                        }
                    }
                }
                releaseWakeLockAndFinish(wakeLock, pendingResult);
            } catch (Exception e4) {
                releaseWakeLockAndFinish(wakeLock, pendingResult);
            }
        }
    }
}
