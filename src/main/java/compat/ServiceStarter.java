package compat;

import android.content.Context;
import android.content.Intent;

public final class ServiceStarter {
    private ServiceStarter() {
    }

    /** Starts a service that must call startForeground promptly (API 26+). */
    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
