/*
 * Shows a grid of places for a collective class and lets the user pick a free one, returning it to
 * the screen that started this activity. onCreate reads the zone, class and installation ids from
 * the launching intent, builds the request URL with a secret key and the app version, and starts
 * LoadPlazasTask. The task fetches the response on a background thread, then on the UI thread
 * rebuilds the grid and binds it to the RecyclerView. Tapping a free place finishes the activity
 * with its id and name; tapping an occupied one shows a snackbar.
 */
package com.alralia.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.alralia.gestores.ApiSecretBuilder;

import app.adapter.ServiceListAdapter;
import app.family.FamilySelectorActivity;
import app.model.Plaza;
import app.network.HttpUtils;
import app.theme.AppUtils;
import app.theme.InstallationState;

import java.util.ArrayList;
import java.util.List;

import res.ColorIds;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActividadesColectivasPlazasActivity extends FamilySelectorActivity {

    /**
     * Starts as the global installation id and is replaced by the intent extra when present; the
     * same value goes into the URL, the secret key and the adapter.
     */
    int idInstalacion;
    ProgressBar progressBar;
    Context context;
    RecyclerView recyclerView;
    ServiceListAdapter adapter;
    /**
     * Flat row-major grid of numFilas * numColumnas entries, rebuilt on each response.
     */
    List plazas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityActividadesColectivasPlazas);
        loadFamily();
        setTitle(InstallationState.installationConfig.getCenterName());
        context = this;
        progressBar = (ProgressBar)findViewById(ViewIds.plazasProgress);
        recyclerView=(RecyclerView)findViewById(ViewIds.plazasRecycler);
        findViewById(ViewIds.plazasBackground).setBackground(AppUtils.loadIcon(7, getResources(), getApplicationContext()));
        findViewById(ViewIds.plazasSecondaryBackground).setBackground(AppUtils.loadIcon(8, getResources(), getApplicationContext()));

        ApiSecretBuilder apiSecretBuilder = new ApiSecretBuilder(ApiSecretBuilder.KeyScope.EspecificaCentro, this);
        // The launching intent must carry extras; getInt gives 0 for a key that is absent.
        int idZona = getIntent().getExtras().getInt("idZona");
        int idClaseColectiva = getIntent().getExtras().getInt("idClaseColectiva");
        idInstalacion = InstallationState.installationId;
        try {
            // The extra's default is the global id, so a missing extra keeps it.
            idInstalacion = getIntent().getExtras().getInt("idInstalacion", idInstalacion);
        } catch (Exception e) {

        }
        String url;

        try {
            // The key is built for the same installation id sent as idInstalacion.
            url = "https://" + InstallationState.installationConfig.getHost() + getString(StringIds.apiPath) + "ActividadesColectivas/GetPlazasClaseColectiva?idZona=" + idZona + "&idClaseColectiva=" + idClaseColectiva + "&idInstalacion=" + idInstalacion + "&secretKey=" + apiSecretBuilder.buildKey(idInstalacion) + "&version=" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            url = null;
        }
        new LoadPlazasTask().execute(url);

    }

    public void showSnackbar(String text) {
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(this, ColorIds.snackbarText));
        SpannableStringBuilder snackbarText = new SpannableStringBuilder(text);
        snackbarText.setSpan(foregroundColorSpan, 0, snackbarText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        View rootView = findViewById(ViewIds.snackbarContainer);
        Snackbar.make(rootView, snackbarText, Snackbar.LENGTH_LONG).show();
    }

    class LoadPlazasTask extends AsyncTask<String, String, String> {

        /**
         * Runs on the thread that creates the task, the UI thread in onCreate, so the bar is
         * visible before the request starts.
         */
        public LoadPlazasTask() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {
            // A null result is reported below as a connection error.
            return HttpUtils.getText(strings[0]);
        }

        @Override
        protected void onPostExecute(String response) {

            progressBar.setVisibility(View.INVISIBLE);

            if (response != null) {

                // A literal "null" body is a valid reply with no data, reported apart from a
                // missing response.
                if (!response.equalsIgnoreCase("null")) {

                    try {
                        JSONObject json = new JSONObject(response);

                        int numFilas = json.getInt("filas");
                        int numColumnas = json.getInt("columnas");
                        JSONArray listaPlazas = json.getJSONArray("listaPlazas");

                        // Fill the grid with empty places, then put each received place at its row/column
                        plazas = new ArrayList();
                        for (int fila = 0; fila < numFilas; fila++) {
                            for (int columna = 0; columna < numColumnas; columna++) {
                                Plaza plaza = new Plaza();
                                plazas.add(plaza);
                            }
                        }
                        for (int j = 0; j < listaPlazas.length(); j++) {
                            Plaza plaza = new Plaza(listaPlazas.getJSONObject(j));
                            // Row-major index: with 3 columns, fila 1 and columna 2 give 1 * 3 + 2
                            // = 5. Removing then inserting at the same index keeps the size at
                            // filas * columnas. A position outside the grid throws, which the
                            // catch below turns into the load-error toast.
                            int posicionPlazaEnLista = plaza.getFila() * numColumnas + plaza.getColumna();
                            plazas.remove(posicionPlazaEnLista);
                            plazas.add(posicionPlazaEnLista, plaza);
                        }

                        // Span count equals numColumnas, so the flat list wraps into rows that
                        // match the index formula above.
                        GridLayoutManager layoutManager = new GridLayoutManager(context, numColumnas);
                        adapter = new ServiceListAdapter(context, plazas, numColumnas, numFilas, idInstalacion);
                        adapter.setListener(plaza -> {
                            handlePlaza(plaza);
                        });
                        recyclerView.setLayoutManager(layoutManager);
                        recyclerView.setAdapter(adapter);

                    } catch (Exception ex) {
                        // Any missing key, bad JSON or out-of-grid position ends here, and the
                        // grid is left without an adapter.
                        Toast.makeText(ActividadesColectivasPlazasActivity.this, StringIds.loadError, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(ActividadesColectivasPlazasActivity.this, getString(StringIds.emptyResponse), Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(ActividadesColectivasPlazasActivity.this, StringIds.connectionError, Toast.LENGTH_LONG).show();
            }
        }

        private void handlePlaza(Plaza plaza) {
            if (!plaza.isOcupada()) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("idPlaza", plaza.getId());
                returnIntent.putExtra("nombrePlaza", plaza.getName());
                // RESULT_FIRST_USER + 1 is 2; the caller must check that code and read the idPlaza
                // and nombrePlaza extras.
                setResult(Activity.RESULT_FIRST_USER + 1, returnIntent);
                finish();
            } else {
                showSnackbar(getString(StringIds.plazaOcupada));
            }
        }
    }
}
