/*
 * Opens WebViewActivity directly through intents carrying a redirect type and a target, then reads
 * what its WebView loaded through the Gateway.Page shadow. The tests cover the URL each type
 * builds, the bearer token the portal page is loaded with, receipts opened in a pop-up window and
 * saved as PDFs, failures reported by toast, and the file chooser for uploads. popUp plays the
 * portal's part: it asks the chrome client for a new window and then feeds that window's client a
 * link.
 */
package com.alralia;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.alralia.activity.WebViewActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import stub.CenterServer;
import stub.Gateway;

/** WebViewActivity: the URL of each redirect type, the portal's token, downloads and uploads. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Gateway.Page.class)
public class WebPagesTest extends PaymentsCase {
    /**
     * The portal's sign-up page as a type 2 target; its ReturnUrl is already percent-encoded and
     * is expected to load unchanged.
     */
    static final String SIGN_UP = "https://localhost:8443/portal/AccesosExternos/LoginExternoAsync?ReturnUrl=%2fMisFamiliares%2fNuevo%3fintegration%3dtrue&integration=true";
    Intent opened;

    /**
     * setup() takes the activity through creation, start and resume, so the page load has been
     * issued by the time a test reads it.
     */
    private WebViewActivity web(int type, String target) {
        return Robolectric.buildActivity(WebViewActivity.class, new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("tipoRedireccion", type).putExtra("ir", target)).setup().get();
    }

    /**
     * The WebView's shadow keeps the last URL, the headers and the clients set on it.
     */
    private static Gateway.Page page(WebViewActivity activity) {
        return Shadow.extract((WebView) activity.findViewById(R.id.webView));
    }

    /** A page of the portal opens a window on the link (a receipt to print). */
    private static void popUp(WebViewActivity activity, String link) {
        WebView view = activity.findViewById(R.id.webView);
        // The activity's chrome client must put its new WebView into the transport carried by the
        // message, or getWebView() returns nothing to load the link in.
        WebView.WebViewTransport transport = view.new WebViewTransport();
        page(activity).getWebChromeClient().onCreateWindow(view, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
        WebView window = transport.getWebView();
        ((Gateway.Page) Shadow.extract(window)).getWebViewClient().shouldOverrideUrlLoading(window, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(link); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    @Test
    public void eachRedirectTypeBuildsItsUrl() throws Exception {
        // A type 2 menu entry with a full portal address is loaded as given when it is chosen from
        // the menu.
        server.where("installations", "IDInstalacion", 100).get(0).getJSONObject("Configuracion").getJSONArray("Menu")
                .put(new JSONObject().put("Destino", "https://localhost:8443/portal/noticias").put("TipoRedireccion", 2).put("Titulo", "Noticias"));
        // a password with the query's own signs reaches the portal as typed, over HTTPS as the portal is served
        server.where("members", "IDPersona", 12).get(0).put("Password", "seg&uro+1");
        signIn("ana@example.com", "seg&uro+1");
        assertEquals("https://localhost:8443/portal/noticias", page(fromMenu("https://localhost:8443/portal/noticias", WebViewActivity.class)).getLastLoadedUrl());
        // The email and password are percent-encoded: @ becomes %40, & becomes %26 and + becomes
        // %2B, so seg&uro+1 turns into seg%26uro%2B1.
        String portal = "https://localhost:8443/portal?idInstalacion=100&email=ana%40example.com&contrasenia=seg%26uro%2B1";
        // Type 1 appends the target as notificacion; type -1 ignores the target and loads the bare
        // portal address.
        assertEquals(portal + "&notificacion=aviso7", page(web(1, "aviso7")).getLastLoadedUrl());
        assertEquals(portal, page(web(-1, "link")).getLastLoadedUrl());
        // Type 6 hands the target to another app as the data of an intent and then closes itself.
        WebViewActivity outside = web(6, "https://localhost:8443/portal/tienda");
        assertEquals(Uri.parse("https://localhost:8443/portal/tienda"), shadowOf(outside).getNextStartedActivity().getData());
        assertTrue(outside.isFinishing());
    }

    @Test
    public void thePortalTokenIsFetchedAndSentAndAReceiptIsDownloaded() throws Exception {
        signIn("ana@example.com", "secreto1");
        WebViewActivity activity = web(2, SIGN_UP);
        // The page loads only after the token request returns, so the test waits for the headers.
        waitFor("the page with the token", () -> page(activity).getLastAdditionalHttpHeaders() != null);
        assertEquals(SIGN_UP, page(activity).getLastLoadedUrl());
        // The header is Bearer followed by the token, and the server's stored token ties it to
        // member 12.
        String token = page(activity).getLastAdditionalHttpHeaders().get("Authorization").replace("Bearer ", "");
        assertEquals(12, server.where("portalTokens", "Token", token).get(0).getInt("IDPersona"));

        popUp(activity, "https://localhost:8443/portal/micuenta/imprimirrecibo?id=3001");
        // Activities started from the application are drained until the chooser that opens the
        // saved file shows up, skipping any other starts.
        waitFor("the file viewer", () -> {
            while ((opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
                if (Intent.ACTION_CHOOSER.equals(opened.getAction()))
                    return true;
            return false;
        });
        // Exactly one PDF lands in the app's files directory, and it holds the receipt text.
        File[] pdfs = activity.getFilesDir().listFiles((dir, name) -> name.endsWith(".pdf"));
        assertEquals(1, pdfs.length);
        assertTrue(new String(Files.readAllBytes(pdfs[0].toPath())).contains("Recibo R-2024/0001"));
    }

    @Test
    public void aFailedDownloadOrTokenIsToldOnScreen() throws Exception {
        signIn("ana@example.com", "secreto1");
        // Nothing listens on port 1, so fetching the receipt fails and the download error toast
        // appears.
        popUp(web(2, "https://localhost:8443/portal/micuenta"), "https://localhost:1/portal/micuenta/imprimirrecibo?id=3001");
        waitFor("the download error", () -> "Ha ocurrido un error con la descarga".equals(ShadowToast.getTextOfLatestToast()));

        // With the server down, the token request fails, a connection toast appears and the
        // activity closes.
        server.stop();
        WebViewActivity activity = web(2, SIGN_UP);
        waitFor("the connection error", () -> ShadowToast.getTextOfLatestToast().startsWith("No ha sido posible conectar con el centro"));
        assertTrue(activity.isFinishing());
        // A fresh server goes back into the shared field so one is running again when the test
        // ends.
        server = CenterServer.start(RuntimeEnvironment.getApplication());
    }

    @Test
    public void theFileChooserAnswersAnUpload() throws Exception {
        signIn("ana@example.com", "secreto1");
        // The three permissions are granted first, so the chooser opens without a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, CAMERA);
        WebViewActivity activity = web(2, "https://localhost:8443/portal/micuenta/documentos");
        // The one-element holder lets the lambda callback store the URIs it receives.
        Uri[][] sent = new Uri[1][];
        assertTrue(page(activity).getWebChromeClient().onShowFileChooser(activity.findViewById(R.id.webView), uris -> sent[0] = uris, null));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The chooser wraps an intent that asks for images.
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // Returning the picked image as the activity result sends its URI to the page's callback.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        assertEquals("content://media/external/images/media/7", sent[0][0].toString());
    }
}
