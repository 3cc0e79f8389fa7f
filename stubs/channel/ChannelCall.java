package channel;

/** Stand-in for a Flutter method call (part of the Flutter host stand-in): its name and arguments. */
public final class ChannelCall {
    public final String method;
    public final Object arguments;

    public ChannelCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }
}
