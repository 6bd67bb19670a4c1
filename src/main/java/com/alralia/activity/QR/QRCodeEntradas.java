/*
 * Shows the access QR entries for the current installation and the selected family member, split
 * into three lists plus a personal QR card. Each time the screen resumes, an AsyncTask fetches a
 * JSON response over GET and turns its "result" object into list contents and section visibility
 * on the main thread. If the response offers only the personal code, the screen opens QRCode
 * straight away and closes itself. Picking another family member writes a preference flag and
 * restarts this screen, so the request is built again from InstallationState.
 */
package com.alralia.activity.QR;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiClient;
import app.adapter.QrItemAdapter;
import app.data.Choice;
import app.family.FamilySelectorActivity;
import app.model.QrItem;
import app.res.LayoutIds;
import app.res.StringIds;
import app.res.ViewIds;
import app.theme.AppUtils;
import app.theme.InstallationState;

import java.util.ArrayList;

import org.json.JSONObject;

public class QRCodeEntradas extends FamilySelectorActivity {
    /**
     * Holds the application context, not the activity, so any activity started through it needs
     * FLAG_ACTIVITY_NEW_TASK. It is also handed to the list adapters.
     */
    Context ctx;
    /**
     * Obtained once in onCreate from the "AppPrefs" file and written only in onItemClick.
     */
    SharedPreferences.Editor editor;
    RecyclerView cuotasList;
    RecyclerView bonosList;
    RecyclerView reservasList;
    ProgressBar progressBar;
    RelativeLayout personalQR;
    TextView avisoTxt;
    TextView cuotasTV;
    TextView bonosTV;
    TextView reservasTV;
    TextView personalTV;


