package app.network2;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

import app.stats.MetricsRecorder;

final class ResponseHelper {
    private ResponseHelper() {
    }

    /** Marks the request as failed and reports what was recorded so far. */
    static void reportFailure(MetricsRecorder metrics) {
        metrics.setFailed();
        metrics.build();
    }

    /** The Content-Length header as a number, or null when absent or not a number. */
    static Long getContentLength(HttpResponse response) {
        Header header = response.getFirstHeader("Content-Length");
        if (header == null) {
            return null;
        }
        try {
            return Long.parseLong(header.getValue().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The Content-Encoding header, or null when absent. */
    static String getContentEncoding(HttpResponse response) {
        Header header = response.getFirstHeader("Content-Encoding");
        return header == null ? null : header.getValue();
    }
}
