/*
 * Runs one location reminder as a foreground service for as long as its time window is open.
 * onStartCommand enters the foreground first, then copies the intent extras into the public fields
 * and checks them. It stops early if the reminder id is already in the fired list kept in shared
 * preferences, or if the window has ended. Otherwise it registers a fused location callback on the
 * main looper and posts an ExpiryRunnable for the window end, and both receive the service itself.
 * stopTracking and onDestroy undo the registration and the posted runnable, and stopTracking also
 * cancels the alarms kept for the reminder id.
 */
package com.elrolio.wintime;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.WorkSource;

import com.google.android.gms.location.LocationRequest;

import app.widget.ExpiryRunnable;
import app.widget.LocationReminderCallback;
import app.widget.LocationReminderAlarms;

import fusedlocation.FusedLocationClient;


import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

import api.LocationClientDefaults;
import api.LocationClientOptions;

import text.StringChecks;

public final class LocationReminderService extends Service {

    public FusedLocationClient locationClient;
    public LocationReminderCallback locationCallback;
    /**
     * These fields hold the values from the last start that carried an id, and their defaults
     * match the extra defaults read in onStartCommand. An empty reminderId means no such start has
     * happened, and onTaskRemoved and stopTracking check for it.
     */
    public String reminderId = "";
    public double latitude = Double.NaN;
    public double longitude = Double.NaN;
    public float refAccuracy = 15f;
    public String mode = "exit";
    public double threshold = 50.0;
    public String text = "";
    public long eventId = -1L;
    public long expireAtMillis = 0L;
    /**
     * It is bound to the main looper, so the expiry runnable runs on the same thread as the
     * location callback, which is also registered on the main looper.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public ExpiryRunnable expiryRunnable;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and can only be started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // This is called before any validation because a service started with
            // startForegroundService must enter the foreground promptly. Each early exit below
            // then stops the service again.
            startForeground(700000001,
                    LocationReminderAlarms.buildStatusNotification(this, "Surveillance en cours"));
        } catch (Exception e) {
            LocationReminderAlarms.appendDebugLog(this,
                    "LocationReminderService : \u00c9CHEC startForeground \u2014 " + e.getClass().getSimpleName() + ": " + e.getMessage());
            stopSelf();
            return START_NOT_STICKY;
        }

        // A null intent can arrive when the system restarts the service after START_STICKY, and
        // there is then nothing to watch.
        if (intent == null) {
            LocationReminderAlarms.appendDebugLog(this, "LocationReminderService : d\u00e9marr\u00e9 sans donn\u00e9es, arr\u00eat");
            stopSelf();
            return START_NOT_STICKY;
        }

        String reminderId = intent.getStringExtra("location_reminder_id");
        if (reminderId == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        this.reminderId = reminderId;
        this.latitude = intent.getDoubleExtra("location_reminder_lat", Double.NaN);
        this.longitude = intent.getDoubleExtra("location_reminder_lng", Double.NaN);
        this.refAccuracy = intent.getFloatExtra("location_reminder_ref_accuracy", 15f);
        String modeVal = intent.getStringExtra("location_reminder_mode");
        this.mode = (modeVal != null) ? modeVal : "exit";
        this.threshold = intent.getDoubleExtra("location_reminder_threshold", 50.0);
        String textVal = intent.getStringExtra("location_reminder_text");
        this.text = (textVal != null) ? textVal : "";
        this.eventId = intent.getLongExtra("location_reminder_event_id", -1L);
        this.expireAtMillis = intent.getLongExtra("location_reminder_expire_at_millis", 0L);

        // A negative event id covers the missing-extra default of -1.
        if (Double.isNaN(latitude) || Double.isNaN(longitude) || eventId < 0) {
            LocationReminderAlarms.appendDebugLog(this, "LocationReminderService(" + this.reminderId + ") : donn\u00e9es invalides, arr\u00eat");
            stopSelf();
            return START_NOT_STICKY;
        }

        // If the preference JSON cannot be parsed, the exception is swallowed and alreadyFired
        // stays false, so watching goes on.
        boolean alreadyFired = false;
        try {
            SharedPreferences prefs = getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE);
            String firedJson = prefs.getString("flutter.wt_location_reminder_fired", null);
            if (firedJson != null) {
                JSONArray array = new JSONArray(firedJson);
                for (int i = 0; i < array.length(); i++) {
                    if (Objects.equals(array.optString(i), reminderId)) {
                        alreadyFired = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // ignore
        }
        // expireAtMillis defaults to 0, so an intent with no expiry always counts as expired here.
        if (alreadyFired || System.currentTimeMillis() >= expireAtMillis) {
            LocationReminderAlarms.appendDebugLog(this, "LocationReminderService(" + this.reminderId + ") : d\u00e9j\u00e0 trait\u00e9 ou fen\u00eatre expir\u00e9e, arr\u00eat");
            stopTracking();
            return START_NOT_STICKY;
        }

        LocationReminderAlarms.appendDebugLog(this, "LocationReminderService(" + this.reminderId + ") : d\u00e9marr\u00e9 (mode=" + mode + " seuil=" + threshold + "m)");
        String title = "\u00c9v\u00e9nement";
        org.json.JSONObject eventJson = LocationReminderAlarms.findEventJson(this, eventId);
        if (eventJson != null) {
            title = eventJson.optString("title", title);
            if (title == null || StringChecks.isBlank(title)) {
                title = "\u00c9v\u00e9nement";
            }
        }
        // This posts under the same id as startForeground, so the status text is replaced in place
        // by the event title.
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(700000001,
                LocationReminderAlarms.buildStatusNotification(this, title));

        try {
            // A restart on a live instance drops the earlier registration, so only one callback fires.
            if (locationCallback != null && locationClient != null) {
                locationClient.removeLocationUpdates(locationCallback);
            }
            locationClient = new FusedLocationClient(this, null, FusedLocationClient.LOCATION_API,
                    LocationClientOptions.NO_OPTIONS, LocationClientDefaults.SETTINGS);
            // The interval is 60000 ms, one minute. minIntervalMs works out to min(60000, 60000) =
            // 60000.
            long intervalMs = 60000L;
            long minIntervalMs = Math.min(intervalMs, 60000L);
            LocationRequest request = new LocationRequest(
                    100,
                    intervalMs,
                    minIntervalMs,
                    Math.max(0L, 60000L),
                    Long.MAX_VALUE,
                    Long.MAX_VALUE,
                    Integer.MAX_VALUE,
                    0.0f,
                    true,
                    60000L,
                    0,
                    0,
                    false,
                    new WorkSource(null),
                    null);
            locationCallback = new LocationReminderCallback(this);
            locationClient.requestLocationUpdates(request, locationCallback, Looper.getMainLooper());
        } catch (Exception e) {
            // If registration fails, the service keeps running and the expiry timer below is still
            // posted.
            LocationReminderAlarms.appendDebugLog(this, "LocationReminderService(" + this.reminderId + ") : \u00c9CHEC d\u00e9marrage relev\u00e9s \u2014 " + e.getMessage());
        }

        // The earlier timer is removed so that a restart leaves only one pending expiry.
        if (expiryRunnable != null) {
            handler.removeCallbacks(expiryRunnable);
        }
        // For example, if expiry is 400 ms away, the delay is raised to 1000 ms. If expiry has
        // already passed, the delay is negative and is also raised to 1000 ms.
        long delay = expireAtMillis - System.currentTimeMillis();
        if (delay < 1000L) {
            delay = 1000L;
        }
        expiryRunnable = new ExpiryRunnable(4, this);
        handler.postDelayed(expiryRunnable, delay);
        // START_STICKY asks the system to recreate the service after it is killed. That restart
        // usually brings a null intent, which the check above handles.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // The watchdog is rescheduled only while a reminder is loaded and its window is still
        // open. The alarm is set 1 s from now and keeps the original expiry.
        if (!reminderId.isEmpty() && System.currentTimeMillis() < expireAtMillis) {
            LocationReminderAlarms.appendDebugLog(this, "LocationReminderService(" + reminderId + ") : t\u00e2che balay\u00e9e, reprogrammation imm\u00e9diate");
            LocationReminderAlarms.scheduleWatchdog(
                    this, reminderId, latitude, longitude, refAccuracy, mode, threshold, text, eventId,
                    System.currentTimeMillis() + 1000L, expireAtMillis);
        }
    }

    @Override
    public void onDestroy() {
        try {
            if (locationCallback != null && locationClient != null) {
                locationClient.removeLocationUpdates(locationCallback);
            }
        } catch (Exception e) {
            // ignore
        }
        if (expiryRunnable != null) {
            handler.removeCallbacks(expiryRunnable);
        }
        super.onDestroy();
    }

    /**
     * Shared stop path: it unregisters location updates, drops the timer, and cancels the
     * reminder's alarms. It then removes the notification and stops the service.
     */
    public final void stopTracking() {
        try {
            if (locationCallback != null && locationClient != null) {
                locationClient.removeLocationUpdates(locationCallback);
            }
        } catch (Exception e) {
            // ignore
        }
        if (expiryRunnable != null) {
            handler.removeCallbacks(expiryRunnable);
        }
        if (!reminderId.isEmpty()) {
            LocationReminderAlarms.cancelAlarms(this, reminderId);
        }
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }
}
