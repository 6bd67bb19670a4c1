/*
 * Wraps a response body stream and records its size and timing in a MetricsRecorder while passing
 * every call through to the wrapped stream. Reads and skips add to a running byte count. The first
 * end of stream, or close, sets the response end time and builds the metrics. Any IOException sets
 * the end time, reports a failure through ResponseHelper and is rethrown unchanged. The start time
 * comes from the recorder or, when that is -1, from the first read or skip.
 */
package app.network2;

import app.stats.MetricsRecorder;

import app.timing.Clock;

public final class MeteredInputStream extends java.io.InputStream {

    private final Clock clock;

    private final java.io.InputStream stream;

    private final MetricsRecorder metrics;

    /**
     * Response start time. -1 means not yet known, and the first read or skip then sets it to the
     * current clock time.
     */
    private long openTime;

    private long bytesRead = -1;

    /**
     * Time the end was first seen, at end of stream or close. It stays -1 until then and is not
     * overwritten afterwards.
     */
    private long closeTime = -1;

    /**
     * Adds the bytes of one call to the count, which starts from 0 (-1 only marks "nothing counted
     * yet"); a repeated end-of-stream result (-1) adds nothing.
     */
    private long count(long bytes) {
        this.bytesRead = Math.max(this.bytesRead, 0) + Math.max(bytes, 0);
        return this.bytesRead;
    }

    public MeteredInputStream(java.io.InputStream stream, MetricsRecorder metrics, Clock clock) {
        this.clock = clock;
        this.stream = stream;
        this.metrics = metrics;
        // A recorder whose getStartTime returns -1 leaves the start time to be filled by the first
        // read or skip.
        this.openTime = metrics.getStartTime();
    }

    @Override
    public int available() throws java.io.IOException {
        try {
            return this.stream.available();
        } catch (java.io.IOException error) {
            this.metrics.setResponseEndTime(this.clock.now());
            ResponseHelper.reportFailure(this.metrics);
            throw error;
        }
    }

    @Override
    public void close() throws java.io.IOException {
        // The clock is read before the wrapped stream is closed, and an end already seen at end of
        // stream keeps that earlier time.
        final long now = this.clock.now();
        if (this.closeTime == -1) {
            this.closeTime = now;
        }

        try {
            this.stream.close();

            // The byte count is reported only if count has run at least once, even if it counted 0
            // bytes.
            if (this.bytesRead != -1) {
                this.metrics.setResponseBytes(this.bytesRead);
            }

            if (this.openTime != -1) {
                this.metrics.setResponseStartTime(this.openTime);
            }
            this.metrics.setResponseEndTime(this.closeTime);
            // close builds the metrics whether or not end of stream has already built them.
            this.metrics.build();
        } catch (java.io.IOException error) {
            this.metrics.setResponseEndTime(this.clock.now());
            ResponseHelper.reportFailure(this.metrics);
            throw error;
        }
    }

    @Override
    public void mark(int readLimit) {
        this.stream.mark(readLimit);
    }

    @Override
    public boolean markSupported() {
        return this.stream.markSupported();
    }

    @Override
    public int read() throws java.io.IOException {
        try {
            final int result = this.stream.read();
            final long now = this.clock.now();

            if (this.openTime == -1) {
                this.openTime = now;
            }

            // The first end of stream records the end time and builds the metrics. A later -1
            // falls to the else branch, where count adds nothing.
            if (result == -1 && this.closeTime == -1) {
                this.closeTime = now;
                this.metrics.setResponseEndTime(now);
                this.metrics.build();
            } else {
                // A one-byte read counts 1. -1 is passed as -1 so count adds 0; e.g. after 3
                // bytes, a repeated end-of-stream call still reports 3.
                this.metrics.setResponseBytes(count(result == -1 ? -1 : 1));
            }
            return result;
        } catch (java.io.IOException error) {
            this.metrics.setResponseEndTime(this.clock.now());
            ResponseHelper.reportFailure(this.metrics);
            throw error;
        }
    }

    @Override
    public void reset() throws java.io.IOException {
        try {
            this.stream.reset();
        } catch (java.io.IOException error) {
            this.metrics.setResponseEndTime(this.clock.now());
            ResponseHelper.reportFailure(this.metrics);
            throw error;
        }
    }

    @Override
    public long skip(long byteCount) throws java.io.IOException {
        try {
            final long result = this.stream.skip(byteCount);
            final long now = this.clock.now();

            if (this.openTime == -1) {
                this.openTime = now;
            }

            // Unlike the read methods, this end branch records the end time without building the
            // metrics.
            if (result == -1 && this.closeTime == -1) {
                this.closeTime = now;
                this.metrics.setResponseEndTime(now);
            } else {
                // Skipped bytes count as read bytes, e.g. 10 bytes read and then 20 skipped
                // reports 30.
                this.metrics.setResponseBytes(count(result));
            }

            return result;
        } catch (java.io.IOException error) {
            this.metrics.setResponseEndTime(this.clock.now());
            ResponseHelper.reportFailure(this.metrics);
            throw error;
        }
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws java.io.IOException {
        try {
            final int result = this.stream.read(buffer, byteOffset, byteCount);
            final long now = this.clock.now();

            if (this.openTime == -1) {
                this.openTime = now;
            }

            // Same end-of-stream rule as read(): only the first -1 builds the metrics. A result of
            // 0 goes to the else branch and adds nothing.
            if (result == -1 && this.closeTime == -1) {
                this.closeTime = now;
                this.metrics.setResponseEndTime(now);
                this.metrics.build();
            } else {
                this.metrics.setResponseBytes(count(result));
            }
            return result;
        } catch (java.io.IOException error) {
            this.metrics.setResponseEndTime(this.clock.now());
            ResponseHelper.reportFailure(this.metrics);
            throw error;
        }
    }

    @Override
    public int read(byte[] buffer) throws java.io.IOException {
        try {
            final int result = this.stream.read(buffer);
            final long now = this.clock.now();

            if (this.openTime == -1) {
                this.openTime = now;
            }

            if (result == -1 && this.closeTime == -1) {
                this.closeTime = now;
                this.metrics.setResponseEndTime(now);
                this.metrics.build();
            } else {
                // Counts the bytes actually returned, not buffer.length, e.g. a 4096-byte buffer
                // filled with 100 bytes adds 100.
                this.metrics.setResponseBytes(count(result));
            }
            return result;
        } catch (java.io.IOException error) {
            this.metrics.setResponseEndTime(this.clock.now());
            ResponseHelper.reportFailure(this.metrics);
            throw error;
        }
    }
}
