package timing;

/**
 * A length of time, held in milliseconds.
 */
public final class TimeSpan {
    private final long millis;

    private TimeSpan(long millis) {
        this.millis = millis;
    }

    public static TimeSpan wrap(long millis) {
        return new TimeSpan(millis);
    }

    public long toMillis() {
        return millis;
    }
}