    /**
     * Starts a new task on every call because an AsyncTask instance can run only once. Must be
     * called on the main thread, since the task's constructor touches the progress bar. Example:
     * installationId 7 and chain code 42 give ".../byid?installationid=7&personid=42". The values
     * are concatenated without encoding.
     */
    public void cargarLista() {
        String url = "https://" + getString(StringIds.server_host) + "/api/access/qrcode/byid?"+"installationid="+ InstallationState.installationId+"&"+"personid="+InstallationState.getChainCode();

        CargarListaTask task = new CargarListaTask();
        task.execute(url);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // FLAG_SECURE blocks screenshots and hides the window's content in the recent-apps view
        // whenever the installation config disallows screenshots.
        if(!InstallationState.installationConfig.isScreenshotAllowed()){
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(LayoutIds.qr_code_entradas);
        loadFamily();

        // The editor is kept for onItemClick; nothing is read from these preferences on this
        // screen.
        SharedPreferences prefs = this.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        editor = prefs.edit();

        ctx = this.getApplicationContext();

        bonosList = findViewById(ViewIds.bonos_list);
        cuotasList = findViewById(ViewIds.cuotas_list);
        reservasList = findViewById(ViewIds.reservas_list);
        personalQR = findViewById(ViewIds.personal_qr);
        progressBar = findViewById(ViewIds.progress_bar);
        avisoTxt = findViewById(ViewIds.aviso_text);
        bonosTV = findViewById(ViewIds.bonos_title);
        cuotasTV = findViewById(ViewIds.cuotas_title);
        reservasTV = findViewById(ViewIds.reservas_title);
        personalTV = findViewById(ViewIds.personal_title);

        // The background drawable is loaded through AppUtils with the application context's
        // resources.
        findViewById(ViewIds.qr_background).setBackground(AppUtils.loadIcon(11, getResources(), ctx));
        personalTV.setText(getString(StringIds.qr_personal));

        // Section titles and the notice use primary-coloured text on a secondary background; the
        // personal card later uses the inverse scheme.
        bonosTV.setTextColor(InstallationState.installationConfig.getPrimaryColor());
        bonosTV.setBackgroundColor(InstallationState.installationConfig.getSecondaryColor());
        cuotasTV.setTextColor(InstallationState.installationConfig.getPrimaryColor());
        cuotasTV.setBackgroundColor(InstallationState.installationConfig.getSecondaryColor());
        reservasTV.setTextColor(InstallationState.installationConfig.getPrimaryColor());
        reservasTV.setBackgroundColor(InstallationState.installationConfig.getSecondaryColor());
        personalTV.setTextColor(InstallationState.installationConfig.getPrimaryColor());
        personalTV.setBackgroundColor(InstallationState.installationConfig.getSecondaryColor());
        avisoTxt.setTextColor(InstallationState.installationConfig.getPrimaryColor());
        avisoTxt.setBackgroundColor(InstallationState.installationConfig.getSecondaryColor());

        // With nested scrolling off, the lists do not claim scroll gestures for themselves.
        bonosList.setNestedScrollingEnabled(false);
        cuotasList.setNestedScrollingEnabled(false);
        reservasList.setNestedScrollingEnabled(false);

        // Every section starts hidden, so nothing shows until the first response is handled.
        bonosTV.setVisibility(View.GONE);
        bonosList.setVisibility(View.GONE);
        cuotasTV.setVisibility(View.GONE);
        cuotasList.setVisibility(View.GONE);
        reservasTV.setVisibility(View.GONE);
        reservasList.setVisibility(View.GONE);
        personalTV.setVisibility(View.GONE);
        personalQR.setVisibility(View.GONE);
        avisoTxt.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, including on return from the QRCode screen, so the lists always
        // reflect a fresh response.
        cargarLista();
    }

    /**
     * An inner class, so it reads and writes the activity's views directly. doInBackground runs
     * off the main thread, while onPostExecute runs on it.
     */
    class CargarListaTask extends AsyncTask<String, String, String> {
        public CargarListaTask() {
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Opens the full personal QR screen. FLAG_ACTIVITY_NEW_TASK is required because the start
         * goes through the application context.
         */
        private void verQR(View v) {

            Intent i = new Intent(ctx, QRCode.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);

        }

        protected String doInBackground(String... args) {
            // Yields the raw response body. A null result is treated as a connection error in
            // onPostExecute.
            return ApiClient.get(args[0]);
        }

        protected void onPostExecute(String s) {
            // INVISIBLE rather than GONE keeps the bar's space in the layout.
            progressBar.setVisibility(View.INVISIBLE);


            if (s != null) {
                try {
                    JSONObject json = new JSONObject(s);

                    // True si hay codigo personal
                    Boolean mostrarPersonal = false;
                    ArrayList<QrItem> bonos = new ArrayList<>();
                    ArrayList<QrItem> cuotas = new ArrayList<>();
                    ArrayList<QrItem> reservas = new ArrayList<>();

                    // Throws if "result" is missing or not an object; the catch below then handles
                    // it before any view is reset.
                    JSONObject resultJson = json.getJSONObject("result");

                    // Each key is optional. A missing key keeps the defaults: false for the
                    // personal flag and an empty list for each group.
                    if (resultJson.has("mostrarQRPersonal")) {
                        mostrarPersonal = resultJson.getBoolean("mostrarQRPersonal");
                    }

                    if (resultJson.has("cuotasQR")) {
                        cuotas.addAll(QrItem.fromJsonArray(resultJson.getJSONArray("cuotasQR")));
                    }

                    if (resultJson.has("bonosQR")) {
                        bonos.addAll(QrItem.fromJsonArray(resultJson.getJSONArray("bonosQR")));
                    }

                    if (resultJson.has("reservasQR")) {
                        reservas.addAll(QrItem.fromJsonArray(resultJson.getJSONArray("reservasQR")));
                    }

                    boolean hayItemLista = bonos.size() > 0 || reservas.size() > 0 || cuotas.size() > 0;

                    // Reseteo visibilidad de contenido
                    bonosTV.setVisibility(View.GONE);
                    // The reset is needed because the same instance handles one response per
                    // resume; without it, sections shown by an earlier response would stay
                    // visible.
                    bonosList.setVisibility(View.GONE);
                    cuotasTV.setVisibility(View.GONE);
                    cuotasList.setVisibility(View.GONE);
                    reservasTV.setVisibility(View.GONE);
                    reservasList.setVisibility(View.GONE);
                    personalTV.setVisibility(View.GONE);
                    personalQR.setVisibility(View.GONE);
                    avisoTxt.setVisibility(View.GONE);

                    // The notice appears only when there is neither a personal code nor any list
                    // item.
                    if (!mostrarPersonal && !hayItemLista) {
                        avisoTxt.setVisibility(View.VISIBLE);
                    }

                    // Example: mostrarQRPersonal true with all three arrays empty or absent opens
                    // QRCode and finishes this screen. The return skips the adapter setup below.
                    if(mostrarPersonal && !hayItemLista){
                        Intent qrIntent = new Intent(ctx, QRCode.class);
                        qrIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(qrIntent);
                        finish();
                        return;
                    }

                    // Past the redirect, a true flag means at least one list also has items, so
                    // the card is shown alongside them.
                    if (mostrarPersonal) {
                        TextView nombreTFQR = personalQR.findViewById(ViewIds.nombre_text);
                        TextView codigoTFQR = personalQR.findViewById(ViewIds.codigo_text);
                        TextView instalacionQR = personalQR.findViewById(ViewIds.instalacion_text);
                        Button botonPersonal = personalQR.findViewById(ViewIds.personal_button);
                        nombreTFQR.setText(InstallationState.userSession.getName() + " " +InstallationState.userSession.getSurname());
                        // When the session's person id differs from the chain code, the selected
                        // member's label replaces the session user's full name.
                        if(InstallationState.userSession.getPersonId()!= InstallationState.getChainCode()){
                            nombreTFQR.setText(InstallationState.selectedMember.label);
                        }
                        codigoTFQR.setText("");
                        instalacionQR.setText("");

                        personalQR.setBackgroundColor(InstallationState.installationConfig.getPrimaryColor());
                        nombreTFQR.setTextColor(InstallationState.installationConfig.getSecondaryColor());
                        codigoTFQR.setTextColor(InstallationState.installationConfig.getSecondaryColor());
                        instalacionQR.setTextColor(InstallationState.installationConfig.getSecondaryColor());
                        botonPersonal.setTextColor(InstallationState.installationConfig.getPrimaryColor());
                        botonPersonal.setBackgroundColor(InstallationState.installationConfig.getSecondaryColor());

                        // The icon is tinted with the primary colour. Bounds must be set because
                        // setCompoundDrawables draws with the drawable's own bounds, and with none
                        // set the icon would not appear.
                        Drawable icon = AppUtils.loadIcon(122, ctx.getResources(), ctx);
                        icon.setColorFilter(InstallationState.installationConfig.getPrimaryColor(), PorterDuff.Mode.SRC_ATOP);
                        icon.setBounds(0, 0, 60, 60);
                        botonPersonal.setCompoundDrawables( icon,null, null, null);
                        // The click opens the QRCode screen through verQR.
                        botonPersonal.setOnClickListener(v -> verQR(v));


                        avisoTxt.setVisibility(View.GONE);

                        personalTV.setVisibility(View.VISIBLE);
                        personalQR.setVisibility(View.VISIBLE);
                    }

                    // Each non-empty group reveals its title and list, and empty groups stay
                    // hidden from the reset.
                    if (bonos.size() > 0) {
                        avisoTxt.setVisibility(View.GONE);

                        bonosTV.setVisibility(View.VISIBLE);
                        bonosList.setVisibility(View.VISIBLE);
                    }

                    if (cuotas.size() > 0) {
                        avisoTxt.setVisibility(View.GONE);

                        cuotasTV.setVisibility(View.VISIBLE);
                        cuotasList.setVisibility(View.VISIBLE);
                    }

                    if (reservas.size() > 0) {
                        avisoTxt.setVisibility(View.GONE);

                        reservasTV.setVisibility(View.VISIBLE);
                        reservasList.setVisibility(View.VISIBLE);
                    }


                    // All three lists get a new layout manager and adapter on every response,
                    // including hidden lists with empty data. This replaces whatever an earlier
                    // response left.
                    cuotasList.setLayoutManager(new LinearLayoutManager(ctx));
                    QrItemAdapter adpt = new QrItemAdapter(ctx, cuotas);
                    cuotasList.setAdapter(adpt);

                    bonosList.setLayoutManager(new LinearLayoutManager(ctx));
                    adpt = new QrItemAdapter(ctx, bonos);
                    bonosList.setAdapter(adpt);

                    reservasList.setLayoutManager(new LinearLayoutManager(ctx));
                    adpt = new QrItemAdapter(ctx, reservas);
                    reservasList.setAdapter(adpt);

                } catch (Exception e) {
                    // Any JSON or view error is only logged under the "QR" tag, and no message
                    // reaches the user. A failure before the reset leaves the previous response's
                    // sections on screen.
                    Log.e("QR", e.toString());
                }

            } else {
                // A null body shows a long toast from the connection_error string resource.
                Toast.makeText(getApplicationContext(), StringIds.connection_error, Toast.LENGTH_LONG).show();
            }

        }
    }

    @Override
    public void onItemClick(Choice item) {
        progressBar.setVisibility(View.VISIBLE);
        selectMember(item);
        editor.putBoolean("VistaQRCambioFamiliares", true);
        editor.apply();
        // A new instance is started with CLEAR_TOP and this one finishes, so the fresh onCreate
        // and onResume build the request from the updated InstallationState.
        Intent intent = new Intent(this, QRCodeEntradas.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
