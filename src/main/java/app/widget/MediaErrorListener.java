/*
 * Error listener for the activity's alarm MediaPlayer: it releases the failing player, clears
 * activity.alarmPlayer and returns true to mark the error handled, so no completion callback
 * follows.
 */
package app.widget;

import com.elrolio.wintime.MainActivity;

public final class MediaErrorListener implements android.media.MediaPlayer.OnErrorListener {
	public final int kind;
	public final MainActivity activity;
	public MediaErrorListener(MainActivity activity, int kind) {
		this.kind = kind;
		this.activity = activity;
	}
	@Override
	public final boolean onError(android.media.MediaPlayer mp, int what, int extra) {
		switch (kind) {
			case 0 -> {
				try {
					mp.release();
				} catch (Exception ignored) {
				}
				activity.alarmPlayer = null;
				return true;
			}
			default -> {
				try {
					mp.release();
				} catch (Exception ignored) {
				}
				activity.alarmPlayer = null;
				return true;
			}
		}
	}
}
