/*
 * Performs one HTTPS GET: the parameter map is URL-encoded into a query string appended to the
 * base URL, headers added through addHeader are set on the connection, and the body is read as
 * UTF-8 text into an HttpResponse with the status code. addHeader returns the request, so calls
 * can be chained before execute. The connection is cast to HttpsURLConnection, so the URL must use
 * https. The stream and connection are closed in every path out of execute, and failures leave it
 * as IOException.
 */
package app.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import com.google.firebase.crashlytics.internal.Logger;
import com.google.firebase.crashlytics.internal.network.HttpResponse;

public class HttpRequest {

    private final String url;
    /**
     * Raw maps read as String keys and values; params must be non-null, since execute iterates it
     * to build the query.
     */
    private final Map params;
    private final Map headers;

    public HttpRequest(String url, Map params) {
        this.url = url;
        this.params = params;
        this.headers = new HashMap();
    }

    /**
     * A later call with the same key replaces the earlier value; each entry left is sent with
     * addRequestProperty.
     */
    public HttpRequest addHeader(String key, String value) {
        headers.put(key, value);
        return this;
    }

    private String buildQuery(Map params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        // Keys are appended unencoded and values URL-encoded, and a null value yields "key=" with
        // nothing after it; e.g. q mapped to "a b" and p mapped to null give "q=a+b&p=", joined in
        // the map's iteration order.
        for (Map.Entry<String, String> pair : ((Set<Map.Entry<String, String>>)params.entrySet())) {
            if (first) {
                first = false;
            }
            else {
                result.append("&");
            }

            result.append(pair.getKey());
            result.append("=");
            if (pair.getValue() != null) {
                result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }
        }

        return result.toString();
    }

    private String appendQuery(String url, Map params) throws UnsupportedEncodingException {
        String query = buildQuery(params);

        // An empty map gives an empty query, so the URL is returned as is, with no trailing "?".
        if (query.isEmpty()) {
            return url;
        }
        else {
            StringBuilder result = new StringBuilder();

            // Any "?" in the URL counts as an existing query, so the parameters are joined with
            // "&" unless the URL already ends with one; otherwise "?" starts the query. E.g.
            // "path?a=1" plus "b=2" gives "path?a=1&b=2".
            boolean hasQueryString = url.contains("?");

            result.append(url);
            if (hasQueryString) {
                if (!url.endsWith("&")) {
                    result.append("&");
                }
            }
            else {
                result.append("?");
            }

            result.append(query);
            return result.toString();
        }
    }

    /**
     * Reads to end of stream in 8192-char chunks; the reader is not closed here, and execute
     * closes the underlying stream instead.
     */
    private String readBody(InputStream in) throws IOException {
        Reader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        char[] buf = new char[8192];
        StringBuilder result = new StringBuilder();

        int len;
        while ((len = reader.read(buf)) != -1) {
            result.append(buf, 0, len);
        }
        return result.toString();
    }

    public HttpResponse execute() throws IOException {
        InputStream in = null;
        HttpsURLConnection urlConnection = null;
        String body;
        int responseCode;

        try {
            String urlWithParams = appendQuery(this.url, this.params);

            // The logged URL includes every encoded parameter value.
            Logger.getLogger().i("GET Request URL: " + urlWithParams);

            URL url = new URL(urlWithParams);
            urlConnection = (HttpsURLConnection) url.openConnection();
            // Both timeouts are 10 seconds; when either expires, the resulting
            // SocketTimeoutException, an IOException, leaves execute.
            urlConnection.setReadTimeout(10000 /* milliseconds */);
            urlConnection.setConnectTimeout(10000 /* milliseconds */);

            urlConnection.setRequestMethod("GET");

            for (Map.Entry<String, String> header : ((Set<Map.Entry<String, String>>)headers.entrySet())) {
                urlConnection.addRequestProperty(header.getKey(), header.getValue());
            }

            urlConnection.connect();
            responseCode = urlConnection.getResponseCode();

            in = urlConnection.getInputStream();

            // Reaching here means getInputStream did not throw. For status 400 and above it throws
            // IOException, so such responses leave this method as exceptions rather than as an
            // HttpResponse.
            if (in != null) {
                body = readBody(in);
            } else {
                body = null;
            }
        }
        finally {
            // Runs whether or not the request succeeded; the stream is closed before disconnect
            // releases the connection.
            if (in != null) {
                in.close();
            }

            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        // Reached only when nothing was thrown, so responseCode and body are always assigned here.
        return new HttpResponse(responseCode, body);
    }
}
