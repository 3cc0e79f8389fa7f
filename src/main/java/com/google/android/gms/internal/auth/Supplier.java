package com.google.android.gms.internal.auth;

/** Gives a value on demand. */
public interface Supplier {
    Object get();
}
