package app.network2;

import app.stats.MetricsRecorder;

import app.http.HttpEntity2;

import app.reporting.MetricsConfig;

import app.timing.Clock;

public class MetricsEntity implements HttpEntity2 {

    private final HttpEntity2 entity;

    private final MetricsRecorder metrics;

    private final long limit;

    private final Clock clock;

    /**
     * Each instance creates its own recorder from metricsConfig and keeps maxBodySize as limit.
     */
    public MetricsEntity(HttpEntity2 entity, MetricsConfig metricsConfig, Clock clock, long maxBodySize) {
        this.entity = entity;
        this.metrics = MetricsRecorder.create(metricsConfig);
        this.limit = maxBodySize;
        this.clock = clock;
    }
}
