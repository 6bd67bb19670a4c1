package app.http;

/**
 * Status code and body of a completed request.
 */
public class HttpResponse2 {
    private final int code;
    private final String body;

    public HttpResponse2(int code, String body) {
        this.code = code;
        this.body = body;
    }

    public int code() {
        return code;
    }

    public String body() {
        return body;
    }
}
