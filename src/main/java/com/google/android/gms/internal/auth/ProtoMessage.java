package com.google.android.gms.internal.auth;

/** A message that starts mutable and can be frozen once. */
public class ProtoMessage {
    private boolean mutable = true;

    public final boolean isMutable() {
        return mutable;
    }

    public final void markImmutable() {
        mutable = false;
    }
}
