package app.remoteconfig;

import com.google.firebase.remoteconfig.internal.ConfigFetchHandler;

/** Settings for remote config fetching. */
public class RemoteConfigSettings {
    private final long fetchTimeout;
    private final long minimumFetchInterval;

    /**
     * Values are copied at build time, so later builder calls don't change settings already built.
     */
    private RemoteConfigSettings(Builder builder) {
        this.fetchTimeout = builder.fetchTimeout;
        this.minimumFetchInterval = builder.minimumFetchInterval;
    }

    public static class Builder {
        /**
         * Default fetch timeout, in seconds.
         */
        private long fetchTimeout = 60;
        /**
         * Used until setMinimumFetchInterval overrides it.
         */
        private long minimumFetchInterval = ConfigFetchHandler.DEFAULT_MINIMUM_FETCH_INTERVAL_IN_SECONDS;

        /** Return a new {@link RemoteConfigSettings} object. */
        public RemoteConfigSettings build() {
            return new RemoteConfigSettings(this);
        }

        /**
         * Set the fetch connection timeout in seconds. Default timeout is 60 seconds. 0 is a valid
         * value.
         */
        public Builder setFetchTimeout(long seconds) {
            // Zero is accepted; only negative values are rejected, before the field changes.
            if (seconds < 0) {
                throw new IllegalArgumentException(
                        String.format(
                                "Fetch connection timeout has to be a non-negative number. %d is an invalid argument",
                                seconds));
            }
            this.fetchTimeout = seconds;
            return this;
        }

        /** Set the minimum interval between fetch calls, in seconds. */
        public Builder setMinimumFetchInterval(long seconds) {
            // Same rule as the timeout: zero is allowed, and negatives throw without changing the
            // current value.
            if (seconds < 0) {
                throw new IllegalArgumentException(
                        "Minimum interval between fetches has to be a non-negative number. "
                                + seconds
                                + " is an invalid argument");
            }

            this.minimumFetchInterval = seconds;
            return this;
        }
    }

}
