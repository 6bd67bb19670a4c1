package app.callback;

/** Common type of callbacks. */
public interface Callback {
}
