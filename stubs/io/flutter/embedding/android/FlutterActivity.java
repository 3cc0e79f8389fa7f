package io.flutter.embedding.android;

import android.app.Activity;

import channel.ChannelCall;
import channel.ChannelCallHandler;

import java.util.HashMap;
import java.util.Map;

import reply.ChannelReply;

/**
 * Stand-in for the Flutter engine's host activity (the engine is not on this machine). It keeps one
 * ChannelCallHandler per channel name, and lets the Dart side's part (a test or the README's
 * example) send a call on a channel and read the reply.
 */
public class FlutterActivity extends Activity {
    private final Map<String, ChannelCallHandler> handlers = new HashMap<>();

    /** Registers the handler of a method channel; a later one for the same name replaces it. */
    public final void setMethodCallHandler(String channel, ChannelCallHandler handler) {
        handlers.put(channel, handler);
    }

    /**
     * Sends one call on a channel as the Dart side would. The reply may be answered later (an
     * asynchronous handler); a channel without a handler answers notImplemented.
     */
    public final ChannelReply invokeMethod(String channel, String method, Object arguments) {
        ChannelReply reply = new ChannelReply();
        ChannelCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(new ChannelCall(method, arguments), reply);
        }
        return reply;
    }
}
