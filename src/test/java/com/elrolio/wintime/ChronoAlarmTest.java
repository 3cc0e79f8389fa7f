/*
 * Robolectric tests that drive the chrono end alarm from start to finish. They schedule it through
 * the wintime/chrono_alarm channel on MainActivity, fire it from the shadowed AlarmManager, and
 * open the full-screen activity the receiver starts. They then press its buttons or let time pass.
 * The main looper is idled after each step because broadcasts and delayed tasks only run when it
 * is idled. Media playback is shadowed, so the player's state is read straight from
 * chrono.mediaPlayer.
 */
package com.elrolio.wintime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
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
import org.robolectric.shadows.ShadowMediaPlayer;

/** Chrono end alarm: scheduled on wintime/chrono_alarm, it rings, shows its screen, stops and repeats. */
@RunWith(RobolectricTestRunner.class)
public class ChronoAlarmTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow records alarms so they can be peeked and fired at will instead of waited for.
     */
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private MainActivity activity;

    @Before
    public void launch() {
        // Every media source reports 600000 ms, so the ringtone outlasts the 30 s ring window and
        // is still playing when checked.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Object schedule(Long endAtMillis) {
        // Chrono 5 lasts 90 s and rings for 30 s. Map.of is immutable, so it is copied into a
        // HashMap before endAtMillis can be added.
        Map<String, Object> args = new HashMap<>(Map.of("id", 5, "name", "Pâtes", "durationSeconds", 90, "ringDurationSeconds", 30));
        if (endAtMillis != null) args.put("endAtMillis", endAtMillis);
        return activity.invokeMethod("wintime/chrono_alarm", "scheduleChronoEndAlarm", args).result;
    }

    /** Fires the armed alarm and opens the screen that the receiver starts. */
    private ChronoFullScreenActivity ring() {
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records the started activity instead of launching it, so the test builds
        // that activity itself from the same intent.
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(ChronoFullScreenActivity.class.getName(), screen.getComponent().getClassName());
        ChronoFullScreenActivity chrono = Robolectric.buildActivity(ChronoFullScreenActivity.class, screen).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return chrono;
    }

    private static void collect(View view, List<TextView> into) {
        if (view instanceof TextView) into.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), into);
        }
    }

    private static TextView find(ChronoFullScreenActivity chrono, String text) {
        List<TextView> views = new ArrayList<>();
        collect(chrono.getWindow().getDecorView(), views);
        for (TextView view : views) if (view.getText().toString().equals(text)) return view;
        throw new AssertionError("no view shows " + text);
    }

    @Test
    public void scheduledAlarmRingsWithNotificationAndScreenUntilStopped() {
        // The trigger time is expected to equal endAt exactly, not a value recomputed from the
        // duration.
        long endAt = System.currentTimeMillis() + 90_000L;
        assertEquals(true, schedule(endAt));
        assertEquals(endAt, alarms.peekNextScheduledAlarm().getTriggerAtMs());

        ChronoFullScreenActivity chrono = ring();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(notifications).getNotification(820005);
        assertEquals("Pâtes est terminé", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        find(chrono, "Pâtes");
        find(chrono, "Chrono terminé");
        // The 90-second duration is formatted as 00:01:30.
        find(chrono, "Durée initiale : 00:01:30");
        assertTrue(chrono.mediaPlayer.isPlaying());

        // Arrêter must stop and release the player, cancel the notification and finish the screen.
        find(chrono, "Arrêter").performClick();
        assertTrue(chrono.isFinishing());
        assertNull(chrono.mediaPlayer);
        assertNull(shadowOf(notifications).getNotification(820005));
    }

    @Test
    public void repeatArmsTheNextAlarmOneDurationFromNow() {
        schedule(System.currentTimeMillis() + 1000L);
        ChronoFullScreenActivity chrono = ring();

        long before = System.currentTimeMillis();
        find(chrono, "Répéter").performClick();

        long next = alarms.peekNextScheduledAlarm().getTriggerAtMs();
        // The click time can't be observed, so next is bracketed: it must fall between before + 90
        // s and the clock read afterwards + 90 s.
        assertTrue(next >= before + 90_000L && next <= System.currentTimeMillis() + 90_000L);
        assertTrue(chrono.isFinishing());
    }

    @Test
    @Config(shadows = ExactAlarmRefusingShadow.class)
    public void withoutTheExactAlarmPermissionScheduleAndRepeatStillArm() {
        // Under ExactAlarmRefusingShadow, the exact call throws, yet both scheduling and repeat
        // must still leave an alarm armed.
        long endAt = System.currentTimeMillis() + 1000L;
        assertEquals(true, schedule(endAt));
        ChronoFullScreenActivity chrono = ring();

        find(chrono, "Répéter").performClick();

        // Repeat happens no earlier than endAt − 1000 ms, so the next trigger is at least that
        // time plus 90000 ms, which is endAt + 89000.
        assertTrue(alarms.peekNextScheduledAlarm().getTriggerAtMs() >= endAt + 89_000L);
    }

    @Test
    public void ringStopsByItselfWhenItsTimeIsUp() {
        schedule(System.currentTimeMillis() + 1000L);
        ChronoFullScreenActivity chrono = ring();

        // Advancing the looper by the 30 s ring time runs the delayed task that stops the alarm
        // and closes the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));

        assertTrue(chrono.isFinishing());
        assertNull(chrono.mediaPlayer);
    }

    @Test
    public void stopOnlyIntentClosesAtOnce() {
        Intent stop = new Intent(app, ChronoFullScreenActivity.class).putExtra("chrono_id", 5).putExtra("stop_only", true);
        // Only create runs: a stop_only intent must finish the screen during onCreate, before any
        // player exists.
        ChronoFullScreenActivity chrono = Robolectric.buildActivity(ChronoFullScreenActivity.class, stop).create().get();
        assertTrue(chrono.isFinishing());
        assertNull(chrono.mediaPlayer);
    }

    @Test
    public void cancelRemovesTheArmedAlarm() {
        schedule(System.currentTimeMillis() + 60_000L);
        // Cancelling with the same id 5 must remove the alarm armed just before.
        assertEquals(true, activity.invokeMethod("wintime/chrono_alarm", "cancelChronoAlarm", Map.of("id", 5)).result);
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void scheduleWithoutEndTimeArmsNothing() {
        // Without endAtMillis the call still answers true but arms nothing.
        assertEquals(true, schedule(null));
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
