/*
 * Plain JUnit tests, with no Android runtime, that pin down the behaviour of small helper classes:
 * memoizing a supplier, building a frozen message, thread-local start values, and the two kinds of
 * FunctionMapper.
 */
package com.elrolio.wintime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.util.ThreadLocalDefaults;
import app.widget.FunctionMapper;

import com.google.android.gms.internal.auth.MemoizingSupplier;
import com.google.android.gms.internal.auth.ProtoBuilder;
import com.google.android.gms.internal.auth.ProtoInstance;
import com.google.android.gms.internal.auth.ProtoMessage;
import com.google.android.gms.internal.auth.Supplier;

import java.util.Random;

import org.junit.Test;

/** The first commit's helper classes that the app itself does not call. */
public class HelperClassesTest {
    @Test
    public void memoizingSupplierRunsItsDelegateOnceEvenForNull() {
        // A one-element array, so the anonymous class can increment the count.
        int[] calls = {0};
        Supplier delegate = new Supplier() {
            @Override
            public Object get() {
                calls[0]++;
                return null;
            }

            @Override
            public String toString() {
                return "delegate";
            }
        };
        MemoizingSupplier supplier = new MemoizingSupplier(delegate);
        // Before the first get, toString names the delegate through its own toString.
        assertEquals("Suppliers.memoize(delegate)", supplier.toString());

        assertNull(supplier.get());
        assertNull(supplier.get());
        // A null result is memoized too, so the delegate runs only once.
        assertEquals(1, calls[0]);
        assertEquals("Suppliers.memoize(<supplier that returned null>)", supplier.toString());
    }

    @Test
    public void protoBuilderFreezesAFreshCopyOnce() {
        ProtoBuilder builder = new ProtoBuilder();
        // The builder works on its own mutable message, not on the shared frozen default.
        assertNotSame(ProtoInstance.getDefaultInstance(), builder.message);
        assertTrue(builder.message.isMutable());

        ProtoMessage built = builder.build();
        assertFalse(built.isMutable());
        // A second build returns the same frozen instance instead of freezing a new one.
        assertSame(built, builder.build());

        ProtoBuilder copy = (ProtoBuilder) builder.clone();
        assertNotSame(builder, copy);
        // The clone is a new builder that shares the already built message.
        assertSame(built, copy.message);
    }

    @Test
    public void threadLocalDefaultsStartByKind() {
        // Kinds 0, 1 and 2 start at 0L, a Random and false.
        assertEquals(0L, new ThreadLocalDefaults(0).get());
        assertTrue(new ThreadLocalDefaults(1).get() instanceof Random);
        assertEquals(Boolean.FALSE, new ThreadLocalDefaults(2).get());
    }

    @Test
    public void functionMapperUpperCasesTheFirstLetterOrFiltersByType() {
        // Kind 0 gives back only the first letter upper-cased, accents kept: "été" gives "É".
        assertEquals("É", new FunctionMapper(0).apply("été"));
        v4.p_2 value = new v4.p_2() {
        };
        // Kind 1 passes p_2 values through unchanged and returns null for anything else.
        assertSame(value, new FunctionMapper(1).apply(value));
        assertNull(new FunctionMapper(1).apply("text"));
    }
}
