package app.widget;

import android.media.MediaPlayer;

import com.elrolio.wintime.ChronoFullScreenActivity;

/**
 * Error listener of the chrono screen's player: releases it and clears mediaPlayer. Returning true
 * marks the error handled, so the completion listener is not called.
 */
public final class PlaybackErrorListener implements MediaPlayer.OnErrorListener {
    public final int kind;
    public final ChronoFullScreenActivity activity;

    public PlaybackErrorListener(int kind, ChronoFullScreenActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        try {
            // Release failures are ignored so the field is still cleared.
            mp.release();
        } catch (Exception ignored) {
        }
        this.activity.mediaPlayer = null;
        return true;
    }
}
