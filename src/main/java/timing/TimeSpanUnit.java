/*
 * Units of time, each holding its length in milliseconds.
 */
package timing;

public enum TimeSpanUnit {
    SECONDS(1000L);

    final long millis;

    TimeSpanUnit(long millis) {
        this.millis = millis;
    }
}
