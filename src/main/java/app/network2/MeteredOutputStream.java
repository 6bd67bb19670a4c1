/*
 * Wraps a request body stream and records the number of bytes written and the request end time in
 * a MetricsRecorder. Each successful write adds to a running count and reports the new total.
 * close reports the total and the end time before closing the wrapped stream. An IOException from
 * any call sets the response end time, reports a failure through ResponseHelper and is rethrown.
 */
package app.network2;

import app.stats.MetricsRecorder;

import app.timing.Clock;

public final class MeteredOutputStream extends java.io.OutputStream {

    /**
     * -1 until the first successful write. It is package-visible, as is metrics.
     */
    long bytesWritten = -1;

    private final Clock clock;

    private final java.io.OutputStream stream;

    MetricsRecorder metrics;

    /** Adds written bytes to the count, which starts from 0 (-1 only marks "nothing written yet"). */
    private long count(long bytes) {
        this.bytesWritten = Math.max(this.bytesWritten, 0) + bytes;
        return this.bytesWritten;
    }

    public MeteredOutputStream(java.io.OutputStream stream, MetricsRecorder metrics, Clock clock) {
        this.stream = stream;
        this.metrics = metrics;
        this.clock = clock;
    }

    @Override
    public void close() throws java.io.IOException {
        // A stream closed without any write reports no byte count.
        if (this.bytesWritten != -1) {
            this.metrics.setRequestBytes(this.bytesWritten);
        }
        // The request end time is set before the wrapped close, so it is recorded even if that
        // close fails.
        this.metrics.setRequestEndTime(this.clock.now());

        try {
            this.stream.close();
        } catch (java.io.IOException error) {
            this.metrics.setResponseEndTime(this.clock.now());
            ResponseHelper.reportFailure(this.metrics);
            throw error;
        }
    }

    @Override
    public void flush() throws java.io.IOException {
        try {
            this.stream.flush();
        } catch (java.io.IOException error) {
            this.metrics.setResponseEndTime(this.clock.now());
            ResponseHelper.reportFailure(this.metrics);
            throw error;
        }
    }

    @Override
    public void write(int oneByte) throws java.io.IOException {
        try {
            this.stream.write(oneByte);
            // Counted only after the wrapped write returns, so a failed write adds nothing.
            this.metrics.setRequestBytes(count(1));
        } catch (java.io.IOException error) {
            this.metrics.setResponseEndTime(this.clock.now());
            ResponseHelper.reportFailure(this.metrics);
            throw error;
        }
    }

    @Override
    public void write(byte[] buffer) throws java.io.IOException {
        try {
            this.stream.write(buffer);
            // Counts the whole array length, e.g. a first write of a 512-byte array reports 512.
            this.metrics.setRequestBytes(count(buffer.length));
        } catch (java.io.IOException error) {
            this.metrics.setResponseEndTime(this.clock.now());
            ResponseHelper.reportFailure(this.metrics);
            throw error;
        }
    }

    @Override
    public void write(byte[] buffer, int offset, int byteCount) throws java.io.IOException {
        try {
            this.stream.write(buffer, offset, byteCount);
            // Counts byteCount, not buffer.length, e.g. writing 100 bytes from a 4096-byte buffer
            // adds 100.
            this.metrics.setRequestBytes(count(byteCount));
        } catch (java.io.IOException error) {
            this.metrics.setResponseEndTime(this.clock.now());
            ResponseHelper.reportFailure(this.metrics);
            throw error;
        }
    }
}
