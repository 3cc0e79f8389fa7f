package refs;

/** A boolean that a callback and the code that created it share. */
public final class FlagHolder {
    public boolean value;
}
