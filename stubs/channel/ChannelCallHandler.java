package channel;

/** Stand-in for a Flutter method-channel handler (part of the Flutter host stand-in). */
public interface ChannelCallHandler {
    void onMethodCall(ChannelCall call, ChannelResult result);
}
