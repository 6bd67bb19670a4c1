package stub;

import android.content.Context;

import com.alralia.gestores.ApiSecretBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the centres' management server: HTTPS on localhost:8443 inside the test JVM (the
 * app's host resources point there). It answers the calls the app makes, with the same paths,
 * parameters and reply fields, doing the work on its own data, seeded from the files in
 * stubs/server/data. Each area of the API registers its routes (see the *Api classes).
 */
public class CenterServer {
    public static final int PORT = 8443;
    private static final char[] PASSWORD = "changeit".toCharArray();

    /** One request: query and form parameters, JSON body, and the groups of the route's pattern. */
    public static class Request {
        public String method, path, body;
        public final Map<String, String> params = new HashMap<>();
        public Map<String, List<String>> headers;
        public String[] groups;

        public String param(String name) {
            return params.get(name);
        }

        public int intParam(String name) {
            return Integer.parseInt(params.get(name));
        }

        public JSONObject json() throws Exception {
            return new JSONObject(body);
        }
    }

    /** A reply other than a JSON/text body with status 200. */
    public static class Reply {
        final int status;
        final String body, contentType;

        public Reply(int status, String body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }
    }

    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    private static class Route {
        String method;
        Pattern path;
        Handler handler;
    }

    public final Context context;
    /** The server's data, from stubs/server/data/*.json; the handlers read and change it. */
    public final JSONObject data = new JSONObject();
    /** Every call received, as "METHOD /path?query". */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private final List<Route> routes = new ArrayList<>();
    private final HttpsServer https;

    public CenterServer(Context context) throws Exception {
        this.context = context;
        for (File f : new File("stubs/server/data").listFiles()) {
            JSONObject part = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            for (Iterator<String> k = part.keys(); k.hasNext(); ) {
                String key = k.next();
                data.put(key, part.get(key));
            }
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/test-classes/localhost.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::serve);
    }

    public static CenterServer start(Context context) throws Exception {
        CenterServer server = new CenterServer(context);
        StartApi.register(server);
        ClassesApi.register(server);
        ReservationsApi.register(server);
        AccountApi.register(server);
        PaymentsApi.register(server);
        QrApi.register(server);
        server.https.start();
        return server;
    }

    public void stop() {
        https.stop(0);
    }

    public void route(String method, String pathPattern, Handler handler) {
        Route r = new Route();
        r.method = method;
        r.path = Pattern.compile(pathPattern);
        r.handler = handler;
        routes.add(r);
    }

    /** The key the app's ApiSecretBuilder gives for the installation (or, with id null, for the scope). */
    public String key(ApiSecretBuilder.KeyScope scope, Integer installationId) {
        ApiSecretBuilder builder = new ApiSecretBuilder(scope, context);
        return installationId == null ? builder.getSignature() : builder.buildKey(installationId);
    }

    /** True when the request carries that key, as the secretKey parameter or header. */
    public boolean signed(Request r, ApiSecretBuilder.KeyScope scope, Integer installationId) {
        String sent = r.param("secretKey");
        if (sent == null && r.headers.containsKey("Secretkey"))
            sent = r.headers.get("Secretkey").get(0);
        return key(scope, installationId).equals(sent);
    }

    public static Reply status(int status, String body) {
        return new Reply(status, body, "text/plain; charset=utf-8");
    }

    private void serve(HttpExchange ex) {
        try {
            Request r = new Request();
            r.method = ex.getRequestMethod();
            r.path = ex.getRequestURI().getPath();
            r.headers = ex.getRequestHeaders();
            r.body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String query = ex.getRequestURI().getRawQuery();
            calls.add(r.method + " " + r.path + (query == null ? "" : "?" + query));
            parse(query, r.params);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded"))
                parse(r.body, r.params);
            Reply reply = status(404, "");
            for (Route route : routes) {
                Matcher m = route.path.matcher(r.path);
                if (route.method.equals(r.method) && m.matches()) {
                    r.groups = new String[m.groupCount()];
                    for (int i = 0; i < r.groups.length; i++)
                        r.groups[i] = m.group(i + 1);
                    Object out = route.handler.handle(r);
                    reply = out instanceof Reply ? (Reply) out
                            : new Reply(200, String.valueOf(out), "application/json; charset=utf-8");
                    break;
                }
            }
            byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", reply.contentType);
            ex.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private static void parse(String text, Map<String, String> into) {
        if (text == null || text.isEmpty())
            return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** The member with that id at that centre, or null. */
    public JSONObject member(Object installation, Object personId) {
        for (JSONObject m : where("members", "IDPersona", personId))
            if (String.valueOf(m.opt("IDInstalacion")).equals(String.valueOf(installation)))
                return m;
        return null;
    }

    /** The objects of a data array whose field has the value. */
    public List<JSONObject> where(String array, String field, Object value) {
        List<JSONObject> found = new ArrayList<>();
        JSONArray items = data.optJSONArray(array);
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject o = items.optJSONObject(i);
            if (o != null && String.valueOf(value).equals(o.opt(field) == null ? null : String.valueOf(o.opt(field))))
                found.add(o);
        }
        return found;
    }
}
