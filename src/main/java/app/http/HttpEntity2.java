package app.http;

import java.io.IOException;

/**
 * Receives the outcome of a request: its response, or the error that ended it.
 */
public interface HttpEntity2 {
    void onResponse(HttpResponse2 response);

    void onFailure(IOException error);
}
