/*
 * Checks the metering wrappers around I/O: a counting input stream, a counting output stream, a
 * response handler and a response callback. Each wrapper must pass data, results and errors on
 * unchanged while a MetricsRecorder records byte counts, status, encoding or failure. Recorders
 * built with reports::add land in the reports list when they report, so its indices show how many
 * reports each step produced, and in what order.
 */
package app.network2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import com.google.firebase.crashlytics.internal.network.HttpResponse;

import org.apache.http.message.BasicHttpResponse;
import org.apache.http.HttpVersion;
import org.junit.Test;

import app.http.HttpEntity2;
import app.stats.MetricsRecorder;
import app.timing.Clock;

/** The wrappers pass data, responses and errors on and report what they measured. */
public class MeteredStreamsTest {
    /**
     * JUnit creates a new test instance for each method, so every test starts with this list
     * empty.
     */
    private final List<MetricsRecorder> reports = new ArrayList<>();
    private final Clock clock = new Clock();

    @Test
    public void streamsCountBytesAndReportThem() throws IOException {
        MetricsRecorder in = MetricsRecorder.create(reports::add);
        InputStream stream = new MeteredInputStream(new ByteArrayInputStream("hola mundo".getBytes()), in, clock);
        // One byte, then four, then the remaining five account for all ten bytes of the text.
        assertEquals('h', stream.read());
        byte[] buffer = new byte[64];
        assertEquals(4, stream.read(buffer, 0, 4));
        assertEquals(5, stream.read(buffer));
        assertEquals(-1, stream.read(buffer));
        // ends of the stream read again add nothing
        assertEquals(-1, stream.read());
        assertEquals(-1, stream.read(buffer, 0, 4));
        stream.close();
        // After close there is exactly one report, and it counts the ten bytes read.
        assertEquals(1, reports.size());
        assertEquals(10, reports.get(0).getResponseBytes());

        MetricsRecorder out = MetricsRecorder.create(reports::add);
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        MeteredOutputStream request = new MeteredOutputStream(sink, out, clock);
        request.write('a');
        // Bytes 1 to 3 of bcdef are cde, so the sink holds acde and the counter shows 4: one from
        // the single write and three from the slice.
        request.write("bcdef".getBytes(), 1, 3);
        request.close();
        assertEquals("acde", sink.toString());
        assertEquals(4, out.getRequestBytes());
    }

    @Test
    public void handlerAndEntityHandOn() throws IOException {
        MetricsRecorder metrics = MetricsRecorder.create(reports::add);
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        response.addHeader("Content-Length", "42");
        response.addHeader("Content-Encoding", "gzip");
        // The handler returns the wrapped handler's result, and its report takes the status,
        // Content-Length and Content-Encoding from the response.
        assertEquals("handled", new MetricsResponseHandler(r -> "handled", clock, metrics).handleResponse(response));
        assertEquals(200, reports.get(0).getStatusCode());
        assertEquals(42, reports.get(0).getResponseBytes());
        assertEquals("gzip", reports.get(0).getContentEncoding());

        List<Object> handedOn = new ArrayList<>();
        HttpEntity2 callback = new HttpEntity2() {
            public void onResponse(HttpResponse r) { handedOn.add(r); }
            public void onFailure(IOException e) { handedOn.add(e); }
        };
        HttpResponse reply = new HttpResponse(404, "no");
        // Each MetricsEntity hands the same response or exception object on to the callback and
        // adds a report: the response's report, at index 1, carries its status, and the failure's
        // report, at index 2, is marked failed.
        new MetricsEntity(callback, reports::add, clock, 0).onResponse(reply);
        IOException error = new IOException("reset");
        new MetricsEntity(callback, reports::add, clock, 0).onFailure(error);
        assertSame(reply, handedOn.get(0));
        assertSame(error, handedOn.get(1));
        assertEquals(404, reports.get(1).getStatusCode());
        assertTrue(reports.get(2).isFailed());
    }
}
