/*
 * Hosts a web portal inside a WebView and controls what each page may do. setupWebView configures
 * the view and builds the start URL, then either loads it directly or fetches a bearer token in an
 * ActivityTask through fetchAuthToken and loads it with loadUrlWithToken. PageWebViewClient
 * decides for each navigation whether to close the screen, download a file, or load with an
 * Authorization header, and it injects a stylesheet after portal pages finish loading.
 * FullscreenChromeClient handles fullscreen video, new windows and the page's file chooser, whose
 * result returns through onActivityResult via the shared filePathCallback field. The token field
 * is shared state: onCreate sets it empty, fetchAuthToken replaces it, and both clients and every
 * FileDownloadTask read it.
 */
package com.alralia.activity;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.os.LocaleListCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.network.FirebasePerfHttpClient;

import app.api.ApiClient;
import app.api.ActivityTask;
import app.family.FamilySelectorActivity;
import app.theme.AppUtils;
import app.theme.InstallationState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

import resources.DrawableIds;
import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class WebViewActivity extends FamilySelectorActivity {
    private WebView webView;
    private FullscreenChromeClient chromeClient;
    /**
     * Bearer token sent with portal requests. It is empty until fetchAuthToken stores one, and
     * while it is empty a portal navigation fetches a token before loading.
     */
    private String token;
    /**
     * A "file:" URI string for the temporary image the camera writes to. onShowFileChooser sets
     * it, and onActivityResult uses it when the returned intent carries no data URI.
     */
    private String cameraPhotoPath;
    /**
     * The WebView's own user agent, captured in setupWebView before any override so the youtube
     * branch can put it back.
     */
    String defaultUserAgent;
    public ProgressBar progressBar;
    /**
     * The page's pending file-input callback, and at most one is held at a time. onActivityResult
     * delivers the result to it and then clears it.
     */
    private ValueCallback filePathCallback;

    /**
     * The instance stored in chromeClient is the one onBackPressed asks about fullscreen state.
     * Each popup window gets its own separate instance.
     */
    private class FullscreenChromeClient extends WebChromeClient {
        private View customView;
        private CustomViewCallback customViewCallback;
        private int originalOrientation;
        private int originalSystemUiVisibility;
        /**
         * Set true at the end of onShowCustomView and false at the end of onHideCustomView, so it
         * tracks whether customView is attached.
         */
        private boolean customViewShowing = false;

        public boolean isCustomViewShowing() {
            return customViewShowing;
        }

        /**
         * Placeholder bitmap shown for a video while a custom view is active.
         */
        @Override
        public Bitmap getDefaultVideoPoster() {
            // No poster is supplied unless a custom view is currently showing.
            if (customView == null) {
                return null;
            }
            return BitmapFactory.decodeResource(WebViewActivity.this.getApplicationContext().getResources(), DrawableIds.video_poster);
        }

        /**
         * Leaves fullscreen and restores the previous orientation and system UI.
         */
        @Override
        public void onHideCustomView() {
            FrameLayout decor = (FrameLayout) getWindow().getDecorView();
            decor.removeView(this.customView);
            this.customView = null;

            // Restores the flags and orientation that onShowCustomView saved before it changed
            // them.
            getWindow().getDecorView().setSystemUiVisibility(this.originalSystemUiVisibility);
            setRequestedOrientation(this.originalOrientation);
            // Tells the WebView that the fullscreen view is gone. The callback is then dropped so
            // that it cannot be signalled twice.
            this.customViewCallback.onCustomViewHidden();
            this.customViewCallback = null;
            this.customViewShowing = false;
        }

        /**
         * A second request while a view is already showing works as a toggle: the current view is
         * hidden and the new one is not shown. Otherwise the current system UI flags and requested
         * orientation are saved first, so onHideCustomView can restore them. The screen is then
         * forced to sensor landscape, the view is laid over the whole decor view, and immersive
         * fullscreen flags are applied.
         */
        @Override
        public void onShowCustomView(View view, CustomViewCallback customViewCallback) {
            if (this.customView != null) {
                onHideCustomView();
                return;
            } else {
                this.customView = view;
                this.originalSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
                this.originalOrientation = getRequestedOrientation();
                WebViewActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                this.customViewCallback = customViewCallback;
                FrameLayout decor = (FrameLayout) getWindow().getDecorView();
                FrameLayout.LayoutParams lpDecor = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                decor.addView(this.customView, lpDecor);
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                this.customViewShowing = true;
            }
        }

        /**
         * The chooser opens only when both storage-write and camera permissions are already
         * granted. Missing permissions are requested instead: with neither granted all three are
         * asked for, with only write missing both storage permissions are asked for, and with only
         * camera missing just the camera is asked for. In those cases control falls through to the
         * base implementation, so the page's callback is not kept and the user must trigger the
         * file input again after granting.
         */
        @Override
        public boolean onShowFileChooser(WebView mWebView, final ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            String[] permisos = {WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, CAMERA};
            if (ContextCompat.checkSelfPermission(WebViewActivity.this, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(WebViewActivity.this, CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(WebViewActivity.this, permisos, 1);
            } else if (ContextCompat.checkSelfPermission(WebViewActivity.this, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                String[] permiso = {WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(WebViewActivity.this, permiso, 1);
            } else if (ContextCompat.checkSelfPermission(WebViewActivity.this, CAMERA) != PackageManager.PERMISSION_GRANTED) {
                String[] permiso = {CAMERA};
                ActivityCompat.requestPermissions(WebViewActivity.this, permiso, 1);
            } else {
                if (WebViewActivity.this.filePathCallback != null) {
                    // An earlier pending input is completed with null before the new callback
                    // replaces it, so that earlier input is not left waiting.
                    WebViewActivity.this.filePathCallback.onReceiveValue(null);
                }
                WebViewActivity.this.filePathCallback = filePathCallback;
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // When a camera app resolves, a temporary file from createImageFile becomes the
                // capture output. If the file cannot be created, the camera option is dropped and
                // only the image picker is offered.
                if (takePictureIntent.resolveActivity(WebViewActivity.this.getPackageManager()) != null) {
                    File photoFile = null;
                    try {
                        photoFile = createImageFile();
                        takePictureIntent.putExtra("PhotoPath", cameraPhotoPath);
                    } catch (IOException ex) {
                        Log.e("WEBVIEW", "Image file creation failed", ex);
                    }
                    if (photoFile != null) {
                        // The "file:" prefix lets onActivityResult turn the path straight back
                        // into a Uri.
                        cameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                    } else {
                        takePictureIntent = null;
                    }
                }
                // The picker is limited to openable images. The camera intent, when present, is
                // offered as an extra initial choice in the same chooser.
                Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentSelectionIntent.setType("image/*");
                Intent[] intentArray;
                if (takePictureIntent != null) {
                    intentArray = new Intent[]{takePictureIntent};
                } else {
                    intentArray = new Intent[0];
                }
                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "File Chooser");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
                // Request code 1 is the code onActivityResult checks before it reads a result.
                WebViewActivity.this.startActivityForResult(chooserIntent, 1);
                return true;
            }
            return super.onShowFileChooser(mWebView, filePathCallback, fileChooserParams);
        }

        /**
         * New windows get their own WebView: invoice and receipt links are downloaded, any other link is handed to an external app.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

            // The popup WebView is never added to the layout. It exists only so its client can
            // catch the window's first navigation.
            WebView newWindowWebView = new WebView(view.getContext());
            newWindowWebView.setWebChromeClient(new FullscreenChromeClient());
            newWindowWebView.getSettings().setJavaScriptEnabled(true);
            newWindowWebView.setWebViewClient(new PageWebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // The match is case-insensitive, on URL fragments for the invoice and receipt
                    // print pages.
                    if (String.valueOf(request.getUrl()).toLowerCase().contains("micuenta/imprimirfactura") || String.valueOf(request.getUrl()).toLowerCase().contains("micuenta/imprimirrecibo")) {
                        String[] permisos = {WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE};
                        if (ContextCompat.checkSelfPermission(WebViewActivity.this, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(WebViewActivity.this, CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(WebViewActivity.this, permisos, 1);
                        } else if (ContextCompat.checkSelfPermission(WebViewActivity.this, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            String[] permiso = {WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE};
                            ActivityCompat.requestPermissions(WebViewActivity.this, permiso, 1);
                        }
                        String cookies = CookieManager.getInstance().getCookie(String.valueOf(request.getUrl()));
                        // The file name is the current time's Date.toString with spaces turned
                        // into underscores, plus ".pdf", so the name has no spaces.
                        String fileName = Calendar.getInstance().getTime().toString().replace(' ', '_') + ".pdf";
                        new FileDownloadTask(getApplicationContext(), token, cookies, fileName).execute(new String[]{String.valueOf(request.getUrl())});
                    } else {
                        // Any other link the popup opens is passed to an external app. Returning
                        // true keeps the popup WebView itself from loading it.
                        Intent i = new Intent(Intent.ACTION_VIEW, request.getUrl());
                        view.getContext().startActivity(i);
                    }
                    return true;
                }
            });

            // The new WebView is handed back through the transport in the message, and
            // sendToTarget completes the window creation. Returning true reports that a window was
            // supplied.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWindowWebView);
            resultMsg.sendToTarget();

            return true;
        }
    }

    /**
     * Also extended anonymously in onCreateWindow, so popup windows share its page-finished, error
     * and start behaviour.
     */
    private class PageWebViewClient extends WebViewClient {
        /**
         * On portal pages, injects a stylesheet that hides the header, footer and language selector.
         */
        @Override
        public void onPageFinished(WebView view, String url) {

            // The fragments are compared against the lower-cased URL, so matching ignores case.
            // Pages that match none of them are left unstyled.
            if (url.toLowerCase().contains(".clubportal.example/oficinavirtual/") || url.toLowerCase().contains(".clubportal.example/public/") || url.toLowerCase().contains("?recordarcontrasenia=1")
                    || url.toLowerCase().contains("/public/recordar.aspx")
                    || url.toLowerCase().contains("/loginmigracion/index")
                    || url.toLowerCase().contains("/public/procesoalta/procesodealta.aspx")
                    || url.toLowerCase().contains("/public/procesoalta/pasoseleccioncuota.aspx")
                    || url.toLowerCase().contains("/public/procesoalta/pasodatospersonales.aspx")
                    || url.toLowerCase().contains("/public/procesoalta/pasoresumencompra.aspx")
                    || url.toLowerCase().contains("/reservas/actividadesagrupaciones") || url.toLowerCase().contains("/reservas/actividadeslibrespublic")
                    || url.toLowerCase().contains("/reservas/selectorcentros")
                    || url.toLowerCase().contains("/reservas/actividadeslibreshorarioszonas")) {
                try {
                    // The CSS is Base64-encoded so its quotes and symbols cannot break the
                    // JavaScript string literal in the javascript: URL. The page decodes it again
                    // with atob.
                    InputStream inputStream = new ByteArrayInputStream((
                            " #footer " +
                                    "{display: none;} " +
                                    " body.sticky-menu-active #header {position: relative !important; display: none !important;} " +
                                    " #header {display: none;}" +
                                    " #idiomas { display: none; } " +
                                    " .sticky-menu-active { padding-top: 0px !important; } ")
                            .getBytes(StandardCharsets.UTF_8.name()));
                    // For a ByteArrayInputStream, available() is the full remaining length, so a
                    // single read fills the buffer with the whole stylesheet.
                    byte[] buffer = new byte[inputStream.available()];
                    inputStream.read(buffer);
                    inputStream.close();
                    String encoded = Base64.encodeToString(buffer, Base64.NO_WRAP);
                    String encodedString = "javascript:(function() {" +
                            "var parent = document.getElementsByTagName('head').item(0);" +
                            "var style = document.createElement('style');" +
                            "style.type = 'text/css';" +
                            "style.innerHTML = window.atob('" + encoded + "');" +
                            "parent.appendChild(style)" +
                            "})()";

                    // The javascript: URL runs in the page that just finished. The header is
                    // attached only when a token exists.
                    if (token != null && !token.isEmpty()) {
                        HashMap<String, String> headers = new HashMap<>();
                        headers.put("Authorization", "Bearer " + token);
                        view.loadUrl(encodedString, headers);
                    } else {
                        view.loadUrl(encodedString);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            super.onPageFinished(view, url);
            // The progress bar is hidden after every finished page, not only after the portal
            // pages above.
            progressBar.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Any load error shows a message and closes the screen.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Any load error, including one for a single subresource, ends the screen.
            Toast.makeText(getApplicationContext(), StringIds.connectionError, Toast.LENGTH_LONG).show();
            finish();
        }

        /**
         * Closes the screen on portal start pages, downloads account files, and adds the bearer token to portal requests.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {

            // Start, landing and result pages of the portals close the screen instead of loading.
            // The method returns true in that branch, so the WebView does not navigate to them
            // either.
            if (urlNewString.toLowerCase().endsWith(".clubportal.example") || urlNewString.toLowerCase().endsWith(".clubportal.example/default.aspx") || urlNewString.toLowerCase().endsWith("cityportal.example/deportes/default.aspx")
                    || urlNewString.toLowerCase().contains("/url_landing.aspx") || urlNewString.toLowerCase().contains("oficinavirtual/public/inicio.aspx")
                    || urlNewString.toLowerCase().contains("clubportal.example/public/inicio.aspx") || urlNewString.toLowerCase().contains("cityportal.example/deportes/public/inicio.aspx")
                    || urlNewString.toLowerCase().contains("cityportal.example/deportes/login") || urlNewString.toLowerCase().contains("cityportal.example/deportes/home/index") || urlNewString.toLowerCase().contains("clubportal.example/public/url_ok.aspx")
                    || urlNewString.toLowerCase().contains("clubportal.example/public/urlko.aspx")) {
                WebViewActivity.this.finish();
            } else {
                // Account file links are downloaded with the page's cookies and the current token
                // instead of being navigated to. The method still returns true for them.
                if (urlNewString.toLowerCase().contains("clubportal.example/micuenta/getarchivo")) {
                    String[] permisos = {WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE};
                    if (ContextCompat.checkSelfPermission(WebViewActivity.this, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(WebViewActivity.this, CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(WebViewActivity.this, permisos, 1);
                    } else if (ContextCompat.checkSelfPermission(WebViewActivity.this, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        String[] permiso = {WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE};
                        ActivityCompat.requestPermissions(WebViewActivity.this, permiso, 1);
                    }
                    String cookies = CookieManager.getInstance().getCookie(urlNewString);
                    new FileDownloadTask(getApplicationContext(), token, cookies).execute(new String[]{urlNewString});
                } else if (urlNewString.toLowerCase().contains("youtube")) {
                    webView.getSettings().setUserAgentString(defaultUserAgent);
                    view.loadUrl(urlNewString);
                } else {
                    // The bridge is registered again under the same name on each such navigation,
                    // replacing the earlier object.
                    WebViewActivity.JsBridge jsBridge = new WebViewActivity.JsBridge(WebViewActivity.this);
                    // Exposed to page scripts as "Android".
                    webView.addJavascriptInterface(jsBridge, "Android");
                    // Portal URLs with a logged-in session load with the bearer header. If no
                    // token is held yet, one is fetched first and the page loads once the task
                    // completes.
                    if (urlNewString.contains("clubportal.example") && InstallationState.userSession != null) {

                        if (token != null && !token.isEmpty() && urlNewString.contains("clubportal.example")) {
                            HashMap<String, String> headers = new HashMap<>();
                            headers.put("Authorization", "Bearer " + token);
                            view.loadUrl(urlNewString, headers);
                        } else {
                            new ActivityTask(WebViewActivity.this) {
                                String[] tokens;

                                @Override
                                public void prepare() {
                                    tokens = fetchAuthToken(urlNewString);
                                }

                                @Override
                                public void onComplete() {
                                    loadUrlWithToken(tokens);
                                }
                            }.execute();
                        }
                    } else {
                        // Everything else is left to the base client, so the WebView loads it
                        // normally without extra headers.
                        return super.shouldOverrideUrlLoading(view, urlNewString);
                    }
                }
            }
            return true;
        }
    }

    /**
     * execute passes the URL array to doInBackground, which runs downloadFile. onPostExecute then
     * hands the resulting path to openDownloadedFile. Callers pass the application context, which
     * is what the file writes and toasts use.
     */
    private static class FileDownloadTask extends AsyncTask {
        private final Context context;
        private final String token;
        private final String cookie;
        /**
         * An empty name means downloadFile derives the name from the URL.
         */
        private String fileName;

        FileDownloadTask(Context context, String token, String cookie) {
            this.context = context;
            this.token = token;
            this.cookie = cookie;
            fileName = "";
        }

        FileDownloadTask(Context context, String token, String cookie, String fileName) {
            this.context = context;
            this.token = token;
            this.cookie = cookie;
            this.fileName = fileName;
        }

        /**
         * Only urls[0] is fetched. The request carries the bearer token and the raw cookie header
         * taken from the WebView's cookie store.
         */
        protected String downloadFile(String... urls) {
            final DefaultHttpClient httpClient = new DefaultHttpClient();
            final HttpGet request = new HttpGet(urls[0]);
            request.addHeader("Authorization", "Bearer " + token);
            request.addHeader("cookie", cookie);
            if (Objects.equals(fileName, "")) {
                // The name is the text after "filename=" in the lower-cased URL. For example,
                // "...getarchivo?id=7&filename=Recibo.PDF" gives "recibo.pdf".
                fileName = urls[0].toLowerCase().substring(urls[0].toLowerCase().indexOf("filename=") + 9);
            }
            try {
                final HttpResponse response = FirebasePerfHttpClient.execute(httpClient, request);
                // Only HTTP 200 writes a file. Any other status, or any exception, returns null,
                // and openDownloadedFile shows the error toast for that.
                if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
                    // The path is built in getFilesDir under the same name that openFileOutput
                    // writes to, so the returned path points at the saved file.
                    File file = new File(context.getFilesDir().getAbsolutePath() + "/" + fileName);
                    HttpEntity entity = response.getEntity();
                    // A missing body returns an empty string, which openDownloadedFile handles the
                    // same way as null.
                    if (entity == null) {
                        return "";
                    }
                    ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
                    FileOutputStream outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                    // The whole response body is buffered in memory before it is written to the
                    // private file.
                    entity.writeTo(arrayOutputStream);
                    arrayOutputStream.writeTo(outputStream);
                    arrayOutputStream.close();
                    outputStream.close();
                    return file.getAbsolutePath();
                }
            } catch (Exception ex) {
            }
            return null;
        }

        /**
         * Runs on the main thread after the download and offers the saved file to an app through a
         * chooser.
         */
        protected void openDownloadedFile(String filePath) {
            try {
                if (filePath == null || filePath.isEmpty()) {
                    Toast.makeText(context, "Ha ocurrido un error con la descarga", Toast.LENGTH_SHORT).show();
                } else {
                    File file = new File(filePath);
                    // The file is exposed through the FileProvider with authority package name
                    // plus ".provider". If the file cannot be mapped, the exception reaches the
                    // outer catch and the error toast shows.
                    Uri path = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(path, AppUtils.getMimeType(path, context));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // NEW_TASK is needed because the context is the application context, not an
                    // activity.
                    Intent chooser = Intent.createChooser(intent, "Abrir con ").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        context.startActivity(chooser);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(context, "No se encuentra en tu dispositivo ninguna aplicación que pueda leer este tipo de archivo", Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception ex) {
                Toast.makeText(context, "Ha ocurrido un error con la descarga", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Each caller passes a String[] built with new String[]{...}. Because it is already an
         * Object[], it arrives here unchanged, so the cast to String[] holds.
         */
        @Override
        protected Object doInBackground(Object[] objects) {
            return downloadFile((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object filePath) {
            openDownloadedFile((String) filePath);
        }
    }

    /**
     * Methods that page JavaScript calls as Android.methodName(...).
     */
    public class JsBridge {
        Context context;

        // Constructor
        JsBridge(Context c) {
            context = c;
        }

        @JavascriptInterface
        public void recuperaLogo(String logo64) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(WebViewActivity.this);
            String preferenceLogo64 = preferences.getString("LOGO64", "");
            if (!preferenceLogo64.equals(logo64)) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("LOGO64", logo64);
                editor.apply();
            }
        }
    }

    /**
     * The clients are set before anything loads. chromeClient keeps the main chrome client so
     * onBackPressed can query it.
     */
    private void setupWebView(String url) {
        webView.setWebViewClient(new PageWebViewClient());
        chromeClient = new FullscreenChromeClient();
        webView.setWebChromeClient(chromeClient);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setBackgroundColor(Color.parseColor("#FFFFFF"));
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webSettings.setSaveFormData(false);
        // This WebView may not read local files.
        webSettings.setAllowFileAccess(false);// Enable or disable file access within WebView.
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        // Control use of the DOM Storage API from WebView.
        webSettings.setDomStorageEnabled(true);

        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        webSettings.setBlockNetworkLoads(false);
        // With multiple windows supported, window requests reach onCreateWindow. Scripts still
        // cannot open windows automatically.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        // Needed so that onCreateWindow is called for new windows.
        webSettings.setSupportMultipleWindows(true);

        // Captured before the override below, so it always holds the WebView's own default.
        defaultUserAgent = webSettings.getUserAgentString();

        // URLs containing this fragment get a fixed Firefox user agent string in place of the
        // default.
        if (url.toLowerCase().contains("misventajas")) {
            webSettings.setUserAgentString("Mozilla/5.0 (X11; U; Linux i686; en-ES; rv:1.9.0.4) Gecko/20100101 Firefox/4.0");
        }

        webView.setDownloadListener((urlcomplete, useragent, contentDisposition, mimetype, contentlength) -> onDownloadStart(urlcomplete, useragent, contentDisposition, mimetype, contentlength));

        // The language code is the first two characters of the default locale's language. When the
        // locale list's tags are longer than two characters, their first two characters are used
        // instead; for example, "es-ES,en-US" gives "es".
        String idioma = Locale.getDefault().getLanguage();

        idioma = idioma.substring(0, 2);
        if (LocaleListCompat.getDefault().toLanguageTags().length() > 2) {
            idioma = LocaleListCompat.getDefault().toLanguageTags().substring(0, 2);
        }

        // Only portal URLs get the idioma query parameter added.
        if (url.toLowerCase().contains("clubportal.example")) {
            url = Uri.parse(url)
                    .buildUpon()
                    .appendQueryParameter("idioma", idioma)
                    .toString();
        }

        // Integration URLs need a token before the first load, so the progress bar shows while the
        // token is fetched and loadUrlWithToken then loads the page.
        if (url.toLowerCase().contains("integration=true")) {
            progressBar.setVisibility(View.VISIBLE);
            // url is reassigned above, so it cannot be captured by the anonymous task. A copy that
            // is never reassigned can be.
            String integrationUrl = url;
            new ActivityTask(this) {
                String[] tokens;

                @Override
                public void prepare() {
                    tokens = fetchAuthToken(integrationUrl);
                }

                @Override
                public void onComplete() {
                    loadUrlWithToken(tokens);
                }
            }.execute();
        } else {
            webView.loadUrl(url);
        }
    }

    /**
     * Creates a file in the app's external Pictures directory. The name starts with "img_", a
     * timestamp in yyyyMMdd_HHmmss form and an underscore, and createTempFile adds a unique part
     * before ".jpg".
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "img_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    /**
     * Account file downloads go through FileDownloadTask with the token and page cookies. Any
     * other download URL is opened by an external app, and any failure, such as no app being able
     * to handle it, ends in a generic toast.
     */
    private void onDownloadStart(String urlcomplete, String useragent, String contentDisposition, String mimetype, long contentlength) {
        try {
            if (urlcomplete.toLowerCase().contains("clubportal.example/micuenta/getarchivo")) {
                String cookies = CookieManager.getInstance().getCookie(urlcomplete);
                new FileDownloadTask(getApplicationContext(), token, cookies).execute(new String[]{urlcomplete});
            } else {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlcomplete));
                startActivity(i);
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Ha ocurrido un error", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle state) {
        super.onRestoreInstanceState(state);
        // This runs after onCreate, so webView already exists. The saved history replaces what
        // setupWebView loaded.
        webView.restoreState(state);
    }

    /**
     * Returns a pair holding the original url and the token, with "NO TOKEN" as the sentinel when
     * no token was obtained; loadUrlWithToken checks for that sentinel. The token is also stored
     * in the token field for later navigations and downloads. The network calls here block the
     * calling thread.
     */
    public String[] fetchAuthToken(String url) {

        String tk = "NO TOKEN";
        JSONObject loginRequest = null;
        String[] tokenString;

        tokenString = new String[]{url, tk};

        String idInstalacion = "";

        try {
            // The installation id is the first positive value from the config, the static id, then
            // the session. If none of them is positive, it stays an empty string.
            if (InstallationState.installationConfig.getInstallationId() > 0) {
                idInstalacion = String.valueOf(InstallationState.installationConfig.getInstallationId());
            } else {
                if (InstallationState.installationId > 0) {
                    idInstalacion = String.valueOf(InstallationState.installationId);
                } else {
                    if (InstallationState.userSession.installationId > 0) {
                        idInstalacion = String.valueOf(InstallationState.userSession.installationId);
                    }
                }
            }

            // When the chain code equals the session's person id, a credential login is posted.
            // The identifier is the DNI if it is non-empty, otherwise the nick if non-empty,
            // otherwise the email. In every other case the login-by-id endpoint is called with the
            // chain code.
            if (InstallationState.getChainCode() == InstallationState.userSession.getPersonId()) {

                String nifNickEmail =
                        (InstallationState.userSession.getDni() != null && InstallationState.userSession.getDni().length() > 0)
                                ? InstallationState.userSession.getDni()
                                : (InstallationState.userSession.getNick() != null && InstallationState.userSession.getNick().length() > 0)
                                ? InstallationState.userSession.getNick()
                                : InstallationState.userSession.getEmail();

                loginRequest = new JSONObject();
                loginRequest.put("idInstallation", idInstalacion);
                loginRequest.put("NifNickEmail", nifNickEmail);
                loginRequest.put("password", InstallationState.loggedInPassword);

                // Quote characters are stripped, so a JSON string body such as "\"abc\"" becomes
                // the bare token abc.
                tk = ApiClient.postJson("https://" + getString(StringIds.apiHost) + "/api/login/", loginRequest).replace("\"", "");
            } else {
                // Reassigning url here does not change the page to load, because tokenString[0]
                // already holds the original value.
                url = "https://" + getString(StringIds.apiHost) + "/api/login/byid?noCheckAge=true&personid=" + InstallationState.getChainCode() + "&idInstallation=" + idInstalacion + "&withoutrestriction=true";
                tk = ApiClient.postJson(url, null).replace("\"", "");
            }
            tokenString[1] = tk;
            token = tk;

        } catch (Exception ex) {
            // Any failure, including a missing session or config, leaves the sentinel in place.
            // The failure is logged locally and to Crashlytics.
            tokenString[1] = "NO TOKEN";
            Log.w("JWT", ex + ex.getMessage());
            FirebaseCrashlytics.getInstance().log("Exception - WebView(obtenerTokenJWT) - " + ex.getMessage());
        }
        return tokenString;
    }

    /**
     * A null pair, a null token or the sentinel shows a connection toast and finishes the screen.
     * Otherwise the URL in slot 0 loads with a bearer header built from slot 1, and any exception
     * is only logged.
     */
    public void loadUrlWithToken(String[] urlAndToken) {
        if (urlAndToken == null || urlAndToken[1] == null || urlAndToken[1].equals("NO TOKEN")) {
            Toast.makeText(this, "No ha sido posible conectar con el centro, inténtalo de nuevo en unos segundos", Toast.LENGTH_LONG).show();
            finish();
        }
        try {

            HashMap<String, String> headers = new HashMap<>();
            headers.put("Authorization", "Bearer " + urlAndToken[1]);
            webView.loadUrl(urlAndToken[0], headers);
        } catch (Exception ex) {
            Log.w("JWT", ex + ex.getMessage());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityWebView);
        webView = findViewById(ViewIds.webView);
        progressBar = findViewById(ViewIds.progressBar);
        token = "";

        // A missing tipoRedireccion extra gives -1, which falls to the default case.
        int tipoRedireccion = getIntent().getIntExtra("tipoRedireccion", -1);
        String micuenta = getIntent().getStringExtra("ir");

        reload(getIntent().getBooleanExtra("quitarMenu", false));

        // Case 1 builds the portal login URL with the installation id, encoded email and password,
        // and adds the "ir" extra as the notificacion value. Cases 2, 4 and 5 use "ir" unchanged.
        // Case 6 opens "ir" in an external app and finishes without setting up the WebView. Any
        // other value builds the login URL without notificacion.
        switch (tipoRedireccion) {
            case 1:
                micuenta = "https://" + getString(StringIds.portalHost) + "?idInstalacion=" + InstallationState.installationId + "&email=" + Uri.encode(InstallationState.userSession.getEmail()) + "&contrasenia=" + Uri.encode(InstallationState.loggedInPassword) + "&notificacion=" + micuenta;
                break;
            case 2:
            case 4:
            case 5:
                break;
            case 6:
                Intent linkIntent = new Intent(Intent.ACTION_VIEW);
                linkIntent.setData(Uri.parse(micuenta));
                startActivity(linkIntent);
                WebViewActivity.this.finish();
                return;
            default:
                micuenta = "https://" + getString(StringIds.portalHost) + "?idInstalacion=" + InstallationState.installationId + "&email=" + Uri.encode(InstallationState.userSession.getEmail()) + "&contrasenia=" + Uri.encode(InstallationState.loggedInPassword);
                break;
        }
        setupWebView(micuenta);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView history so onRestoreInstanceState can bring it back.
        webView.saveState(outState);
    }

    /**
     * Results other than RESULT_OK with request code 1 deliver null, which the page treats as a
     * cancelled selection. For a good result, the data URI is tried first. Failing that, a bitmap
     * extra is saved as a JPEG in the files directory and shared through the FileProvider. When
     * the intent has no data URI at all, the camera file path replaces whatever was chosen; for
     * example, a camera app that returns no intent yields the "file:" path from cameraPhotoPath.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri[] adjuntos = null;
        if ((resultCode == RESULT_OK) && (requestCode == 1)) {
            if (data != null && data.getDataString() != null) {
                String dataString = data.getDataString();
                if (null != dataString)
                    adjuntos = new Uri[]{Uri.parse(dataString)};
            }
            // A camera thumbnail arrives as a bitmap extra instead of a URI.
            if (adjuntos == null && data != null && (null != data.getExtras())) {
                try {
                    Bundle bundle = data.getExtras();
                    Bitmap bitmap = (Bitmap) bundle.get("data");
                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                    String imageFileName = "_img11_" + timeStamp + ".jpeg";
                    FileOutputStream out = getApplicationContext().openFileOutput(imageFileName, Context.MODE_PRIVATE);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    Uri fileUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getApplicationContext().getPackageName() + ".provider", new File(getFilesDir(), imageFileName));
                    adjuntos = new Uri[]{fileUri};
                } catch (Exception e) {

                }
            }

            if (data == null || data.getData() == null) {
                if (cameraPhotoPath != null) {
                    adjuntos = new Uri[]{Uri.parse(cameraPhotoPath)};
                }
            }
        }
        // The callback is cleared after delivery, so the next chooser starts with no pending
        // input.
        filePathCallback.onReceiveValue(adjuntos);
        filePathCallback = null;
    }

    /**
     * Back first leaves fullscreen video, then goes back in the WebView history, and only finishes
     * the screen when there is no history left.
     */
    @Override
    public void onBackPressed() {
        if (webView != null) {
            if (chromeClient.isCustomViewShowing()) {
                chromeClient.onHideCustomView();
            } else if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onCreate.
        InstallationState.init(this);
    }
}
