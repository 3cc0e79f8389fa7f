/*
 * Hosts the Flutter screen and answers platform channel calls for alarm sound playback, hiding the
 * soft keyboard, exact-alarm and battery-optimization settings, a one-shot location fix, and
 * scheduling or cancelling location reminders. Launch intents, from onCreate and from each
 * onNewIntent, become flags stored in the FlutterSharedPreferences store under keys with the
 * flutter. prefix. The alarmPlayer and wakeLock fields are shared by both start calls and
 * stopAlarmSound, which releases both and sets them to null; onDestroy calls it so neither
 * outlives the activity. A location fix is ended through finishLocationRequest, whose finished
 * flag lets only one reply reach the channel result.
 */
package com.elrolio.wintime;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.location.Location;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.WorkSource;
import android.util.Pair;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.inputmethod.InputMethodManager;

import api.LocationClientDefaults;
import api.LocationClientOptions;

import app.widget.InsetsAnimationCallback;
import app.widget.LocationReminderAlarms;
import app.widget.LocationTimeoutTask;
import app.widget.LocationUpdateCallback;
import app.widget.MediaErrorListener;
import app.widget.PlatformCallHandler;
import app.widget.PlaybackStartListener;

import channel.ChannelCall;
import channel.ChannelResult;

import com.google.android.gms.location.LocationRequest;


import fusedlocation.FusedLocationClient;

import io.flutter.embedding.android.FlutterActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import locationupdates.LocationResultCallback;

import org.json.JSONArray;

import refs.FlagHolder;
import refs.ObjectHolder;

import text.StringChecks;

public final class MainActivity extends FlutterActivity {
    /**
     * Channel names; onCreate registers each one with its own PlatformCallHandler.
     */
    public final String alarmAudioChannel = "wintime/alarm_audio";
    public final String keyboardChannel = "wintime/keyboard";
    public final String widgetChannel = "wintime/widget";
    public final String chronoAlarmChannel = "wintime/chrono_alarm";
    public final String locationReminderChannel = "wintime/location_reminder";
    /**
     * Player for the current alarm sound, or null when none is set; the start calls set it and
     * stopAlarmSound clears it.
     */
    public MediaPlayer alarmPlayer;
    /**
     * Partial wake lock taken by the start calls while an alarm sound is set up and playing;
     * stopAlarmSound releases it and sets it to null.
     */
    public PowerManager.WakeLock wakeLock;


