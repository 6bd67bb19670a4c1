/*
 * Runs requests against a stub server on a fixed local port and checks both the handler's answer
 * and the request line the server recorded. One case builds the request from a parameter map plus
 * a header; the other passes a raw URL with spaces in its query. In both, a space in a query value
 * travels form-encoded as a plus sign, while the handler reads the decoded value.
 */
package app.http;

import static org.junit.Assert.assertEquals;

import com.google.firebase.crashlytics.internal.network.HttpResponse;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.network.HttpUtils;
import stub.CenterServer;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {

    @Test
    public void getsWithEncodedParametersAndHeaders() throws Exception {
        CenterServer server = CenterServer.start(RuntimeEnvironment.getApplication());
        try {
            // The route echoes the decoded q parameter and the first X-Centro header value, joined
            // by a bar, so the body proves that both reached the server.
            server.route("GET", "/eco", r -> r.param("q") + "|" + r.headers.get("X-Centro").get(0));
            Map<String, String> params = new LinkedHashMap<>();
            params.put("q", "clase de yoga");
            HttpResponse response = new HttpRequest("https://localhost:" + CenterServer.PORT + "/eco", params)
                    .addHeader("X-Centro", "7").execute();
            assertEquals(200, response.code());
            assertEquals("clase de yoga|7", response.body());
            assertEquals("GET /eco?q=clase+de+yoga", server.calls.get(0));
        } finally {
            server.stop();
        }
    }

    @Test
    public void httpGetEncodesTheQueryValuesOnly() throws Exception {
        CenterServer server = CenterServer.start(RuntimeEnvironment.getApplication());
        try {
            server.route("GET", "/eco", r -> r.param("q") + "|" + r.param("centro"));
            assertEquals("clase de yoga|7", HttpUtils.httpGet("https://localhost:" + CenterServer.PORT + "/eco?q=clase de yoga&centro=7", false, true));
            // The recorded call shows that only the space became a plus sign; the ampersand and
            // equals signs of the query were kept as they were.
            assertEquals("GET /eco?q=clase+de+yoga&centro=7", server.calls.get(0));
        } finally {
            server.stop();
        }
    }
}
