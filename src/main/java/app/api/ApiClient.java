/*
 * Every call builds a fresh client with 20-second timeouts. Calls that return a body go through
 * execute, where BasicResponseHandler turns a status of 300 or more into HttpResponseException,
 * and each public method maps that in its own way: getSigned rethrows it and the two posts return
 * "KO". downloadPdf checks the status itself and writes the body to a file.
 */
package app.api;

import android.content.Context;

import com.alralia.gestores.ApiSecretBuilder;
import com.google.firebase.perf.network.FirebasePerfHttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

import app.network.HttpUtils;
import app.theme.InstallationState;

/**
 * Transport of the REST API (/api/...). Replies are the body text; "KO" for an HTTP error status,
 * null when the server can't be reached. Signed calls carry the installation's key in the
 * secretKey header.
 */
public abstract class ApiClient {

    /**
     * Delegates to HttpUtils, so none of this class's timeouts, signing or error mapping applies
     * here.
     */
    public static String get(String url) {
        return HttpUtils.getText(url);
    }

    // An error status throws HttpResponseException, for the caller to handle.
    public static String getSigned(String url, int installationId) throws HttpResponseException {
        HttpGet request = new HttpGet(url);
        sign(request, installationId);
        try {
            return execute(request);
        } catch (HttpResponseException e) {
            throw e;
        } catch (IOException e) {
            return null;
        }
    }

    public static String postFromPairs(String url, List params, int installationId) {
        try {
            HttpPost request = new HttpPost(url);
            // params are sent form-encoded as UTF-8. An unsupported-encoding error is an
            // IOException and yields null.
            request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            sign(request, installationId);
            return execute(request);
        } catch (HttpResponseException e) {
            return "KO";
        } catch (IOException e) {
            return null;
        }
    }

    public static String postJson(String url, JSONObject body) {
        try {
            HttpPost request = new HttpPost(url);
            // A null body sends an empty request body rather than failing. This call is not
            // signed.
            request.setEntity(new ByteArrayEntity((body == null ? "" : body.toString()).getBytes(StandardCharsets.UTF_8)));
            request.setHeader("Content-Type", "application/json");
            return execute(request);
        } catch (HttpResponseException e) {
            return "KO";
        } catch (IOException e) {
            return null;
        }
    }

    // Saves the PDF under the app's files folder; returns its path, or null when the download fails.
    public static String downloadPdf(String url, String fileName, Context context) {
        try {
            HttpResponse response = client().execute(new HttpGet(url));
            // Any status of 300 or more returns null before a file is created, so an error page is
            // never saved as a PDF.
            if (response.getStatusLine().getStatusCode() >= 300)
                return null;
            // An existing file with the same name is overwritten.
            File file = new File(context.getFilesDir(), fileName + ".pdf");
            OutputStream output = new FileOutputStream(file);
            response.getEntity().writeTo(output);
            output.close();
            return file.getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }

    private static void sign(HttpUriRequest request, int installationId) {
        // The key is rebuilt for every request from the installation id and the context held by
        // InstallationState.
        request.setHeader("secretKey", new ApiSecretBuilder(ApiSecretBuilder.KeyScope.EspecificaCentro, InstallationState.getContext()).buildKey(installationId));
    }

    private static String execute(HttpUriRequest request) throws IOException {
        // The wrapper records the request's timing, then hands the response to
        // BasicResponseHandler, which returns the body as text.
        return FirebasePerfHttpClient.execute(client(), request, new BasicResponseHandler());
    }

    private static DefaultHttpClient client() {
        HttpParams params = new BasicHttpParams();
        // 20000 ms, that is 20 seconds, for both connecting and waiting for data. A new client is
        // made per call, so no connection is reused between requests.
        HttpConnectionParams.setConnectionTimeout(params, 20000);
        HttpConnectionParams.setSoTimeout(params, 20000);
        return new DefaultHttpClient(params);
    }
}
