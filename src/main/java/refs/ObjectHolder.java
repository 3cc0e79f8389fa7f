package refs;

/** A reference that a callback and the code that created it share. */
public final class ObjectHolder {
    public Object value;
}
