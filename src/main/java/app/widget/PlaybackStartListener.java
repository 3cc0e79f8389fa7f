package app.widget;

import android.media.MediaPlayer;

import com.elrolio.wintime.ChronoFullScreenActivity;
import com.elrolio.wintime.MainActivity;

public final class PlaybackStartListener implements MediaPlayer.OnPreparedListener {

    public final int mode;

    public PlaybackStartListener(int i) {
        this.mode = i;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        switch (this.mode) {
            case 0:
                int i = ChronoFullScreenActivity.placeholderRequestCode;
                mediaPlayer.start();
                break;
            case 1:
                int i2 = MainActivity.resultCode;
                mediaPlayer.start();
                break;
            default:
                int i3 = MainActivity.resultCode;
                mediaPlayer.start();
                break;
        }
    }
}
