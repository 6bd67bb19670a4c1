package app.timing;

/**
 * Time source of the metered network wrappers, in milliseconds.
 */
public class Clock {
    public long now() {
        return System.currentTimeMillis();
    }
}