    /**
     * The launch intent is handled here once; intents delivered to a running activity arrive
     * through onNewIntent instead.
     */
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Lets this activity show over the lock screen and turn the display on when it is
        // launched. Both calls exist from API 27; the flags below cover older versions.
        if (Build.VERSION.SDK_INT >= 27) {
            this.setShowWhenLocked(true);
            this.setTurnScreenOn(true);
        }
        Window window = this.getWindow();
        // These flags are added on every API level, including 27 and above where the two calls
        // above also run.
        window.addFlags(6815872);
        this.handleLaunchIntent(this.getIntent());
        // Each channel name gets a PlatformCallHandler with a distinct number, 0 to 4, in the same
        // order as the fields.
        this.setMethodCallHandler(alarmAudioChannel, new PlatformCallHandler(this, 0));
        this.setMethodCallHandler(keyboardChannel, new PlatformCallHandler(this, 1));
        this.setMethodCallHandler(widgetChannel, new PlatformCallHandler(this, 2));
        this.setMethodCallHandler(chronoAlarmChannel, new PlatformCallHandler(this, 3));
        this.setMethodCallHandler(locationReminderChannel, new PlatformCallHandler(this, 4));
    }

    /**
     * Stops any alarm sound and frees the wake lock before the activity goes away.
     */
    @Override
    public final void onDestroy() {
        this.stopAlarmSound();
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent replaces the stored intent, so later getIntent calls return this one rather
        // than the first launch intent.
        this.setIntent(intent);
        this.handleLaunchIntent(intent);
    }

    /**
     * Turns one intent into at most one preference write, checked in a fixed order: a location
     * reminder payload wins and returns at once, then voice recorder, then new note, then a
     * positive note id, then agenda. For example, an intent carrying both create_new_note and
     * open_note_id 7 only sets the note-creation flag. A null intent writes nothing. Writes use
     * apply, so they are queued rather than finished before this returns.
     */
    public final void handleLaunchIntent(Intent intent) {
        try {
            SharedPreferences prefs = this.getSharedPreferences("FlutterSharedPreferences", 0);

            if (intent != null) {
                String payload = intent.getStringExtra("wintime_location_reminder_payload");
                if (payload != null) {
                    prefs.edit().putString("flutter.wt_location_reminder_payload", payload).apply();
                    return;
                }
            }

            if (intent != null && intent.getBooleanExtra("launch_voice_recorder", false)) {
                prefs.edit().putBoolean("flutter.wt_widget_launch_voice_recorder", true).apply();
            } else if (intent != null && intent.getBooleanExtra("create_new_note", false)) {
                prefs.edit().putBoolean("flutter.wt_widget_create_note", true).apply();
            } else {
                // Ids of zero or below, including the -1 default for a missing extra, count as no
                // note to open.
                long noteId = intent != null ? intent.getLongExtra("open_note_id", -1L) : -1L;

                if (noteId > 0L) {
                    // The id is stored as text, so 42 becomes "42".
                    prefs.edit().putString("flutter.wt_widget_open_note_id", String.valueOf(noteId)).apply();
                } else if (intent != null && intent.getBooleanExtra("open_agenda", false)) {
                    prefs.edit().putBoolean("flutter.wt_widget_open_agenda", true).apply();
                }
            }
        } catch (Exception ignored) {
            // Ignore.
        }
    }

    /**
     * Can be called with nothing playing; null fields just lead to clearing. The finally block
     * sets alarmPlayer to null and releases the wake lock even when stop or release throws, so a
     * failing player does not skip the lock release.
     */
    public final void stopAlarmSound() {
        try {
            MediaPlayer player = this.alarmPlayer;
            if (player != null) {
                // stop is only called while playing; release is called in any state, including a
                // player that is still preparing.
                if (player.isPlaying()) {
                    player.stop();
                }

                player.release();
            }
        } catch (Exception ignored) {
            // Ignore.
        } finally {
            this.alarmPlayer = null;

            try {
                PowerManager.WakeLock held = this.wakeLock;
                if (held != null && held.isHeld() && this.wakeLock != null) {
                    PowerManager.WakeLock lock = this.wakeLock;
                    lock.release();
                }
            } catch (Exception ignored) {
                // Ignore.
            }

            // Cleared whether or not release succeeded, so the next start call makes a fresh lock.
            this.wakeLock = null;
        }
    }

    /**
     * Switches on the hash of the name in call.method. Each case re-checks the string with equals,
     * because different strings can share a hash. Names that match nothing, including hash
     * collisions, end at the final result.notImplemented().
     */
    public static void handleLocationReminderCall(MainActivity activity, ChannelCall call, ChannelResult result) {
        switch (call.method.hashCode()) {
            case -1857664467: // "getCurrentLocationStabilized"
                if (call.method.equals("getCurrentLocationStabilized")) {
                    // Without fine location permission the call answers null rather than
                    // requesting the permission.
                    if (activity.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                        result.success(null);
                        return;
                    }
                    try {
                        FusedLocationClient client = new FusedLocationClient(activity, activity, FusedLocationClient.LOCATION_API, LocationClientOptions.NO_OPTIONS, LocationClientDefaults.SETTINGS);

                        // These holders let the update callback, the timeout task and
                        // finishLocationRequest share the latest fix, the finished flag and the
                        // callback itself, since any of them may end the request.
                        ObjectHolder locationHolder = new ObjectHolder();
                        FlagHolder finished = new FlagHolder();
                        ObjectHolder callbackHolder = new ObjectHolder();
                        LocationUpdateCallback callback = new LocationUpdateCallback(client, finished, locationHolder, callbackHolder, result);

                        // Filled in after construction because the callback itself takes this
                        // holder. finishLocationRequest reads the callback back from here to pass
                        // it to client.removeLocationUpdates.
                        callbackHolder.value = callback;
                        LocationRequest request = new LocationRequest(
                                100, 1000L, 1000L, 1000L, Long.MAX_VALUE, Long.MAX_VALUE, Integer.MAX_VALUE, 0.0f, true, 1000L, 0, 0, false, new WorkSource(null), null
                        );
                        // Updates arrive on the main looper, the same thread the timeout handler
                        // posts to, so a location update and the timeout never run at the same
                        // time.
                        client.requestLocationUpdates(request, callback, Looper.getMainLooper());

                        // Gives up after 10 seconds if no stable fix has been delivered.
                        final Handler handler = new Handler(Looper.getMainLooper());
                        // Gets the same finished flag, holders, result and client as the callback,
                        // so both ends of the request see one shared state.
                        final Runnable timeoutJob = new LocationTimeoutTask(finished, callbackHolder, locationHolder, result, client, 0);
                        handler.postDelayed(timeoutJob, 10000L);
                    } catch (Exception e) {
                        // A failure building the client or starting updates answers null, the same
                        // reply as having no fix.
                        result.success(null);
                    }

                    return;
                }
                break;
            case -1374273029: // "requestScheduleExactAlarms"
                if (call.method.equals("requestScheduleExactAlarms")) {
                    try {
                        // Below API 31 no screen is opened, yet the reply is still true, matching
                        // canScheduleExactAlarms, which reports true there.
                        if (Build.VERSION.SDK_INT >= 31) {
                            Intent intent = new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM");
                            intent.setData(Uri.parse("package:" + activity.getPackageName()));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(intent);
                        }
                        // True only says the settings screen was launched, not that the user
                        // granted anything.
                        result.success(true);
                    } catch (Exception e) {
                        result.success(false);
                    }

                    return;
                }
                break;
            case 353475194: // "requestIgnoreBatteryOptimizations"
                if (call.method.equals("requestIgnoreBatteryOptimizations")) {
                    try {
                        Intent intent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                        intent.setData(Uri.parse("package:" + activity.getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                        // As with exact alarms, true only means the prompt was launched;
                        // isIgnoringBatteryOptimizations reports the outcome.
                        result.success(true);
                    } catch (Exception e) {
                        result.success(false);
                    }

                    return;
                }
                break;
            case 827196186: // "canScheduleExactAlarms"
                if (call.method.equals("canScheduleExactAlarms")) {
                    Object service = activity.getSystemService("alarm");
                    AlarmManager alarmManager = (AlarmManager) service;
                    // The short circuit keeps canScheduleExactAlarms from being called below API
                    // 31, where that method does not exist.
                    boolean canSchedule = Build.VERSION.SDK_INT < 31 || alarmManager.canScheduleExactAlarms();
                    result.success(canSchedule);
                    return;
                }
                break;
            case 1668124110: // "getLocationReminderDebugLog"
                if (call.method.equals("getLocationReminderDebugLog")) {
                    // Starts as an empty list, so a missing key or unparsable JSON still answers
                    // an empty list.
                    Object logs = Collections.emptyList();
                    try {
                        String stored = activity.getSharedPreferences("FlutterSharedPreferences", 0)
                                .getString("flutter.wt_location_reminder_debug_log", null);
                        if (stored != null) {
                            // The stored value is read as a JSON array of strings; for example
                            // ["a","b"] becomes a two-element list.
                            JSONArray array = new JSONArray(stored);
                            ArrayList<String> list = new ArrayList<>(array.length());
                            for (int i = 0; i < array.length(); i++) {
                                list.add(array.getString(i));
                            }
                            // Assigned only after every element is read, so a failure part way
                            // through leaves the empty list.
                            logs = list;
                        }
                    } catch (Exception ignored) {
                        // Ignore.
                    }

                    result.success(logs);
                    return;
                }
                break;
            case 2079768210: // "isIgnoringBatteryOptimizations"
                if (call.method.equals("isIgnoringBatteryOptimizations")) {
                    Object service = activity.getSystemService("power");
                    PowerManager powerManager = (PowerManager) service;
                    boolean ignoring = powerManager.isIgnoringBatteryOptimizations(activity.getPackageName());
                    result.success(ignoring);
                    return;
                }
                break;
            case 515250948: // "scheduleLocationReminderStart"
                if (call.method.equals("scheduleLocationReminderStart")) {
                    Object arguments = call.arguments;
                    // Arguments that are not a map are treated as missing, so every field below
                    // takes its default or null.
                    Map<String, Object> args = (Map<String, Object>) (arguments instanceof Map ? (Map) arguments : null);
                    Object value = args != null ? args.get("id") : null;
                    String id = value != null ? value.toString() : null;
                    // A missing id becomes the empty string, which the check below rejects.
                    if (id == null) id = "";

                    value = args != null ? args.get("lat") : null;
                    // Only numeric values are accepted; a string such as "48.8" counts as missing.
                    Number number = (Number) (value instanceof Number ? (Number) value : null);
                    Double latitude = number != null ? number.doubleValue() : null;

                    value = args != null ? args.get("lng") : null;
                    number = (Number) (value instanceof Number ? (Number) value : null);
                    Double longitude = number != null ? number.doubleValue() : null;

                    value = args != null ? args.get("refAccuracy") : null;
                    number = (Number) (value instanceof Number ? (Number) value : null);
                    // Accuracy, mode and threshold may be absent and default to 15, "exit" and 50;
                    // the other numeric fields have no default and are required.
                    float refAccuracy = number != null ? number.floatValue() : 15.0f;

                    value = args != null ? args.get("mode") : null;
                    String mode = value != null ? value.toString() : null;
                    if (mode == null) mode = "exit";

                    value = args != null ? args.get("threshold") : null;
                    number = (Number) (value instanceof Number ? (Number) value : null);
                    double threshold = number != null ? number.doubleValue() : 50.0;

                    value = args != null ? args.get("text") : null;
                    String text = value != null ? value.toString() : null;
                    if (text == null) text = "";

                    value = args != null ? args.get("eventId") : null;
                    number = (Number) (value instanceof Number ? (Number) value : null);
                    // longValue accepts either an Integer or a Long from the channel codec; a
                    // double would be truncated toward zero.
                    Long eventId = number != null ? number.longValue() : null;

                    value = args != null ? args.get("activateAtMillis") : null;
                    number = (Number) (value instanceof Number ? (Number) value : null);
                    Long activateAtMillis = number != null ? number.longValue() : null;

                    value = args != null ? args.get("expireAtMillis") : null;
                    number = (Number) (value instanceof Number ? (Number) value : null);
                    Long expireAtMillis = number != null ? number.longValue() : null;

                    // All six required values must be present; if any is missing, the whole
                    // argument map is logged and the call answers false without scheduling.
                    if (id.length() == 0
                            || latitude == null
                            || longitude == null
                            || eventId == null
                            || activateAtMillis == null
                            || expireAtMillis == null) {
                        // Concatenating args writes the map's toString, or "null" when the
                        // arguments were not a map.
                        LocationReminderAlarms.appendDebugLog(activity, "scheduleLocationReminderStart : ÉCHEC — arguments invalides depuis Dart (" + args + ")");
                        result.success(false);
                    } else {
                        // Latitude and longitude unbox here and cannot be null because of the
                        // check above.
                        LocationReminderAlarms.scheduleStart(activity, id, latitude, longitude, refAccuracy, mode, threshold, text, eventId, activateAtMillis, expireAtMillis);
                        result.success(true);
                    }

                    return;
                }
                break;
            case 1628822273: // "cancelLocationReminderStart"
                if (call.method.equals("cancelLocationReminderStart")) {
                    Object arguments = call.arguments;
                    Map<String, Object> args = (Map<String, Object>) (arguments instanceof Map ? (Map) arguments : null);
                    Object value = args != null ? args.get("id") : null;
                    String id = value != null ? value.toString() : null;
                    if (id == null) id = "";

                    // An empty id skips cancelling but still answers true.
                    if (id.length() > 0) {
                        LocationReminderAlarms.cancelAlarms(activity, id);
                    }

                    result.success(true);
                    return;
                }
                break;
            case 2033688332: // "stopLocationReminderService"
                if (call.method.equals("stopLocationReminderService")) {
                    Object arguments = call.arguments;
                    Map<String, Object> args = (Map<String, Object>) (arguments instanceof Map ? (Map) arguments : null);
                    Object value = args != null ? args.get("id") : null;
                    String id = value != null ? value.toString() : null;
                    if (id == null) id = "";

                    // The service is stopped even without an id, and a failure there still goes on
                    // to cancel the alarms.
                    try {
                        activity.stopService(new Intent(activity, LocationReminderService.class));
                    } catch (Exception e) {
                        // Ignore.
                    }

                    if (id.length() > 0) {
                        LocationReminderAlarms.cancelAlarms(activity, id);
                    }

                    result.success(true);
                    return;
                }
                break;
            case 1931083717: // "clearLocationReminderDebugLog"
                if (call.method.equals("clearLocationReminderDebugLog")) {
                    try {
                        // Removing the key makes the next getLocationReminderDebugLog answer an
                        // empty list.
                        activity.getSharedPreferences("FlutterSharedPreferences", 0)
                                .edit().remove("flutter.wt_location_reminder_debug_log").apply();
                    } catch (Exception e) {
                        // Ignore.
                    }
                    result.success(true);
                    return;
                }
                break;
        }

        // Reached by unknown names and by hash matches whose equals check failed.
        result.notImplemented();
    }

    /**
     * Only hideKeyboardInstant is handled, and it answers true whether or not the keyboard was
     * hidden.
     */
    public static void handleKeyboardCall(MainActivity activity, ChannelCall call, ChannelResult result) {
        if (call.method.equals("hideKeyboardInstant")) {
            boolean hidden = false;
            if (Build.VERSION.SDK_INT >= 30) {
                try {
                    WindowInsetsController controller = activity.getWindow().getDecorView().getWindowInsetsController();
                    if (controller != null) {
                        // From API 30 this asks to control the IME insets with a duration of 0, so
                        // no timed slide is requested; InsetsAnimationCallback receives the
                        // control.
                        controller.controlWindowInsetsAnimation(
                                WindowInsets.Type.ime(),
                                0L,
                                null,
                                null,
                                new InsetsAnimationCallback()
                        );
                        // Set only when a controller existed and the request did not throw;
                        // otherwise the fallback below runs.
                        hidden = true;
                    }
                } catch (Exception ignored) {
                    // Ignore.
                }
            }

            // Falls back to the input method manager when the insets controller could not be used.
            if (!hidden) {
                try {
                    Object service = activity.getSystemService("input_method");
                    InputMethodManager inputMethodManager = (InputMethodManager) service;
                    inputMethodManager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
                } catch (Exception ignored) {
                    // Ignore.
                }
            }

            result.success(true);
        } else {
            result.notImplemented();
        }
    }

    /**
     * Start calls leave a player that is already playing untouched and still answer true.
     * Otherwise they release any earlier player still preparing, then take a new wake lock and
     * player. Every failure path ends in stopAlarmSound.
     */
    public static void handleAlarmAudioCall(MainActivity activity, ChannelCall call, ChannelResult result) {
        switch (call.method) {
            case "startAlarmSound":
                // A missing or unknown phase keeps "normal", which picks the default sound below.
                String phase = "normal";
                try {
                    Object arguments = call.arguments;
                    Map<String, Object> map = (Map<String, Object>) (arguments instanceof Map ? (Map) arguments : null);
                    if (map != null) {
                        Object value = map.get("alarmPhase");
                        if (value != null) {
                            String str = value.toString();
                            if (str != null) {
                                phase = str;
                            }
                        }
                    }
                } catch (Exception ignored) {
                    // Ignore.
                }

                try {
                    MediaPlayer current = activity.alarmPlayer;
                    if (current == null || !current.isPlaying()) {
                        activity.stopAlarmSound();
                        Object service = activity.getSystemService("power");
                        PowerManager powerManager = (PowerManager) service;
                        PowerManager.WakeLock lock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WinTime:AlarmSoundWakeLock");

                        // Not reference counted, so the single release in stopAlarmSound frees it
                        // however many times acquire ran.
                        lock.setReferenceCounted(false);
                        // 10 × 60 × 1000 = 600000 ms, so the lock lets itself go after ten minutes
                        // even if stopAlarmSound is never called.
                        lock.acquire(10L * 60L * 1000L);
                        activity.wakeLock = lock;

                        String soundName;
                        // Phases map to raw resource names; for example "final" picks
                        // wt_alarm_final and "normal" falls to wt_alarm.
                        switch (phase) {
                            case "middle":
                                soundName = "wt_alarm_middle";
                                break;
                            case "final":
                                soundName = "wt_alarm_final";
                                break;
                            case "start":
                                soundName = "wt_alarm_start";
                                break;
                            default:
                                soundName = "wt_alarm";
                                break;
                        }

                        // getIdentifier returns 0 when no raw resource has that name, so a missing
                        // phase sound falls back to wt_alarm, and if that is missing too the lock
                        // is released and nothing plays.
                        int soundId = activity.getResources().getIdentifier(soundName, "raw", activity.getPackageName());
                        if (soundId == 0) {
                            soundId = activity.getResources().getIdentifier("wt_alarm", "raw", activity.getPackageName());
                        }

                        if (soundId == 0) {
                            activity.stopAlarmSound();
                        } else {
                            AssetFileDescriptor descriptor = activity.getResources().openRawResourceFd(soundId);
                            if (descriptor == null) {
                                activity.stopAlarmSound();
                            } else {
                                MediaPlayer player = new MediaPlayer();
                                AudioAttributes.Builder builder = new AudioAttributes.Builder();
                                AudioAttributes.Builder usage = builder.setUsage(AudioAttributes.USAGE_ALARM);
                                AudioAttributes attributes = usage.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
                                player.setAudioAttributes(attributes);

                                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                                descriptor.close();
                                // Looping keeps the sound repeating until stopAlarmSound stops it.
                                player.setLooping(true);
                                player.setOnPreparedListener(new PlaybackStartListener(1));
                                player.setOnErrorListener(new MediaErrorListener(activity, 0));
                                // prepareAsync returns at once; the prepared and error events go
                                // to the listeners set above.
                                player.prepareAsync();
                                activity.alarmPlayer = player;
                                Object audioService = activity.getSystemService("audio");
                                AudioManager audioManager = (AudioManager) audioService;
                                // ADJUST_SAME with no flags leaves the alarm stream volume
                                // unchanged.
                                audioManager.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_SAME, 0);
                            }
                        }
                    }
                } catch (Exception e) {
                    activity.stopAlarmSound();
                }

                // Answers true even when no sound could be started, so the caller gets no failure
                // signal.
                result.success(true);
                return;
            case "stopAlarmSound":
                activity.stopAlarmSound();
                result.success(true);
                return;
            case "canUseFullScreenIntent":
                // Below API 34, or if the check throws, the answer stays true.
                boolean canUse = true;
                try {
                    if (Build.VERSION.SDK_INT >= 34) {
                        Object service = activity.getSystemService("notification");
                        NotificationManager notificationManager = (NotificationManager) service;
                        canUse = notificationManager.canUseFullScreenIntent();
                    }
                } catch (Exception ignored) {
                    // Ignore.
                }

                result.success(canUse);
                return;
            case "openFullScreenIntentSettings":
                try {
                    // Below API 34 nothing opens but the call still answers true; the app details
                    // screen opens only when launching the first screen throws.
                    if (Build.VERSION.SDK_INT >= 34) {
                        Intent intent = new Intent("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT");
                        intent.setData(Uri.parse("package:" + activity.getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                    }
                } catch (Exception e) {
                    try {
                        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                        intent.setData(Uri.parse("package:" + activity.getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                    } catch (Exception ignored) {
                        // Ignore.
                    }
                }

                result.success(true);
                return;
            case "startAlarmSoundFile":
                String path = "";
                try {
                    Object arguments = call.arguments;
                    Map<String, Object> map = (Map<String, Object>) (arguments instanceof Map ? (Map) arguments : null);
                    if (map != null) {
                        Object value = map.get("path");
                        if (value != null) {
                            String str = value.toString();
                            if (str != null) { path = str; }
                        }
                    }
                } catch (Exception ignored) {
                    // Ignore.
                }

                try {
                    MediaPlayer current = activity.alarmPlayer;
                    if (current == null || !current.isPlaying()) {
                        // A blank path, or one naming no existing file, starts nothing and instead
                        // releases any player that is set but not playing, along with the lock.
                        if (!StringChecks.isBlank(path) && (new File(path)).exists()) {
                            activity.stopAlarmSound();
                            Object service = activity.getSystemService("power");
                            PowerManager powerManager = (PowerManager) service;
                            PowerManager.WakeLock lock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WinTime:AlarmSoundWakeLock");

                            lock.setReferenceCounted(false);
                            lock.acquire(10L * 60L * 1000L);
                            activity.wakeLock = lock;
                            MediaPlayer player = new MediaPlayer();
                            // Stored at once, so stopAlarmSound releases it if setup throws.
                            activity.alarmPlayer = player;
                            AudioAttributes.Builder builder = new AudioAttributes.Builder();
                            AudioAttributes.Builder usage = builder.setUsage(AudioAttributes.USAGE_ALARM);
                            AudioAttributes attributes = usage.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
                            player.setAudioAttributes(attributes);

                            // The file path goes straight to setDataSource, unlike the raw
                            // resource case, which passes a file descriptor with offset and
                            // length.
                            player.setDataSource(path);
                            player.setLooping(true);
                            player.setOnPreparedListener(new PlaybackStartListener(2));
                            player.setOnErrorListener(new MediaErrorListener(activity, 1));
                            player.prepareAsync();
                            Object audioService = activity.getSystemService("audio");
                            AudioManager audioManager = (AudioManager) audioService;
                            audioManager.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_SAME, 0);
                        } else {
                            activity.stopAlarmSound();
                        }
                    }
                } catch (Exception e) {
                    activity.stopAlarmSound();
                }

                result.success(true);
                return;
            default:
                result.notImplemented();
                return;
        }
    }

    /**
     * Ends a location request at most once: the first call sets finished, and any later call does
     * nothing, so only one reply reaches result. It stops updates for the stored callback, then
     * answers a map of lat, lng and accuracy from the last stored fix, or null if none arrived.
     * Accuracy is widened from float to double, so 12.5f becomes 12.5.
     */
    public static final void finishLocationRequest(FusedLocationClient client, FlagHolder finished, ObjectHolder callbackHolder, ObjectHolder locationHolder, ChannelResult result) {
        if (!finished.value) {
            finished.value = true;

            try {
                LocationResultCallback callback = (LocationResultCallback) callbackHolder.value;
                if (callback != null) {
                    // A failure removing updates is ignored so the reply below is still sent.
                    client.removeLocationUpdates(callback);
                }
            } catch (Exception ignored) {
                // Ignore.
            }

            Location location = (Location) locationHolder.value;
            if (location != null) {
                Pair[] pairs = new Pair[3];
                pairs[0] = new Pair("lat", location.getLatitude());
                pairs[1] = new Pair("lng", location.getLongitude());
                pairs[2] = new Pair("accuracy", (double) location.getAccuracy());
                // LinkedHashMap keeps the keys in lat, lng, accuracy order.
                Map<Object, Object> values = new LinkedHashMap<>();
                for (int i = 0; i < 3; i++) {
                    Pair pair = pairs[i];
                    values.put(pair.first, pair.second);
                }
                result.success(values);
            } else {
                result.success(null);
            }
        }
    }
}
