/*
 * Hosts a WebView that either posts a signed card-payment form or shows the result of a payment
 * operation, and closes itself once a page reaches a success, failure or landing address. onCreate
 * reads the "tipoDePago" and "pagoViene" extras. With "pagoViene" 0, it fetches the payment data
 * on a background task (PendingPaymentsTask or ChargeNotesTask), and that task's callback turns
 * the response into a request. With 1, it takes the "TPVOperacion" parcelable from the intent or
 * loads pendingUrl. Every path then branches on the installation's TPV id and the gateway-key
 * string: it either posts the form through postPaymentForm or passes a TpvOperation to
 * showPaymentResult, and PaymentWebViewClient decides from each finished URL when to set the
 * result and finish.
 */
package com.alralia.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.api.ApiClient;
import app.family.FamilySelectorActivity;
import app.model.ApiUrls;
import app.model.TpvOperation;
import app.network.HttpUtils;
import app.theme.InstallationState;

import com.alralia.gestores.ApiSecretBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import org.json.JSONObject;

import tpv.LegacyTpvRequest;

public class TPVActivity extends FamilySelectorActivity {

    WebView webView;

    ProgressBar progressBar;

    TextView statusText;
    /**
     * Static and read only when "pagoViene" is 1 and paymentType is 1, so it must hold the page to
     * load before the activity starts with those extras.
     */
    public static String pendingUrl;
    /**
     * Copied from the "tipoDePago" extra in onCreate; it picks which views are hidden and which
     * branch onCreate and both task callbacks take, and the callbacks act only on 0 and 7.
     */
    public int paymentType = 0;

    /**
     * Matches the DialogInterface click-listener shape, so the result dialog's accept button can
     * dismiss the dialog and close the whole activity in one step.
     */
    private void closeAndFinish(DialogInterface di, int which) {
        di.dismiss();
        finish();
    }

    /**
     * A null operation is treated as result -1. Code 0 posts the operation to the gateway, 1 shows
     * the refused texts, -1 shows the no-operation texts, and any other value, for example 2,
     * keeps the generic error texts set first; every dialog closes the activity when accepted.
     */
    public void showPaymentResult(TpvOperation detalleOperacionTPV) {

        int resultado = -1;
        if (detalleOperacionTPV != null) {
            resultado = detalleOperacionTPV.getResultCode();
        }
        // Only code 0 reaches the WebView; the operation body is posted as raw bytes in the
        // platform default charset to the URL the operation carries.
        if (resultado == 0) {
            webView.postUrl(detalleOperacionTPV.getUrl(), detalleOperacionTPV.getBody().getBytes());
        }else{
            String tituloError = getString(StringIds.tpv_error_title);
            String textoError = getString(StringIds.tpv_error_message);
            if (resultado == 1) {
                tituloError = getString(StringIds.tpv_refused_title);
                textoError = getString(StringIds.tpv_refused_message);
            } else if (resultado == -1) {
                tituloError = getString(StringIds.tpv_no_operation_title);
                textoError = getString(StringIds.tpv_no_operation_message);
            }
            AlertDialog.Builder alr = new AlertDialog.Builder(this);
            alr.setTitle(tituloError)
                    .setMessage(textoError)
                    .setPositiveButton(getString(StringIds.accept), (dialog, which) -> {
                        closeAndFinish(dialog, which);
                    });
            AlertDialog alertDialog = alr.create();
            alertDialog.show();
        }
    }

    /**
     * Always posts to the fixed gateway endpoint below, with the request's signature, merchant
     * parameters and signature version as the form fields.
     */
    public void submitRedsysPayment(LegacyTpvRequest tpvRequest){
        HashMap<String, String> datos = new HashMap<>();
        datos.put("DS_SIGNATURE", tpvRequest.getSignature());
        datos.put("DS_MERCHANTPARAMETERS",tpvRequest.getMerchantParameters());
        datos.put("DS_SIGNATUREVERSION", tpvRequest.getSignatureVersion());
        datos.entrySet();
        postPaymentForm(webView, "https://sis.redsys.es/sis/realizarPago", tpvRequest);
    }

