/*
 * Drives MainActivity's wintime/location_reminder channel and LocationReminderService under
 * Robolectric. Each test seeds the shared preferences that the Dart side reads. It then calls a
 * channel method and moves the flow on by idling the main looper, firing shadow alarms or
 * simulating GPS fixes. Watching tests go through startWatching: it schedules the start alarm,
 * fires it, and builds the service from the intent that was started. Results are read back from
 * the notification manager, the fired-id list in preferences, the alarm shadow and the service's
 * stopped-by-self flag.
 */
package com.elrolio.wintime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import reply.ChannelReply;

/** Location reminders: scheduled on wintime/location_reminder, watched in the service, fired once. */
@RunWith(RobolectricTestRunner.class)
public class LocationReminderTest {
    /**
     * Reference point of the reminder. Tests move fixes north by degrees of latitude, at about 111
     * km per degree: 0.01 is roughly 1.1 km, 0.003 about 333 m, 0.001 about 111 m and 0.00054
     * about 60 m.
     */
    private static final double LAT = 48.8530;
    private static final double LNG = 2.3499;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Same preferences file the app reads; every key the tests write or read carries the
     * "flutter." prefix.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("FlutterSharedPreferences", 0);
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    /**
     * A fresh activity for each test, built by launch.
     */
    private MainActivity activity;

