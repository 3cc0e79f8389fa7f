/*
 * Turns a start or watchdog broadcast into a start of LocationReminderService. It checks the
 * action and the extras with the same rules the service uses, and forwards the reminder fields as
 * service extras. A watchdog broadcast also re-arms the next watchdog, so the chain repeats until
 * the window closes.
 */
package com.elrolio.wintime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.widget.LocationReminderAlarms;

import java.util.Objects;

public final class LocationReminderStartReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every other action is ignored without logging.
        if (!Objects.equals(intent.getAction(), "com.elrolio.wintime.ACTION_LOCATION_REMINDER_START")) {
            return;
        }
        String reminderId = intent.getStringExtra("location_reminder_id");
        if (reminderId == null) return;
        double latitude = intent.getDoubleExtra("location_reminder_lat", Double.NaN);
        double longitude = intent.getDoubleExtra("location_reminder_lng", Double.NaN);
        float refAccuracy = intent.getFloatExtra("location_reminder_ref_accuracy", 15f);
        String mode = intent.getStringExtra("location_reminder_mode");
        if (mode == null) mode = "exit";
        double threshold = intent.getDoubleExtra("location_reminder_threshold", 50.0);
        String text = intent.getStringExtra("location_reminder_text");
        if (text == null) text = "";
        long eventId = intent.getLongExtra("location_reminder_event_id", -1L);
        long expireAtMillis = intent.getLongExtra("location_reminder_expire_at_millis", 0L);
        // The watchdog flag only affects this receiver and is not forwarded to the service.
        boolean isWatchdog = intent.getBooleanExtra("location_reminder_watchdog", false);

        // These are the same rejection rules as the service: NaN coordinates, or a missing event
        // id that defaults to -1.
        if (Double.isNaN(latitude) || Double.isNaN(longitude) || eventId < 0) {
            LocationReminderAlarms.appendDebugLog(context, "LocationReminderStartReceiver(" + reminderId + ") : \u00c9CHEC \u2014 donn\u00e9es invalides");
            return;
        }
        long now = System.currentTimeMillis();
        // The missing-expiry default of 0 makes this always true. This check is also what ends the
        // watchdog chain.
        if (now >= expireAtMillis) {
            LocationReminderAlarms.appendDebugLog(context, "LocationReminderStartReceiver(" + reminderId + ") : ignor\u00e9 \u2014 fen\u00eatre d\u00e9j\u00e0 termin\u00e9e");
            return;
        }
        LocationReminderAlarms.appendDebugLog(context, "LocationReminderStartReceiver(" + reminderId + ") : "
                + (isWatchdog ? "veilleur" : "d\u00e9marrage") + " d\u00e9clench\u00e9");
        Intent serviceIntent = new Intent(context, LocationReminderService.class);
        serviceIntent.putExtra("location_reminder_id", reminderId);
        serviceIntent.putExtra("location_reminder_lat", latitude);
        serviceIntent.putExtra("location_reminder_lng", longitude);
        serviceIntent.putExtra("location_reminder_ref_accuracy", refAccuracy);
        serviceIntent.putExtra("location_reminder_mode", mode);
        serviceIntent.putExtra("location_reminder_threshold", threshold);
        serviceIntent.putExtra("location_reminder_text", text);
        serviceIntent.putExtra("location_reminder_event_id", eventId);
        serviceIntent.putExtra("location_reminder_expire_at_millis", expireAtMillis);
        try {
            // From API 26 a background start must use startForegroundService, which the service
            // answers by calling startForeground right away.
            if (Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        } catch (Exception e) {
            LocationReminderAlarms.appendDebugLog(context, "LocationReminderStartReceiver(" + reminderId + ") : \u00c9CHEC d\u00e9marrage service \u2014 " + e.getMessage());
        }
        // The next check is 600000 ms, ten minutes, ahead. For example, with expiry 25 minutes
        // away, watchdogs run at +10 and +20 minutes. The run at +30 minutes returns at the expiry
        // check without re-arming.
        if (isWatchdog) {
            LocationReminderAlarms.scheduleWatchdog(context, reminderId, latitude, longitude, refAccuracy, mode, threshold, text, eventId,
                    now + 600000L, expireAtMillis);
        }
    }
}
