/*
 * Shows the alarm screen for a finished chrono over the lock screen, loops the wt_alarm sound and
 * runs a repeating vibration. onCreate first reads the extras into the instance fields. For a
 * stop-only intent it then stops at once; otherwise it takes a wake lock, builds the layout,
 * starts playback and vibration, and posts a timeout. stopAlarm is the single teardown used by the
 * stop path, by a playback setup failure and by onDestroy: it releases the player, vibrator and
 * wake lock and cancels the notification posted by ChronoAlarmReceiver.
 */
package com.elrolio.wintime;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.widget.ChronoClickListener;
import app.widget.ExpiryRunnable;
import app.widget.PlaybackErrorListener;
import app.widget.PlaybackStartListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class ChronoFullScreenActivity extends Activity {
    /**
     * These fields hold the extras last read by readIntentExtras, and their defaults match the
     * ones ChronoAlarmReceiver uses for missing extras.
     */
    public int chronoId = -1;
    public String chronoName = "Chrono";
    public int durationSeconds = 0;
    public long endAtMillis = 0;
    public boolean vibrationEnabled = true;

    public MediaPlayer mediaPlayer;
    public PowerManager.WakeLock wakeLock;
    public Vibrator vibrator;
    public int ringDurationSeconds = 60;

    /**
     * Falls back field by field to the same defaults when the intent is null. The ring duration is
     * stored as given; the 10 s minimum is applied where it is used.
     */
    public final void readIntentExtras(Intent intent) {
        this.chronoId = intent != null ? intent.getIntExtra("chrono_id", -1) : -1;
        String name = intent != null ? intent.getStringExtra("chrono_name") : null;
        this.chronoName = name != null ? name : "Chrono";
        this.durationSeconds = intent != null ? intent.getIntExtra("duration_seconds", 0) : 0;
        this.endAtMillis = intent != null ? intent.getLongExtra("end_at_millis", System.currentTimeMillis()) : System.currentTimeMillis();
        this.vibrationEnabled = intent != null ? intent.getBooleanExtra("vibration", true) : true;
        this.ringDurationSeconds = intent != null ? intent.getIntExtra("ring_duration_seconds", 60) : 60;
    }

    /**
     * Each resource is released in its own try block, so a failure with one still lets the others
     * go. The player field is cleared in finally, so a repeated call finds no player to release
     * again.
     */
    public final void stopAlarm() {
        try {
            MediaPlayer player = this.mediaPlayer;
            if (player != null) {
                // stop is skipped unless the player is playing, while release is attempted either
                // way.
                if (player.isPlaying()) {
                    player.stop();
                }
                player.release();
            }
        } catch (Exception e) {
        } finally {
            this.mediaPlayer = null;
        }
        try {
            Vibrator vib = this.vibrator;
            if (vib != null) vib.cancel();
        } catch (Exception e) {
        }
        try {
            PowerManager.WakeLock wl = this.wakeLock;
            if (wl != null && wl.isHeld()) {
                PowerManager.WakeLock wl2 = this.wakeLock;
                if (wl2 != null) wl2.release();
            }
        } catch (Exception e) {
        }
        this.wakeLock = null;
        try {
            Object systemService = getSystemService("notification");
            NotificationManager notificationManager = (NotificationManager) systemService;
            // 0 + 820000 + chronoId is the id ChronoAlarmReceiver posted with, so this removes the
            // ongoing alarm notification, for example 820005 for chrono 5.
            notificationManager.cancel(ChronoAlarmReceiver.defaultRequestCode + 820000 + this.chronoId);
        } catch (Exception e) {
        }
    }

    /**
     * Extras are read before the stop_only check and before the wake lock and layout, because the
     * notification id, the ring duration and all displayed values come from them.
     */
    @Override // android.app.Activity
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both calls exist from API 27; the flags below cover older versions.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        getWindow().addFlags(6815872);
        readIntentExtras(getIntent());

        Intent intent = getIntent();
        // A stop-only launch comes from the notification's stop action. It tears down whatever
        // this instance holds and cancels the notification, then finishes before any sound,
        // vibration or view is set up.
        if (intent != null && intent.getBooleanExtra("stop_only", false)) {
            stopAlarm();
            finish();
            return;
        }

        try {
            Object systemService = getSystemService("power");
            PowerManager.WakeLock newWakeLock = ((PowerManager) systemService).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WinTime:ChronoFullScreenWakeLock");
            newWakeLock.setReferenceCounted(false);
            int ringSeconds = this.ringDurationSeconds;
            // The lock lasts the ring time, raised to at least 10 s, plus a 30 s margin. For
            // example, 60 s gives 90000 ms and 5 s gives 40000 ms.
            newWakeLock.acquire(((ringSeconds < 10 ? 10 : ringSeconds) + 30) * 1000L);
            this.wakeLock = newWakeLock;
        } catch (Exception e) {
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(36, 48, 36, 48);
        root.setBackgroundColor(-13866353);

        TextView title = new TextView(this);
        title.setText(this.chronoName);
        title.setTextColor(Color.WHITE);
        title.setTextSize(34.0f);
        title.setGravity(Gravity.CENTER);

        TextView status = new TextView(this);
        status.setText("Chrono terminé");
        status.setTextColor(-2035462);
        status.setTextSize(20.0f);
        status.setGravity(Gravity.CENTER);

        TextView duration = new TextView(this);
        int durationSeconds = this.durationSeconds;
        // Splits the total into hours, minutes and seconds, so 3725 s shows as 01:02:05. Hours are
        // not wrapped at 24.
        int hours = durationSeconds / 3600;
        int minutes = (durationSeconds % 3600) / 60;
        int seconds = durationSeconds % 60;
        String format = String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
        duration.setText("Durée initiale : " + format);
        duration.setTextColor(Color.WHITE);
        duration.setTextSize(18.0f);
        duration.setGravity(Gravity.CENTER);

        TextView end = new TextView(this);
        long endAtMillis = this.endAtMillis;
        String time;
        // If formatting the end time throws, a dashed placeholder is shown instead.
        try {
            time = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date(endAtMillis));
        } catch (Exception e) {
            time = "--:--:--";
        }
        end.setText("Heure de fin estimée : " + time);
        end.setTextColor(Color.WHITE);
        end.setTextSize(18.0f);
        end.setGravity(Gravity.CENTER);

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.CENTER);
        buttons.setPadding(0, 40, 0, 0);

        Button stopButton = new Button(this);
        stopButton.setText("Arrêter");
        stopButton.setOnClickListener(new ChronoClickListener(this, 0));
        Button snoozeButton = new Button(this);
        snoozeButton.setText("Répéter");
        snoozeButton.setOnClickListener(new ChronoClickListener(this, 1));

        // Zero width with weight 1 on each button splits the row evenly, and the two 12 px margins
        // leave 24 px between the buttons.
        LinearLayout.LayoutParams stopParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        stopParams.setMarginEnd(12);
        buttons.addView(stopButton, stopParams);
        LinearLayout.LayoutParams snoozeParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        snoozeParams.setMarginStart(12);
        buttons.addView(snoozeButton, snoozeParams);

        root.addView(title, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        root.addView(status, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        root.addView(duration, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        root.addView(end, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        root.addView(buttons, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setContentView(root);

        // --- Lecture du son ---
        try {
            // The resource is looked up by name, so a missing one yields 0 and skips playback
            // instead of throwing; vibration still runs.
            int resId = getResources().getIdentifier("wt_alarm", "raw", getPackageName());
            if (resId != 0) {
                AssetFileDescriptor afd = getResources().openRawResourceFd(resId);
                if (afd != null) {
                    MediaPlayer player = new MediaPlayer();
                    player.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build());
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    // The descriptor is closed as soon as setDataSource returns, which MediaPlayer
                    // allows.
                    afd.close();
                    player.setLooping(true);
                    player.setOnPreparedListener(new PlaybackStartListener(0));
                    player.setOnErrorListener(new PlaybackErrorListener(0, this));
                    // Preparation runs asynchronously and nothing here calls start. The player is
                    // stored right away, so stopAlarm can release it even while it is still
                    // preparing.
                    player.prepareAsync();
                    this.mediaPlayer = player;

                    // timeout durée max
                    getWindow().getDecorView().postDelayed(new ExpiryRunnable(3, this),
                        (this.ringDurationSeconds < 10 ? 10 : this.ringDurationSeconds) * 1000L);
                }
            }
        } catch (Exception e) {
            // A failure anywhere in playback setup tears everything down, including the wake lock
            // and the notification. The vibration block below still runs afterwards and can start
            // vibrating.
            stopAlarm();
        }

        // --- Vibration ---
        if (this.vibrationEnabled) {
            try {
                Object vibratorService = getSystemService("vibrator");
                this.vibrator = (Vibrator) vibratorService;
                // The pattern starts at once with 700 ms on, 350 ms off, 700 ms on and 350 ms off.
                // Repeat index 0 loops the whole pattern until vibrator.cancel runs in stopAlarm.
                long[] pattern = {0, 700, 350, 700, 350};
                int repeatIndex = 0;
                if (Build.VERSION.SDK_INT >= 26) {
                    this.vibrator.vibrate(VibrationEffect.createWaveform(pattern, repeatIndex));
                } else {
                    this.vibrator.vibrate(pattern, repeatIndex);
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        // Stores the new intent and rereads the fields for a launch delivered to this instance. It
        // does not restart sound or vibration or rebuild the views.
        super.onNewIntent(intent);
        super.setIntent(intent);
        readIntentExtras(intent);
    }

    @Override
    public final void onDestroy() {
        // Leaving the screen by any path stops the ringing and clears the notification.
        stopAlarm();
        super.onDestroy();
    }
}
