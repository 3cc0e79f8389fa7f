package com.google.android.gms.internal.auth;

/** The message type that ProtoBuilder builds; it has one immutable default instance. */
public final class ProtoInstance extends ProtoMessage {
    private static final ProtoInstance DEFAULT_INSTANCE = new ProtoInstance();

    static {
        DEFAULT_INSTANCE.markImmutable();
    }

    public static ProtoInstance getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public ProtoMessage newMutableInstance() {
        return new ProtoInstance();
    }

    /** Method 5 makes a new builder; there are no other methods. */
    public Object dynamicMethod(int method) {
        if (method == 5) {
            return new ProtoBuilder();
        }
        throw new UnsupportedOperationException("dynamicMethod(" + method + ")");
    }
}
