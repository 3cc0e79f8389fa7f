/*
 * Handles clicks on the full-screen chrono alarm screen, with the behaviour chosen by mode. Mode 0
 * only silences the alarm and closes the activity. Any other mode first arms a broadcast to
 * ChronoAlarmReceiver that fires one full duration later and carries the chrono's settings, then
 * silences and closes the same way. All state is read from the activity's fields at click time.
 */
package app.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import com.elrolio.wintime.ChronoAlarmReceiver;
import com.elrolio.wintime.ChronoFullScreenActivity;

public final class ChronoClickListener implements View.OnClickListener {

    public final int mode;
    public final ChronoFullScreenActivity activity;

    public ChronoClickListener(ChronoFullScreenActivity chronoFullScreenActivity, int mode) {
        this.mode = mode;
        this.activity = chronoFullScreenActivity;
    }

    @Override
    public final void onClick(View clickedView) {
        switch (this.mode) {
            case 0:
                this.activity.stopAlarm();
                this.activity.finish();
                break;
            default:
                ChronoFullScreenActivity chronoFullScreenActivity = this.activity;
                // A chrono without a positive id or duration is not rescheduled, but the alarm is
                // still stopped and the screen closed below.
                if (chronoFullScreenActivity.chronoId > 0 && chronoFullScreenActivity.durationSeconds > 0) {
                    try {
                        // The duration is widened to long before multiplying; for example, 90
                        // seconds gives now plus 90000 ms.
                        long nextPhaseTime = System.currentTimeMillis() + (((long) chronoFullScreenActivity.durationSeconds) * 1000);
                        Intent intent = new Intent(chronoFullScreenActivity, ChronoAlarmReceiver.class);
                        intent.setAction("com.elrolio.wintime.ACTION_CHRONO_ALARM");
                        intent.putExtra("chrono_id", chronoFullScreenActivity.chronoId);
                        intent.putExtra("chrono_name", chronoFullScreenActivity.chronoName);
                        intent.putExtra("duration_seconds", chronoFullScreenActivity.durationSeconds);
                        intent.putExtra("end_at_millis", nextPhaseTime);
                        intent.putExtra("full_screen", true);
                        intent.putExtra("vibration", chronoFullScreenActivity.vibrationEnabled);
                        intent.putExtra("ring_duration_seconds", chronoFullScreenActivity.ringDurationSeconds);
                        // The request code offsets the chrono id by 720000, so each chrono id maps
                        // to its own broadcast slot.
                        PendingIntent broadcast = PendingIntent.getBroadcast(chronoFullScreenActivity, chronoFullScreenActivity.chronoId + 720000, intent, 201326592);
                        AlarmManager alarmManager = (AlarmManager) chronoFullScreenActivity.getSystemService("alarm");
                        // Type 0 is RTC_WAKEUP: wall-clock time that wakes the device, and it
                        // still fires in Doze. Android 12+ without the exact-alarm permission
                        // would throw, so an inexact alarm is armed instead.
                        if (Build.VERSION.SDK_INT >= 31 && !alarmManager.canScheduleExactAlarms()) {
                            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextPhaseTime, broadcast);
                        } else {
                            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextPhaseTime, broadcast);
                        }
                    } catch (Exception e) {
                    }
                }
                // Reached whether scheduling succeeded or threw, so the screen always closes after
                // a click in this mode.
                this.activity.stopAlarm();
                this.activity.finish();
                break;
        }
    }
}
