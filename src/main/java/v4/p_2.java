package v4;

/** The type that FunctionMapper's other kinds let through. */
public interface p_2 {
}
