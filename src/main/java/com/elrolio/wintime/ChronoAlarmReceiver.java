/*
 * Handles the broadcast sent when a chrono ends. Under a short partial wake lock it reads the
 * chrono's extras with defaults and makes sure the high-importance alarm channel exists. It then
 * posts an ongoing notification: tapping it, or its full-screen intent, opens
 * ChronoFullScreenActivity with the same extras, and its button opens that activity with only the
 * id and a stop-only flag. When full screen is requested it also tries to start the activity
 * directly. The notification id works out to 820000 plus the chrono id, the value
 * ChronoFullScreenActivity.stopAlarm cancels, so the two must change together.
 */
package com.elrolio.wintime;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import app.widget.NotificationBuilders;

import java.util.Objects;

public final class ChronoAlarmReceiver extends BroadcastReceiver {
    /**
     * Added to 820000 + chronoId by ChronoFullScreenActivity when it cancels the notification; at
     * 0 it keeps that id equal to the one posted in onReceive.
     */
    public static final int defaultRequestCode = 0;

    /**
     * Runs only on API 26 and later, where channels exist, and creates the channel only when none
     * with this id is registered yet. An app cannot change a channel's sound or vibration once the
     * channel exists, so edits to these settings do not reach devices that already have this id.
     */
    public static void ensureNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= 26) {
            Object systemService = context.getSystemService("notification");
            NotificationManager notificationManager = (NotificationManager) systemService;
            NotificationChannel existingChannel = notificationManager.getNotificationChannel("wintime_chrono_alarm_v1");
            if (existingChannel == null) {
                // Points at the raw resource wt_alarm in this package; ChronoFullScreenActivity
                // looks up the same resource by name for its in-app playback.
                Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/wt_alarm");
                NotificationChannel channel = new NotificationChannel("wintime_chrono_alarm_v1", "WinTime Chrono", NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription("Alarmes de fin des chronos WinTime");
                channel.enableLights(true);
                channel.setLightColor(Color.RED);
                channel.enableVibration(true);
                // Alarm usage makes the channel sound play on the alarm stream rather than the
                // notification stream.
                channel.setSound(soundUri, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Any other action is ignored. All work runs synchronously inside this call, so the wake lock
     * only needs to cover building and posting the notification; the finally block releases it
     * even when a step throws.
     */
    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        PowerManager.WakeLock wakeLock;
        if (Objects.equals(intent.getAction(), "com.elrolio.wintime.ACTION_CHRONO_ALARM")) {
            try {
                Object systemService = context.getSystemService("power");
                // The lock is not reference-counted and times out after 120 s, so one release
                // frees it, and it lapses by itself if release is never reached. If acquiring
                // fails, the alarm still goes ahead without a lock.
                PowerManager.WakeLock newWakeLock = ((PowerManager) systemService).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WinTime:ChronoAlarmReceiverWakeLock");
                newWakeLock.setReferenceCounted(false);
                newWakeLock.acquire(120 * 1000L);
                wakeLock = newWakeLock;
            } catch (Exception e) {
                wakeLock = null;
            }
            try {
                // A missing id gives -1, which yields request codes 729999 and 739999 and
                // notification id 819999; the activity's cancel still matches that id.
                int chronoId = intent.getIntExtra("chrono_id", -1);
                String chronoName = intent.getStringExtra("chrono_name");
                if (chronoName == null) {
                    chronoName = "Chrono";
                }
                int durationSeconds = intent.getIntExtra("duration_seconds", 0);
                // A missing end time falls back to the moment the broadcast arrives, which is then
                // what the activity shows.
                long endAtMillis = intent.getLongExtra("end_at_millis", System.currentTimeMillis());
                // full_screen is not forwarded to the activity; it only decides whether the
                // full-screen intent is attached and whether the activity is started from here.
                boolean fullScreen = intent.getBooleanExtra("full_screen", true);
                boolean vibration = intent.getBooleanExtra("vibration", true);
                String soundName = intent.getStringExtra("sound_name");
                if (soundName == null) {
                    soundName = "Par d\u00e9faut";
                }
                float soundVolume = intent.getFloatExtra("volume", 1.0f);
                int ringMaxSeconds = intent.getIntExtra("ring_duration_seconds", 60);
                ensureNotificationChannel(context);
                Intent fullIntentOpen = new Intent(context, ChronoFullScreenActivity.class);
                fullIntentOpen.addFlags(872415232);
                fullIntentOpen.putExtra("chrono_id", chronoId);
                fullIntentOpen.putExtra("chrono_name", chronoName);
                fullIntentOpen.putExtra("duration_seconds", durationSeconds);
                fullIntentOpen.putExtra("end_at_millis", endAtMillis);
                fullIntentOpen.putExtra("vibration", vibration);
                fullIntentOpen.putExtra("sound_name", soundName);
                fullIntentOpen.putExtra("volume", soundVolume);
                fullIntentOpen.putExtra("ring_duration_seconds", ringMaxSeconds);
                // Request codes are offset per chrono, 730000 + id for opening and 740000 + id for
                // stopping. This keeps each chrono's PendingIntents distinct, so chrono 3's intent
                // does not replace chrono 4's, and it keeps the open and stop intents of one
                // chrono apart.
                PendingIntent contentIntent = PendingIntent.getActivity(context, 730000 + chronoId, fullIntentOpen, 201326592);
                Intent stopIntentOpen = new Intent(context, ChronoFullScreenActivity.class);
                stopIntentOpen.addFlags(335544320);
                stopIntentOpen.putExtra("chrono_id", chronoId);
                // stop_only makes the activity tear down the alarm, cancel this notification and
                // finish without building its screen.
                stopIntentOpen.putExtra("stop_only", true);
                PendingIntent stopIntent = PendingIntent.getActivity(context, 740000 + chronoId, stopIntentOpen, 201326592);
                Notification notification = null;
                // Both branches build the same notification. API 26 and later go through
                // NotificationBuilders.createBuilder, while older versions use the plain
                // constructor, which takes no channel.
                if (Build.VERSION.SDK_INT >= 26) {
                    Notification.Builder builder = NotificationBuilders.createBuilder(context)
                            .setSmallIcon(context.getApplicationInfo().icon)
                            .setContentTitle("WinTime Chrono")
                            .setContentText(chronoName + " est terminé")
                            .setCategory("alarm")
                            .setPriority(Notification.PRIORITY_MAX)
                            .setVisibility(Notification.VISIBILITY_PUBLIC)
                            .setOngoing(true)
                            .setAutoCancel(false)
                            .setContentIntent(contentIntent)
                            .addAction(context.getApplicationInfo().icon, "Arrêter", stopIntent);
                    if (fullScreen) {
                        builder.setFullScreenIntent(contentIntent, true);
                    }
                    notification = builder.build();
                } else {
                    Notification.Builder builder = new Notification.Builder(context)
                            .setSmallIcon(context.getApplicationInfo().icon)
                            .setContentTitle("WinTime Chrono")
                            .setContentText(chronoName + " est terminé")
                            .setCategory("alarm")
                            .setPriority(Notification.PRIORITY_MAX)
                            .setVisibility(Notification.VISIBILITY_PUBLIC)
                            .setOngoing(true)
                            .setAutoCancel(false)
                            .setContentIntent(contentIntent)
                            .addAction(context.getApplicationInfo().icon, "Arrêter", stopIntent);
                    if (fullScreen) {
                        builder.setFullScreenIntent(contentIntent, true);
                    }
                    notification = builder.build();
                }
                Object systemService2 = context.getSystemService("notification");
                NotificationManager notificationManager = (NotificationManager) systemService2;
                // 780000 + chronoId + 40000 equals 820000 + chronoId, for example 820005 for
                // chrono 5, which matches the id ChronoFullScreenActivity.stopAlarm cancels.
                notificationManager.notify(780000 + chronoId + 40000, notification);
                if (fullScreen) {
                    try {
                        // The system can refuse an activity start made from the background. The
                        // failure is swallowed because the full-screen intent on the notification
                        // remains as a route to the screen.
                        context.startActivity(fullIntentOpen);
                    } catch (Exception e) {
                    }
                }
            } finally {
                try {
                    if (wakeLock != null && wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                } catch (Exception e) {
                }
            }
        }
    }
}
