/*
 * Maps one object to another according to kind: kind 0 upper-cases the first character of a String
 * using the French locale, and any other kind returns the input cast to v4.p_2, or null.
 */
package app.widget;

import java.util.Locale;

public final class FunctionMapper implements java.util.function.Function {
    public final int kind;

    public FunctionMapper(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object apply(Object obj) {
        switch (kind) {
            case 0:
                String s = (String) obj;
                // An empty string makes substring throw StringIndexOutOfBoundsException here.
                String first = s.substring(0, 1);
                Locale locale = Locale.FRENCH;
                return first.toUpperCase(locale);
            default:
                return obj instanceof v4.p_2 ? (v4.p_2) obj : null;
        }
    }
}
