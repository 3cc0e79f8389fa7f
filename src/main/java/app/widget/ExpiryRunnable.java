package app.widget;

import com.elrolio.wintime.ChronoFullScreenActivity;
import com.elrolio.wintime.LocationReminderService;

/**
 * Runs when a time limit is reached. Kind 3: the chrono screen's ring time is up, so it stops the
 * alarm and closes. Kind 4: the location reminder's window is over, so tracking stops.
 */
public final class ExpiryRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public ExpiryRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 3:
                ChronoFullScreenActivity activity = (ChronoFullScreenActivity) this.target;
                activity.stopAlarm();
                activity.finish();
                break;
            default:
                ((LocationReminderService) this.target).stopTracking();
                break;
        }
    }
}
