/*
 * Wraps a supplier so that its delegate runs at most once, on the first get, and every later get
 * returns that cached result. It uses double-checked locking: the volatile flag is written after
 * the value, so a thread that reads the flag as true also sees the value.
 */
package com.google.android.gms.internal.auth;

import java.io.Serializable;

public final class MemoizingSupplier implements Serializable, Supplier {
    public final Supplier delegate;
    /**
     * Transient fields are not serialized, so a deserialized copy starts uninitialized and calls
     * the delegate again.
     */
    public transient volatile boolean initialized;
    public transient Object value;

    public MemoizingSupplier(Supplier supplier) {
        this.delegate = supplier;
    }

    @Override // com.google.android.gms.internal.auth.Supplier
    public final Object get() {
        if (!this.initialized) {
            synchronized (this) {
                if (!this.initialized) {
                    Object obj = this.delegate.get();
                    this.value = obj;
                    this.initialized = true;
                    return obj;
                }
            }
        }
        return this.value;
    }

    @Override
    public final String toString() {
        Object obj;
        if (this.initialized) {
            String valueOf = String.valueOf(this.value);
            obj = "<supplier that returned " + valueOf + ">";
        } else {
            obj = this.delegate;
        }
        return "Suppliers.memoize(" + obj.toString() + ")";
    }
}
