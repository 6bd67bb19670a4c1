/*
 * Shows a QR image fetched from the server for the item given in the launching intent, and lets
 * the user share it. onCreate reads the QRItem JSON and the Nombre title from the extras. Each
 * onResume posts that JSON with QrFetchTask, whose reply is decoded into qrBitmap, shown with
 * Glide, and used to enable sharing. shareQrImage writes qrBitmap to a PNG and sends it through a
 * FileProvider URI. Picking a family member switches to QRCodeEntradas.
 */
package com.alralia.activity.QR;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.api.ApiClient;
import app.data.Choice;
import app.family.FamilySelectorActivity;
import app.res.LayoutIds;
import app.res.StringIds;
import app.res.ViewIds;
import app.theme.AppUtils;
import app.theme.InstallationState;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

public class VerQR extends FamilySelectorActivity {
    TextView titleView;
    ProgressBar progressBar;
    Context context;
    ImageView qrImage;
    Button shareButton;
    Bitmap qrBitmap;
    String itemName;
    SharedPreferences.Editor prefsEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!InstallationState.installationConfig.isScreenshotAllowed())
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE); // Evita captura de pantalla.
        setContentView(LayoutIds.ver_qr);

        loadFamily();

        prefsEditor = getSharedPreferences("AppPrefs", MODE_PRIVATE).edit();

        Bundle bundle = getIntent().getExtras();

        //Extract the data…
        try {
            // Malformed QRItem JSON is only logged. qrItem then stays null, and itemName stays
            // unset because the exception skips its assignment.
            qrItem = new JSONObject(bundle.getString("QRItem"));
            itemName = bundle.getString("Nombre");
        } catch (JSONException e) {
            Log.d("QR", e.toString());
        }

        // The application context ties Glide's load to the application rather than to this
        // activity's lifecycle.
        context = getApplicationContext();
        progressBar = findViewById(ViewIds.idPBLoadingQR);
        qrImage = findViewById(ViewIds.qr_Image_V);

        shareButton = findViewById(ViewIds.b_compartir);
        titleView = findViewById(ViewIds.AppNombreVerQR);

        shareButton.setBackgroundColor(InstallationState.installationConfig.getSecondaryColor());
        shareButton.setTextColor(InstallationState.installationConfig.getSecondaryTextColor());

        titleView.setBackgroundColor(InstallationState.installationConfig.getSecondaryTextColor());
        titleView.setTextColor(InstallationState.installationConfig.getSecondaryColor());
        titleView.setText(itemName);

        shareButton.setOnClickListener(this::shareQrImage);
        // There is nothing to share until the image has arrived.
        shareButton.setEnabled(false);
    }

    /**
     * Request body for QrFetchTask, assigned in onCreate before the first onResume.
     */
    JSONObject qrItem = null;

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to the screen fetches a fresh image.
        new QrFetchTask(qrItem).execute(new String[]{"https://" + getString(StringIds.api_host) + "/api/access/qrcode/bytype"});
    }

    // click del <Dialog></>
    @Override
    public void onItemClick(Choice dropDownItem) {
        // The flag is written before QRCodeEntradas starts. CLEAR_TOP together with finish means
        // this screen does not stay behind it.
        progressBar.setVisibility(View.VISIBLE);
        selectMember(dropDownItem);
        prefsEditor.putBoolean("VistaQRCambioFamiliares", true);
        prefsEditor.apply();
        Intent detallesQR = new Intent(this, QRCodeEntradas.class);
        detallesQR.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(detallesQR);
        finish();
    }

    class QrFetchTask extends AsyncTask {
        JSONObject requestJson;

        /**
         * Created in onResume on the UI thread, so the spinner can be shown here; showQr hides it.
         */
        public QrFetchTask(JSONObject requestJson) {
            progressBar.setVisibility(View.VISIBLE);
            this.requestJson = requestJson;
        }
        protected String fetchQrData(String... urls) {
            return ApiClient.postJson(urls[0], requestJson);
        }
        @Override
        protected Object doInBackground(Object[] urls) {
            return fetchQrData((String[]) urls);
        }
        @Override
        protected void onPostExecute(Object result) {
            showQr((String) result);
        }
        /**
         * A null response closes the screen with a connection toast. Otherwise the result field is
         * decoded from base64, and sharing is enabled only when that gives a bitmap. Invalid JSON
         * or a missing result is only logged and leaves the share button as it was.
         */
        protected void showQr(String response) {
            progressBar.setVisibility(View.INVISIBLE);
            if (response != null) {
                try {
                    JSONObject responseObject = new JSONObject(response);
                    qrBitmap = AppUtils.decodeBase64Bitmap(responseObject.get("result").toString());
                    qrImage.setVisibility(View.VISIBLE);
                    shareButton.setEnabled(qrBitmap != null);
                    Glide.with(context).load(qrBitmap).transition(DrawableTransitionOptions.withCrossFade()).into(qrImage);
                } catch (Exception e) {
                    Log.e("QR", e.toString());
                }
            } else {
                Toast.makeText(getApplicationContext(), StringIds.connection_error, Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    private void shareQrImage(View v) {
        // The millisecond timestamp gives every share its own file in the app's external pictures
        // directory.
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "share_image_" + System.currentTimeMillis() + ".png");
        try {
            FileOutputStream fOut = new FileOutputStream(file);
            // PNG is lossless, so the quality value 90 has no effect.
            qrBitmap.compress(Bitmap.CompressFormat.PNG, 90, fOut);
            try {
                fOut.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The authority is the package name plus .provider and must match the app's
            // FileProvider. The content URI lets the receiving app read the file.
            Uri phototUri = FileProvider.getUriForFile(context, getApplicationContext().getPackageName() + ".provider", file);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");

            String app = InstallationState.installationConfig.getAppName();
            // A non-empty display name replaces the app name in the share title and text.
            if (!TextUtils.isEmpty(InstallationState.installationConfig.getDisplayName())) {
                app = InstallationState.installationConfig.getDisplayName();
            }

            shareIntent.putExtra(Intent.EXTRA_TITLE, app + " - " + itemName);
            shareIntent.putExtra(Intent.EXTRA_TEXT, app + " - " + itemName);
            shareIntent.putExtra(Intent.EXTRA_STREAM, phototUri);
            startActivity(Intent.createChooser(shareIntent, null));

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }
}
