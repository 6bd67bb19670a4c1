package stub;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the card-payment gateway, a billing service outside the centre's server. Under
 * Robolectric a WebView loads nothing, so the test hands it the WebView of TPVActivity: it reads
 * what the app posted there (tests run with {@link Page} as the WebView's shadow), checks the
 * signed form the centre's server prepared, and ends the page on the merchant's failure URL, or
 * on its success URL (telling the server the order is paid) when the test's own call set it
 * paid. Pages that are not the gateway's (the free voucher's OK page) simply end where posted.
 */
public class Gateway {
    public static final String URL = "https://sis.redsys.es/sis/realizarPago";
    private static final byte[] KEY = "clave-comercio-pruebas".getBytes(StandardCharsets.UTF_8);

    private final CenterServer server;
    private boolean paid;

    public Gateway(CenterServer server) {
        this.server = server;
    }

    /** The test's own call: the card is charged from now on. */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    /** Ends the page the app posted (or loaded) in the WebView; returns the URL it ended on. */
    public String finish(WebView view) throws Exception {
        Page page = Shadow.extract(view);
        String url = page.postedUrl != null ? page.postedUrl : page.getLastLoadedUrl();
        String form = page.postedUrl != null ? new String(page.postedData, StandardCharsets.UTF_8)
                : url.contains("?") ? url.substring(url.indexOf('?') + 1) : "";
        String end = url;
        if (url.startsWith(URL)) {
            Map<String, String> fields = new HashMap<>();
            for (String pair : form.split("&"))
                if (pair.contains("="))
                    fields.put(pair.substring(0, pair.indexOf('=')).toUpperCase(), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
            String parameters = fields.get("DS_MERCHANTPARAMETERS");
            end = URL + "?error=SIS0042";
            if (parameters != null && sign(parameters).equals(fields.get("DS_SIGNATURE"))) {
                JSONObject p = new JSONObject(new String(Base64.getDecoder().decode(parameters), StandardCharsets.UTF_8));
                for (JSONObject order : server.where("tpvOrders", "Pedido", p.getString("DS_MERCHANT_ORDER")))
                    if ("Pendiente".equals(order.getString("Estado"))) {
                        if (paid)
                            PaymentsApi.settle(server, order);
                        else
                            order.put("Estado", "Denegada");
                        end = p.getString(paid ? "DS_MERCHANT_URLOK" : "DS_MERCHANT_URLKO");
                    }
            }
        }
        WebViewClient client = page.getWebViewClient();
        client.onPageStarted(view, end, null);
        client.onPageFinished(view, end);
        return end;
    }

    /** The signed redirect form for these merchant parameters (the server signs with the merchant key). */
    static JSONObject form(JSONObject merchantParameters) throws Exception {
        String encoded = Base64.getEncoder().encodeToString(merchantParameters.toString().getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("DS_SIGNATUREVERSION", "HMAC_SHA256_V1").put("DS_MERCHANTPARAMETERS", encoded)
                .put("DS_SIGNATURE", sign(encoded));
    }

    static String query(JSONObject form) throws Exception {
        return "DS_SIGNATUREVERSION=" + URLEncoder.encode(form.getString("DS_SIGNATUREVERSION"), "UTF-8")
                + "&DS_MERCHANTPARAMETERS=" + URLEncoder.encode(form.getString("DS_MERCHANTPARAMETERS"), "UTF-8")
                + "&DS_SIGNATURE=" + URLEncoder.encode(form.getString("DS_SIGNATURE"), "UTF-8");
    }

    private static String sign(String merchantParameters) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(merchantParameters.getBytes(StandardCharsets.UTF_8)));
    }

    /** WebView shadow that also keeps what postUrl sent (Robolectric's keeps loadUrl only). */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        public String postedUrl;
        public byte[] postedData;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedData = postData;
        }

        @Override
        @Implementation
        protected void loadUrl(String url, Map<String, String> headers) {
            postedUrl = null;
            super.loadUrl(url, headers);
        }
    }
}
