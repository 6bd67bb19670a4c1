/*
 * Decorates an Apache ResponseHandler. Before passing the response on, it records the end time,
 * the status code and, when available, the content length and encoding, then builds the metrics.
 */
package app.network2;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;

import app.stats.MetricsRecorder;

import app.timing.Clock;

public class MetricsResponseHandler implements ResponseHandler {
    private final ResponseHandler delegate;

    private final Clock clock;

    private final MetricsRecorder metrics;

    public MetricsResponseHandler(ResponseHandler delegate, Clock clock, MetricsRecorder metrics) {
        this.delegate = delegate;
        this.clock = clock;
        this.metrics = metrics;
    }

    @Override
    public Object handleResponse(HttpResponse response) throws IOException {
        // The end time is taken on entry, before the delegate handles the body, so it marks when
        // the response reached this handler rather than when handling finished.
        this.metrics.setResponseEndTime(this.clock.now());
        this.metrics.setStatusCode(response.getStatusLine().getStatusCode());

        // A null length or encoding leaves that metric unset instead of recording a placeholder.
        final Long contentLength = ResponseHelper.getContentLength(response);
        if (contentLength != null) {
            this.metrics.setResponseBytes(contentLength);
        }

        final String contentEncoding = ResponseHelper.getContentEncoding(response);
        if (contentEncoding != null) {
            this.metrics.setContentEncoding(contentEncoding);
        }

        // The metrics are built before delegation, so an exception thrown by the delegate does not
        // change what was recorded.
        this.metrics.build();

        return this.delegate.handleResponse(response);
    }
}
