/*
 * Wraps an HttpEntity2 callback so that a request's outcome is recorded in a MetricsRecorder
 * before the wrapped callback runs. A response records the status code and end time and builds the
 * metrics. A failure records the end time and is reported through ResponseHelper.
 */
package app.network2;

import com.google.firebase.crashlytics.internal.network.HttpResponse;

import java.io.IOException;

import app.stats.MetricsRecorder;

import app.http.HttpEntity2;

import app.reporting.MetricsConfig;

import app.timing.Clock;

public class MetricsEntity implements HttpEntity2 {

    private final HttpEntity2 entity;

    private final MetricsRecorder metrics;

    private final long limit;

    private final Clock clock;

    public MetricsEntity(HttpEntity2 entity, MetricsConfig metricsConfig, Clock clock, long maxBodySize) {
        this.entity = entity;
        // Each MetricsEntity creates its own recorder from the config, so metrics are not shared
        // between instances.
        this.metrics = MetricsRecorder.create(metricsConfig);
        this.limit = maxBodySize;
        this.clock = clock;
    }

    /** Records the status and end time, reports them, then hands the response on. */
    @Override
    public void onResponse(HttpResponse response) {
        this.metrics.setStatusCode(response.code());
        this.metrics.setResponseEndTime(this.clock.now());
        this.metrics.build();
        this.entity.onResponse(response);
    }

    /** Reports the request as failed, then hands the error on. */
    @Override
    public void onFailure(IOException error) {
        this.metrics.setResponseEndTime(this.clock.now());
        ResponseHelper.reportFailure(this.metrics);
        this.entity.onFailure(error);
    }
}
