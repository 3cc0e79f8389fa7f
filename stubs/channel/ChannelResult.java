package channel;

/** Stand-in for the answer side of a Flutter method call (part of the Flutter host stand-in). */
public interface ChannelResult {
    void success(Object result);

    void notImplemented();
}
