package app.contract;

/** Common type of contract listeners. */
public interface BaseListener {
}
