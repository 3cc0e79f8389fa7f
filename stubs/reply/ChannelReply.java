package reply;

import channel.ChannelResult;

/**
 * Stand-in for the Flutter engine's reply to the Dart side (part of the Flutter host stand-in): it
 * records the first answer so that the caller can read it.
 */
public final class ChannelReply implements ChannelResult {
    public boolean answered;
    public boolean notImplemented;
    public Object result;

    @Override
    public void success(Object result) {
        if (answered) throw new IllegalStateException("Reply already submitted");
        this.answered = true;
        this.result = result;
    }

    @Override
    public void notImplemented() {
        if (answered) throw new IllegalStateException("Reply already submitted");
        this.answered = true;
        this.notImplemented = true;
    }

    @Override
    public String toString() {
        return !answered ? "(no reply yet)" : notImplemented ? "notImplemented" : "success(" + result + ")";
    }
}
