package app.util;

import java.util.Random;

public final class ThreadLocalDefaults extends ThreadLocal {

    public final int kind;

    public ThreadLocalDefaults(int i) {
        this.kind = i;
    }

    @Override
    public final Object initialValue() {
        int kind = this.kind;
        if (kind != 0) {
            if (kind != 1) {
                return Boolean.FALSE;
            }
            return new Random();
        }
        return 0L;
    }
}
