package timing;

public final class TimeSpans {
    private TimeSpans() {
    }

    /** The length of value units, in milliseconds. */
    public static long of(int value, TimeSpanUnit unit) {
        return value * unit.millis;
    }
}