    @Before
    public void launch() {
        // Granted before the activity starts so that every location call has it;
        // stabilizedLocationWithoutPermissionAnswersNull revokes it afterwards.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Event 9 is the one the reminder's eventId points to; leavingThePlace expects its emoji
        // and title, "🥖 Boulangerie", as the notification title.
        prefs.edit().putString("flutter.wt_events", "[{\"id\":9,\"title\":\"Boulangerie\",\"emoji\":\"🥖\"}]").commit();
        // setup() runs create, start and resume, so the channel handlers exist before the first
        // invokeMethod.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * A handler may answer after posting work, so idling the looper lets such answers land before
     * the reply is read. Replies that wait on fixes or on time stay unanswered until the test
     * supplies them.
     */
    private ChannelReply call(String method, Object arguments) {
        ChannelReply reply = activity.invokeMethod("wintime/location_reminder", method, arguments);
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    /**
     * Stamps the fix with the current wall and elapsed-realtime clocks. simulateLocation hands it
     * to the registered listeners, and the idle runs whatever they post to the main looper.
     */
    private void fix(double lat, double lng, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Schedules an "exit" reminder of 100 m, fires its start alarm and runs the service it starts. */
    private LocationReminderService startWatching() {
        // Reminder window: the start alarm is due 60 s from now, and the watch expires 1 h from
        // now.
        long now = System.currentTimeMillis();
        // Copied into a HashMap because Map.of is immutable and takes at most 10 pairs; this call
        // needs 11 keys.
        Map<String, Object> args = new HashMap<>(Map.of("id", "wt_loc_9", "lat", LAT, "lng", LNG, "refAccuracy", 10,
                "mode", "exit", "threshold", 100, "text", "Prends le pain", "eventId", 9));
        args.put("activateAtMillis", now + 60_000L);
        args.put("expireAtMillis", now + 3_600_000L);
        assertEquals(true, call("scheduleLocationReminderStart", args).result);
        // The start alarm must be set exactly at activateAtMillis.
        assertEquals(now + 60_000L, alarms.peekNextScheduledAlarm().getTriggerAtMs());

        // Firing sends the alarm's PendingIntent, and the idle lets its receiver start the
        // service. Robolectric only records started services, so the service is built here from
        // the recorded intent.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(LocationReminderService.class.getName(), start.getComponent().getClassName());
        // Runs onCreate, then onStartCommand with flags 0 and startId 1, as the system would.
        return Robolectric.buildService(LocationReminderService.class, start).create().startCommand(0, 1).get();
    }

    /**
     * Reminder ids recorded as fired, stored as a JSON string array; an absent key reads as "[]",
     * which gives an empty list.
     */
    private List<String> firedIds() throws Exception {
        org.json.JSONArray fired = new org.json.JSONArray(prefs.getString("flutter.wt_location_reminder_fired", "[]"));
        List<String> ids = new java.util.ArrayList<>();
        for (int i = 0; i < fired.length(); i++) ids.add(fired.getString(i));
        return ids;
    }

    @Test
    public void leavingThePlaceFiresTheReminderOnce() throws Exception {
        LocationReminderService service = startWatching();

        // About 1.1 km from the reference point, far past the 100 m exit threshold.
        fix(LAT + 0.01, LNG, 10f);

        Notification notification = shadowOf(notifications).getNotification(800_000_009);
        assertEquals("🥖 Boulangerie", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Prends le pain", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(List.of("wt_loc_9"), firedIds());
        // After firing, the service stops itself and leaves no alarm armed.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void aWatchdogRestartOfTheRunningServiceStillFiresOnce() throws Exception {
        // Fires the next scheduled alarm and delivers its intent to the same running instance as
        // startId 2, as a restart of a live service.
        LocationReminderService service = startWatching();
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);

        // About 333 m out: one exit must produce exactly one fired id.
        fix(LAT + 0.003, LNG, 10f);

        assertEquals(List.of("wt_loc_9"), firedIds());
        // No location listener may remain after firing, so the second start left no extra
        // registration behind.
        assertTrue(shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
    }

    /**
     * Under ExactAlarmRefusingShadow, the start alarm must still be set at activation time, fire,
     * and start the service.
     */
    @Test
    @Config(shadows = ExactAlarmRefusingShadow.class)
    public void withoutTheExactAlarmPermissionTheStartIsStillArmed() {
        // startWatching checks the start alarm's time, fires it and runs the service.
        startWatching();
    }

    @Test
    public void aFixInsideDoesNotFire() throws Exception {
        LocationReminderService service = startWatching();

        // 60 m away: under the 100 m threshold.
        fix(LAT + 0.00054, LNG, 10f);

        assertNull(shadowOf(notifications).getNotification(800_000_009));
        assertTrue(firedIds().isEmpty());
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aFixAfterExpiryStopsWithoutFiring() throws Exception {
        LocationReminderService service = startWatching();
        // Sets the watch's expiry on the live service to 1 ms ago, so the next fix finds the
        // window closed.
        service.expireAtMillis = System.currentTimeMillis() - 1L;

        // Far enough out to fire if the window were still open; instead the service stops without
        // notifying.
        fix(LAT + 0.01, LNG, 10f);

        assertNull(shadowOf(notifications).getNotification(800_000_009));
        assertTrue(firedIds().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void theWindowsEndStopsTracking() {
        LocationReminderService service = startWatching();

        // Advances the looper clock past the 1 h expiry set in startWatching, running any delayed
        // work due before then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61));

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void invalidScheduleArgumentsAnswerFalseAndAreLogged() {
        // Only an id, with no place, mode or window: the call answers false, adds a failure line
        // to the debug log, and arms no alarm.
        assertEquals(false, call("scheduleLocationReminderStart", Map.of("id", "wt_loc_9")).result);

        // The debug log comes back as a list; the newest entry is last.
        List<?> log = (List<?>) call("getLocationReminderDebugLog", null).result;
        assertTrue(log.get(log.size() - 1).toString().contains("ÉCHEC — arguments invalides"));
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void stabilizedLocationAnswersAtOnceWithAPreciseFix() {
        // The reply stays open until fixes arrive.
        ChannelReply reply = call("getCurrentLocationStabilized", null);

        // A 5 m fix answers at once, with accuracy given as a double.
        fix(LAT, LNG, 5f);

        assertEquals(Map.of("lat", LAT, "lng", LNG, "accuracy", 5.0), reply.result);
    }

    @Test
    public void stabilizedLocationAnswersTheMostPreciseFixAfterTenSeconds() {
        // Fixes of 20, 12 and 30 m, one per second, leave the reply open.
        ChannelReply reply = call("getCurrentLocationStabilized", null);
        // One fix a second, the request's interval.
        fix(LAT, LNG, 20f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        fix(LAT + 0.001, LNG, 12f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        fix(LAT, LNG, 30f);
        assertFalse(reply.answered);

        // Brings the time since the call to 10 s (1 + 1 + 8). The reply then holds the 12 m fix,
        // the one 0.001° north, not the latest one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));

        assertEquals(Map.of("lat", LAT + 0.001, "lng", LNG, "accuracy", 12.0), reply.result);
    }

    @Test
    public void stabilizedLocationWithoutPermissionAnswersNull() {
        // Denied after launch, so the call answers null at once without waiting for fixes.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ChannelReply reply = call("getCurrentLocationStabilized", null);
        assertTrue(reply.answered);
        assertNull(reply.result);
    }

    @Test
    public void afterBootExpiredRemindersAreFiredAndFutureOnesArmed() throws Exception {
        // Event 1 expired 1 s ago. Event 2 activates in 1 h and expires in 2 h. Its id and its
        // reminder id (wt_loc_2) are what the alarm intent is checked against.
        long now = System.currentTimeMillis();
        prefs.edit().putString("flutter.wt_events", "["
                + "{\"id\":1,\"locationReminderEnabled\":true,\"locationReminderExpireAtMillis\":" + (now - 1000L)
                + ",\"locationReminderLat\":" + LAT + ",\"locationReminderLng\":" + LNG + "},"
                + "{\"id\":2,\"locationReminderEnabled\":true,\"locationReminderExpireAtMillis\":" + (now + 7_200_000L)
                + ",\"locationReminderActivateAtMillis\":" + (now + 3_600_000L)
                + ",\"locationReminderLat\":" + LAT + ",\"locationReminderLng\":" + LNG + "}]").commit();

        // setClass makes the broadcast explicit, so it reaches LocationReminderBootReceiver
        // directly.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, LocationReminderBootReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();

        // The expired reminder is marked fired during boot handling, and the future one gets a
        // start alarm at its activation time carrying its id.
        assertEquals(List.of("wt_loc_1"), firedIds());
        ShadowAlarmManager.ScheduledAlarm start = alarms.peekNextScheduledAlarm();
        assertEquals(now + 3_600_000L, start.getTriggerAtMs());
        assertEquals("wt_loc_2", shadowOf(start.operation).getSavedIntent().getStringExtra("location_reminder_id"));
    }
}
