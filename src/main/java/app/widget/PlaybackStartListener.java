/*
 * Starts a MediaPlayer as soon as it finishes preparing. Every mode value, including unlisted
 * ones, leads to the same start call, so mode changes nothing here.
 */
package app.widget;

import android.media.MediaPlayer;

public final class PlaybackStartListener implements MediaPlayer.OnPreparedListener {

    public final int mode;

    public PlaybackStartListener(int mode) {
        this.mode = mode;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        switch (this.mode) {
            case 0:
                mediaPlayer.start();
                break;
            case 1:
                mediaPlayer.start();
                break;
            default:
                mediaPlayer.start();
                break;
        }
    }
}
