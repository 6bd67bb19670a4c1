package app.function;

/** Common type of the function interfaces. */
public interface FunctionBase {
}
