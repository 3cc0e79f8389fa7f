/*
 * Supplies each thread's first value by kind: 0 gives Long zero, 1 gives a fresh Random, and any
 * other kind gives Boolean false.
 */
package app.util;

import java.util.Random;

public final class ThreadLocalDefaults extends ThreadLocal {

    public final int kind;

    public ThreadLocalDefaults(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object initialValue() {
        if (kind != 0) {
            if (kind != 1) {
                return Boolean.FALSE;
            }
            return new Random();
        }
        return 0L;
    }
}
