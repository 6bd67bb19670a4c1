package app.reporting;

import app.stats.MetricsRecorder;

/**
 * Where finished network metrics go.
 */
public interface MetricsConfig {
    void report(MetricsRecorder metrics);
}
