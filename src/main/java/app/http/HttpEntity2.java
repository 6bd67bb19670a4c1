package app.http;

import com.google.firebase.crashlytics.internal.network.HttpResponse;

import java.io.IOException;

/**
 * Receives the outcome of a request: its response, or the error that ended it.
 */
public interface HttpEntity2 {
    void onResponse(HttpResponse response);

    void onFailure(IOException error);
}