    /**
     * Builds a three-field name=value body joined by "&", encoding each value as UTF-8 so Base64
     * characters survive the POST, for example "+" becomes "%2B", "/" becomes "%2F" and "="
     * becomes "%3D".
     */
    public void postPaymentForm(final WebView webview, String url,LegacyTpvRequest parameters){
        String transactionParameters = null;
        try {
            transactionParameters = "DS_SIGNATURE="
                    + URLEncoder.encode(parameters.getSignature(), "UTF-8")
                    + "&"
                    + "DS_MERCHANTPARAMETERS="
                    + URLEncoder.encode(parameters.getMerchantParameters(), "UTF-8")
                    + "&" + "DS_SIGNATUREVERSION="
                    + URLEncoder.encode(parameters.getSignatureVersion(), "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }

        webview.postUrl(url, transactionParameters.getBytes());
    }

    /**
     * Aquí se inicializa toda la Activity de la pasarela de pago
     */
    @SuppressLint({"SetJavaScriptEnabled", "addJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById calls, or the view fields would be null.
        setContentView(LayoutIds.activity_tpv);
        loadFamily();
        webView = findViewById(ViewIds.tpv_webview);
        progressBar = findViewById(ViewIds.tpv_progress);
        statusText=findViewById(ViewIds.tpv_status);

        // Payment pages run with JavaScript and DOM storage enabled, and window-opening requests
        // from script are routed to onCreateWindow below.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new PaymentWebViewClient());
        webView.setWebChromeClient(new WebChromeClient(){

            // Claims the new-window request but never sends resultMsg, so no popup WebView is
            // attached and navigation stays in this view.
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture,
                                          Message resultMsg) {
                resultMsg.toString();

                return true;
            }

            // Confirms every beforeunload prompt, so leaving a gateway page never stops on a
            // stay-or-leave dialog.
            @Override
            public boolean onJsBeforeUnload(WebView view, String url,
                                            String message, JsResult result) {
                result.confirm();
                return true;
            }

            // Cancels every prompt() without showing a dialog, so the page script receives null.
            @Override
            public boolean onJsPrompt(WebView view, String url, String message,
                                      String defaultValue, JsPromptResult result) {
                result.cancel();
                return true;
            }

            // Returning false leaves console messages to the WebView's default handling.
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                consoleMessage.message();

                return false;
            }
        });
        // Cache and history are cleared before any load, so pages from an earlier payment are
        // neither served from cache nor reachable through back navigation.
        webView.clearCache(true);
        webView.clearHistory();
        Bundle extras = getIntent().getExtras();
        // Bundle.getInt returns 0 when "tipoDePago" is absent, so a missing extra behaves like
        // payment type 0.
        paymentType = extras.getInt("tipoDePago");
        // Types 1 and 5 hide the WebView behind a processing text, types 0 and 7 hide the status
        // text, and any other value leaves both visible.
        switch (paymentType) {
            case 0:
                statusText.setVisibility(View.INVISIBLE);
                break;
            case 1:
                webView.setVisibility(View.INVISIBLE);
                statusText.setText(getString(StringIds.payment_processing));
                break;
            case 7:
                statusText.setVisibility(View.INVISIBLE);
                break;
            case 5:
                webView.setVisibility(View.INVISIBLE);
                statusText.setText("Procesando...");
                break;
        }
        ApiUrls apiUrls = new ApiUrls(getApplicationContext());
        // With 0, the payment data is fetched from the server first; with 1, it is already in the
        // intent; other values start nothing.
        switch (extras.getInt("pagoViene", 0)) {
            case 0:
                try {
                    String movementIds = getIntent().getExtras().getString("IdsMovimientos");
                    // A non-empty "IdsMovimientos" goes to the pending-payments endpoint through
                    // PendingPaymentsTask; otherwise "IdsNotasDeCargo" goes to the
                    // payment-operation URL with a per-installation secret key through
                    // ChargeNotesTask.
                    if (!TextUtils.isEmpty(movementIds)) {
                        String[] params = new String[]{"https://" + getString(StringIds.api_host) +
                                "/api/person/" + InstallationState.getChainCode() +
                                "/pendingpayments?origen=1&paymentsList="
                                + URLEncoder.encode(getIntent().getExtras().getString("IdsMovimientos"), "utf-8") +
                                "&installationid=" + InstallationState.installationId + "&paymentType=" + paymentType};

                        PendingPaymentsTask chargeTask=new PendingPaymentsTask();
                        chargeTask.execute(params);
                    } else {

                        String[] params = new String[]{apiUrls.buildPaymentOperationUrl() + "?idPersona=" + InstallationState.getChainCode() +
                                "&notasDeCargo=" + URLEncoder.encode(getIntent().getExtras().getString("IdsNotasDeCargo"), "utf-8") + "&idInstalacion=" +
                                InstallationState.installationId +
                                "&secretKey=" + new ApiSecretBuilder(ApiSecretBuilder.KeyScope.EspecificaCentro, this).buildKey(InstallationState.installationId) + "&tipoDePago=" + paymentType};
                        ChargeNotesTask chargeTask=new ChargeNotesTask();
                        chargeTask.execute(params);
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 1:
                switch(paymentType) {
                    case 5:
                        // A TPV id of -1 or lower plus an empty gateway key selects the form path;
                        // the merchant parameters are Base64-decoded into JSON, and their
                        // DS_MERCHANT_URLOK value becomes the post target. Any other case shows a
                        // TpvOperation, so the sender must put the "TPVOperacion" parcelable type
                        // that matches the branch.
                        if (InstallationState.installationConfig.getTpvId() <= -1) {
                            if (getString(StringIds.tpv_gateway_key).isEmpty()) {

                                LegacyTpvRequest parameters = extras.getParcelable("TPVOperacion");
                                String url = "";
                                try {
                                    String decoded = new String(Base64.decode(parameters.merchantParameters, Base64.DEFAULT), StandardCharsets.UTF_8);
                                    JSONObject obj = new JSONObject(decoded);
                                    url = obj.getString("DS_MERCHANT_URLOK");
                                }catch(Exception e){}
                                postPaymentForm(webView,url,parameters);
                            }else{

                                TpvOperation detalleOperacionTpv = extras.getParcelable("TPVOperacion");
                                showPaymentResult(detalleOperacionTpv);
                            }
                        } else {
                            TpvOperation detalleOperacionTpv = extras.getParcelable("TPVOperacion");
                            showPaymentResult(detalleOperacionTpv);
                        }
                        break;
                    case 0:
                    case 7:
                        // Same rule as type 5, except that the form goes to the fixed gateway
                        // endpoint instead of a URL read from the parameters.
                        if (InstallationState.installationConfig.getTpvId() <= -1) {
                            if (getString(StringIds.tpv_gateway_key).isEmpty()) {
                                LegacyTpvRequest parameters = extras.getParcelable("TPVOperacion");
                                submitRedsysPayment(parameters);
                            }else{
                                TpvOperation detalleOperacionTpv = extras.getParcelable("TPVOperacion");
                                showPaymentResult(detalleOperacionTpv);
                            }
                        } else {
                            TpvOperation detalleOperacionTpv = extras.getParcelable("TPVOperacion");
                            showPaymentResult(detalleOperacionTpv);
                        }
                        break;
                    case 1:
                        // Type 1 skips the form and loads the pendingUrl set before launch
                        // directly.
                        webView.loadUrl(pendingUrl);
                        break;
                }
                break;
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    /**
     * The constructor runs on the thread that creates the task, which is the main thread in
     * onCreate, so the progress bar is shown before execute.
     */
    private class PendingPaymentsTask extends AsyncTask<String, Void, String> {

        public PendingPaymentsTask() {
            progressBar.setVisibility(View.VISIBLE);

        }

        @Override
        protected String doInBackground(String... params) {
            return fetchPendingPayments(params);
        }

        /**
         * Posts an empty JSON object; every input travels in the query string of params[0].
         */
        protected String fetchPendingPayments(String... params) {
            JSONObject jsonObject = new JSONObject();
            return ApiClient.postJson(params[0],jsonObject);
        }

        protected void onPostExecute(String result) {
            onPendingPaymentsLoaded(result);
        }

        /**
         * A null response shows a connection error and a case-insensitive "null" body shows an
         * empty-response toast, each closing the activity. For types 0 and 7, the body is parsed
         * with the same TPV-id and gateway-key rule as onCreate, and a parse failure also closes
         * the activity; other types only hide the progress bar.
         */
        private void onPendingPaymentsLoaded(String result) {
            progressBar.setVisibility(View.INVISIBLE);
            if (result != null) {
                if (result.equalsIgnoreCase("null")) {
                    Toast.makeText(TPVActivity.this, StringIds.empty_response, Toast.LENGTH_LONG).show();
                    finish();
                }else{
                    try {
                        switch(paymentType){
                            case 7:
                            case 0:
                                if (InstallationState.installationConfig.getTpvId() <= -1) {
                                    if (getString(StringIds.tpv_gateway_key).isEmpty() ) {
                                        LegacyTpvRequest parameters = new LegacyTpvRequest(result);
                                    submitRedsysPayment(parameters);
                                    }else{
                                        TpvOperation detalleOperacionTpv = new TpvOperation(result);
                                        showPaymentResult(detalleOperacionTpv);
                                    }

                                } else {
                                    TpvOperation detalleOperacionTpv = new TpvOperation(result);
                                    showPaymentResult(detalleOperacionTpv);
                                }
                                break;
                        }
                    }catch (Exception e){
                        Toast.makeText(TPVActivity.this, StringIds.response_parse_error,Toast.LENGTH_LONG).show();
                        finish();
                    }
                }
            } else {
                Toast.makeText(TPVActivity.this, StringIds.connection_error, Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    /**
     * Mirrors PendingPaymentsTask but sends an HTTP PUT carrying only the URL, and its error
     * toasts do not finish the activity.
     */
    private class ChargeNotesTask extends AsyncTask<String, Void, String> {

        public ChargeNotesTask() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            return fetchChargeNotes(params);
        }

        protected String fetchChargeNotes(String... params) {
            return HttpUtils.httpPut(params[0]);
        }

        protected void onPostExecute(String result) {
            onChargeNotesLoaded(result);
        }

        private void onChargeNotesLoaded(String result) {
            progressBar.setVisibility(View.INVISIBLE);
            if (result != null) {
                if (result.equalsIgnoreCase("null")) {
                    Toast.makeText(TPVActivity.this, StringIds.empty_response, Toast.LENGTH_LONG).show();
                }else{
                    try {
                        switch(paymentType){
                            case 7:
                            case 0:

                                if (InstallationState.installationConfig.getTpvId() <= -1) {
                                    if (getString(StringIds.tpv_gateway_key).isEmpty() ) {
                                        LegacyTpvRequest parameters = new LegacyTpvRequest(result);
                                    submitRedsysPayment(parameters);
                                    }else{
                                        TpvOperation detalleOperacionTpv = new TpvOperation(result);
                                        showPaymentResult(detalleOperacionTpv);
                                    }

                                } else {
                                    TpvOperation detalleOperacionTpv = new TpvOperation(result);
                                    showPaymentResult(detalleOperacionTpv);
                                }
                                break;
                        }
                    }catch (Exception e){

                        Toast.makeText(TPVActivity.this, StringIds.response_parse_error,Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(TPVActivity.this, StringIds.connection_error, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Controla las excepciones que puedo tener al cargar una pagina
     */
    private class PaymentWebViewClient extends WebViewClient {
        /**
         * Every page start shows the progress bar; onPageFinished hides it again unless the URL
         * contains "noCargarPb".
         */
        @Override
        public void onPageStarted(final WebView view, String url, final Bitmap facIcon) {
            progressBar.setVisibility(View.VISIBLE);
        }
        @Override
        public void onPageFinished(WebView view, String url) {

            // URLs are lowercased before matching; only the OK page sets RESULT_OK, while the KO
            // pages finish without setting a result, so the caller receives the default
            // RESULT_CANCELED.
            if (url.toLowerCase().contains("/url_ok.aspx")) {
                Toast.makeText(TPVActivity.this,  StringIds.payment_ok, Toast.LENGTH_LONG).show();
                setResult(RESULT_OK, null);
                finish();
            } else if (url.toLowerCase().contains("/url_ko.aspx") || url.toLowerCase().contains("/urlko.aspx")) {
                Toast.makeText(TPVActivity.this, StringIds.payment_ko, Toast.LENGTH_LONG).show();
                finish();
            }else if(url.toLowerCase().endsWith(".provis.es/") || url.toLowerCase().endsWith(".provis.es/default.aspx") || url.toLowerCase().contains("/url_landing.aspx") || url.toLowerCase().endsWith("oficinavirtual/public/inicio.aspx")){
                finish();
            }
            if(url.indexOf("noCargarPb")==-1){
                progressBar.setVisibility(View.INVISIBLE);
            }

        }
        /**
         * Any load error this callback reports closes the activity after a toast.
         */
        @Override
        public void onReceivedError(final WebView view, int errorCode, String description, final String failingUrl) {

            Toast.makeText(getApplicationContext(), StringIds.page_load_error, Toast.LENGTH_LONG).show();
            finish();
        }
        /**
         * Returns false for every URL, so all navigation stays inside this WebView.
         */
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {

            if (url.contains("Movil/URL_OK.aspx")) {
            } else if (url.contains("Movil/URL_KO.aspx")) {
            }
            return false;
        }
    }

}
