/*
 * Holds the figures of one request. Network code sets times, sizes, status code, encoding and the
 * failure flag through setters, then calls build, which passes this same object to the configured
 * MetricsConfig. The config then reads the figures back through the getters.
 */
package app.stats;

import app.reporting.MetricsConfig;

/**
 * Collects the figures of one network request; build() hands them to the MetricsConfig, once.
 * Times and sizes are -1 until set.
 */
public class MetricsRecorder {
    private final MetricsConfig config;
    private long responseStartTime = -1;
    private long responseEndTime = -1;
    private long requestEndTime = -1;
    private long responseBytes = -1;
    private long requestBytes = -1;
    private int statusCode = -1;
    private String contentEncoding;
    /**
     * Can only be set to true; nothing in this class clears it.
     */
    private boolean failed;
    /**
     * Guards build, so config.report runs at most once per recorder; later build calls do nothing.
     */
    private boolean reported;

    /**
     * Protected so subclasses can extend the recorder; other callers go through create.
     */
    protected MetricsRecorder(MetricsConfig config) {
        this.config = config;
    }

    public static MetricsRecorder create(MetricsConfig config) {
        return new MetricsRecorder(config);
    }

    /**
     * Returns the response start time; the class keeps no separate request start time.
     */
    public long getStartTime() {
        return responseStartTime;
    }

    public void setResponseStartTime(long time) {
        responseStartTime = time;
    }

    public void setResponseEndTime(long time) {
        responseEndTime = time;
    }

    public long getResponseEndTime() {
        return responseEndTime;
    }

    public void setRequestEndTime(long time) {
        requestEndTime = time;
    }

    public long getRequestEndTime() {
        return requestEndTime;
    }

    public void setResponseBytes(long bytes) {
        responseBytes = bytes;
    }

    public long getResponseBytes() {
        return responseBytes;
    }

    public void setRequestBytes(long bytes) {
        requestBytes = bytes;
    }

    public long getRequestBytes() {
        return requestBytes;
    }

    public void setStatusCode(int code) {
        statusCode = code;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setContentEncoding(String encoding) {
        contentEncoding = encoding;
    }

    public String getContentEncoding() {
        return contentEncoding;
    }

    public void setFailed() {
        failed = true;
    }

    public boolean isFailed() {
        return failed;
    }

    public void build() {
        if (!reported) {
            // The flag is set before report is called, so a report implementation that calls build
            // again does not report a second time.
            reported = true;
            config.report(this);
        }
    }
}
