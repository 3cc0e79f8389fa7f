/*
 * Calls MainActivity's alarm-audio, keyboard and widget channels as the Dart side does, then
 * checks the Android effects. Alarm tests watch the activity's alarmPlayer and wakeLock fields. A
 * start creates a looping player and holds a wake lock, and a repeat start keeps the player that
 * is already playing. A start while a player is still preparing releases the older one. Stop, or a
 * player error, releases the player and clears the fields. E-mail and keyboard calls are judged by
 * their replies and by the activities they start.
 */
package com.elrolio.wintime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import reply.ChannelReply;

/** wintime/alarm_audio, wintime/keyboard and wintime/widget's support e-mail, as the Dart side calls them. */
@RunWith(RobolectricTestRunner.class)
public class PlatformChannelsTest {
    private MainActivity activity;

    @Before
    public void launch() {
        // ShadowMediaPlayer needs media info for any source: 1000 ms long with a preparation delay
        // of 0, so preparation completes when the looper idles.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The idle runs the player's preparation callbacks, so after call() a started player is
     * already playing.
     */
    private ChannelReply call(String channel, String method, Object arguments) {
        ChannelReply reply = activity.invokeMethod(channel, method, arguments);
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    @Test
    public void alarmSoundPlaysUntilStopped() {
        // "final" has no sound of its own: it falls back to wt_alarm.
        assertEquals(true, call("wintime/alarm_audio", "startAlarmSound", Map.of("alarmPhase", "final")).result);
        MediaPlayer player = activity.alarmPlayer;
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        assertTrue(activity.wakeLock.isHeld());

        // A second start while playing, even without a phase, reuses the same player.
        call("wintime/alarm_audio", "startAlarmSound", null);
        assertSame(player, activity.alarmPlayer);

        assertEquals(true, call("wintime/alarm_audio", "stopAlarmSound", null).result);
        assertNull(activity.alarmPlayer);
        assertNull(activity.wakeLock);
        // END means release() was called on the player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void aStartWhileTheFirstPlayerPreparesReleasesIt() throws Exception {
        // Called without idling, so this player is still preparing when the next start arrives.
        activity.invokeMethod("wintime/alarm_audio", "startAlarmSound", null);
        MediaPlayer preparing = activity.alarmPlayer;
        call("wintime/alarm_audio", "startAlarmSound", Map.of("alarmPhase", "final"));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(preparing).getState());

        call("wintime/alarm_audio", "stopAlarmSound", null);
        // createTempFile creates the file, so the path exists even though the file is empty.
        File tone = File.createTempFile("tone", ".wav");
        activity.invokeMethod("wintime/alarm_audio", "startAlarmSoundFile", Map.of("path", tone.getPath()));
        preparing = activity.alarmPlayer;
        call("wintime/alarm_audio", "startAlarmSoundFile", Map.of("path", tone.getPath()));
        // The second file start releases the preparing player, and the new player plays.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(preparing).getState());
        assertTrue(activity.alarmPlayer.isPlaying());
    }

    @Test
    public void playerErrorReleasesAndClearsThePlayer() {
        call("wintime/alarm_audio", "startAlarmSound", null);
        MediaPlayer player = activity.alarmPlayer;

        // An error reported by the player must release it and clear the field, leaving no player
        // or wake lock to stop.
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);

        assertNull(activity.alarmPlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void alarmSoundFilePlaysOnlyAnExistingFile() throws Exception {
        // A missing file still answers true, but creates no player and takes no wake lock.
        assertEquals(true, call("wintime/alarm_audio", "startAlarmSoundFile", Map.of("path", "/no/such/tone.mp3")).result);
        assertNull(activity.alarmPlayer);
        assertNull(activity.wakeLock);

        File tone = File.createTempFile("tone", ".wav");
        Files.write(tone.toPath(), new byte[] {1, 2, 3});
        call("wintime/alarm_audio", "startAlarmSoundFile", Map.of("path", tone.getPath()));
        assertTrue(activity.alarmPlayer.isPlaying());
    }

    @Test
    public void hideKeyboardInstantAnswersTrue() {
        assertEquals(true, call("wintime/keyboard", "hideKeyboardInstant", null).result);
    }

    @Test
    public void supportEmailOpensAMailtoWithTheEncodedSubject() {
        call("wintime/widget", "openSupportEmail", Map.of("email", "a@b.fr", "subject", "Bug & idée"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The subject is percent-encoded: space becomes %20, & becomes %26, and é becomes its
        // UTF-8 bytes %C3%A9.
        assertEquals("mailto:a@b.fr?subject=Bug%20%26%20id%C3%A9e", mail.getDataString());

        // Without arguments, the call still answers true and falls back to a default recipient and
        // the subject "WinTime".
        assertEquals(true, call("wintime/widget", "openSupportEmail", null).result);
        assertEquals("mailto:contact@mail.example?subject=WinTime", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        // The channel is registered but the method is unknown, so the reply is notImplemented.
        assertTrue(call("wintime/widget", "noSuchMethod", null).notImplemented);
    }
}
