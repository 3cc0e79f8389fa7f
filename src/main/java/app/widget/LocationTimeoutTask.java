package app.widget;

import channel.ChannelResult;

import com.elrolio.wintime.MainActivity;

import fusedlocation.FusedLocationClient;
import refs.FlagHolder;
import refs.ObjectHolder;

/**
 * Ends a current-location request when its time is up, with the most precise fix kept so far.
 * MainActivity.finishLocationRequest does nothing if a stable fix already answered.
 */
public final class LocationTimeoutTask implements Runnable {
    public final int kind;
    public final FlagHolder finished;
    public final ObjectHolder callbackHolder;
    public final ObjectHolder locationHolder;
    public final ChannelResult result;
    public final FusedLocationClient client;

    public LocationTimeoutTask(FlagHolder finished, ObjectHolder callbackHolder, ObjectHolder locationHolder,
                               ChannelResult result, FusedLocationClient client, int kind) {
        this.kind = kind;
        this.finished = finished;
        this.callbackHolder = callbackHolder;
        this.locationHolder = locationHolder;
        this.result = result;
        this.client = client;
    }

    @Override
    public final void run() {
        MainActivity.finishLocationRequest(client, finished, callbackHolder, locationHolder, result);
    }
}
