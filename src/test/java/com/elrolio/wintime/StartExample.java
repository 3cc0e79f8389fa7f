package com.elrolio.wintime;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import reply.ChannelReply;

/**
 * The README's start: launches MainActivity as the launcher does, then sends one call on a channel
 * as the Flutter side would, and prints the reply.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ChannelReply reply = activity.invokeMethod("wintime/alarm_audio", "canUseFullScreenIntent", null);
        System.out.println("wintime/alarm_audio canUseFullScreenIntent -> " + reply);
    }
}
