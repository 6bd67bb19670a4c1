/*
 * Runs the home screen of the app. It shows a home panel with buttons, a panel for loading and
 * choosing a centre, and a root panel, and it sends the user on to login or to collective
 * activities. The step field records which panel is showing, and both the back key and the
 * action-bar up arrow branch on it, so each panel method sets step together with the visibilities
 * it changes. onCreate builds the GetInstalacionesApp request URL from InstallationState's config
 * and resource strings and passes it to CentrosLoadTask. When offline, it offers a QR
 * airplane-mode screen instead.
 */
package com.alralia.activity.InicialActivity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.Toast;

import com.alralia.activity.ActividadesColectivasActivityGeneral;
import com.alralia.activity.FullLoginActivity;
import com.alralia.activity.QR.QRCodeUnico;
import com.alralia.activity.UnificadaActivity;
import com.alralia.gestores.ApiSecretBuilder;

import app.family.HomeActivity;
import app.model.AppSettings;
import app.network.DeviceUtils;
import app.theme.AppUtils;
import app.theme.InstallationState;

import java.util.ArrayList;

import app.res.AppAnimations;
import app.res.StringIds;
import app.res.ViewIds;

public class LanmebexGenericaActivity extends HomeActivity {
    Button confirmButton;
    String appVersion;
    /**
     * Current panel: 0 means the home buttons, 1 the loading or centre panel, and 2 the root
     * panel. onBackPressed and onOptionsItemSelected read it to decide where back goes.
     */
    int step = 0;

    /**
     * Opens the centre panel from the home buttons. It slides layoutLoading in after a 300 ms
     * delay, shows the up arrow, and clears the inherited loginPending flag.
     */
    public void showLoginPanelAnimated() {
        step = 1;
        loginPending = false;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Animation slideIn = AnimationUtils.loadAnimation(this, AppAnimations.slideIn);
        slideIn.setStartOffset(300);
        layoutLoading.startAnimation(slideIn);
        layoutLoading.setVisibility(View.VISIBLE);
        layoutButtons.setVisibility(View.INVISIBLE);
        // The spinner shows only while the inherited centrosLoaded flag is still false.
        if (!centrosLoaded) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves to step 2 by swapping the loading panel for the root panel. Unlike showStepOnePanel,
     * it hides the loading panel with GONE.
     */
    public void irPaso2(View view) {
        step = 2;
        layoutLoading.setVisibility(View.GONE);
        layoutRoot.setVisibility(View.VISIBLE);
    }

    /**
     * Returns to step 1 without animation. The home buttons are set to GONE, so they take no
     * layout space.
     */
    public void showStepOnePanel() {
        step = 1;
        layoutButtons.setVisibility(View.GONE);
        layoutLoading.setVisibility(View.VISIBLE);
        layoutRoot.setVisibility(View.INVISIBLE);
    }

    /**
     * Resets to step 0 and hides the up arrow, because the home panel has nothing to go back to.
     */
    public void showHomePanel() {
        step = 0;
        layoutButtons.setVisibility(View.VISIBLE);
        layoutLoading.setVisibility(View.INVISIBLE);
        layoutRoot.setVisibility(View.INVISIBLE);
        layoutCentros.setVisibility(View.INVISIBLE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    @Override
    public void onBackPressed() {
        // At step 0 the normal back behaviour runs and the activity may close. Higher steps unwind
        // one panel at a time instead.
        switch (step) {
            case 0:
                super.onBackPressed();
                break;

            case 1:
                // Leaving the centre panel drops the selected installation by setting its id to -1
                // and restarts the flow in UnificadaActivity, finishing this screen.
                InstallationState.setInstallationId(-1);
                Intent i = new Intent(this, UnificadaActivity.class);
                startActivity(i);
                finish();
                break;

            case 2:
                // With chain id -1 or 9999, back from the root panel goes to the centre panel. Any
                // other chain id goes straight to the home panel.
                if (InstallationState.installationConfig.getChainId() == -1
                        || InstallationState.installationConfig.getChainId() == 9999) {
                    showStepOnePanel();
                } else {
                    showHomePanel();
                }
                break;

            case 3:
                showHomePanel();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews();

        spinnerCentros = findViewById(ViewIds.P4);
        confirmButton = findViewById(ViewIds.v1);
        SharedPreferences prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE);

        // versionName is sent as the versionApp query value. If the package lookup throws, "1" is
        // used.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (Exception e) {
            appVersion = "1";
        }

        if (DeviceUtils.isNetworkAvailable(this)) {
            ApiSecretBuilder apiSecretBuilder = new ApiSecretBuilder(ApiSecretBuilder.KeyScope.General,
                    this);
            // Later lines call getHost, so a default config built from the resource URL must
            // exist first.
            if (InstallationState.installationConfig == null) {
                AppSettings set = new AppSettings();
                set.setApiUrl(getString(StringIds.a3));
                InstallationState.saveConfig(set);
            }

            CentrosLoadTask task = new CentrosLoadTask();
            String secretKey = apiSecretBuilder.getSignature();
            String installationsPath = "InstalacionesApp/GetInstalacionesApp";
            String URLFinal = "https://" + InstallationState.installationConfig.getHost() + getString(StringIds.A2) +
                    installationsPath + "?secretKey=" + secretKey;

            // Resource t must parse as an integer, or parseInt throws. If it is positive and the
            // PRIMERAVEZPREGUNTAS flag for this installation is unset, the list is filtered by
            // chain; otherwise the app version is sent. Example: t "5" with the flag unset gives
            // "...?secretKey=S&codigoCadena=5".
            if ((Integer.parseInt(getString(StringIds.t)) > 0)
                    && (!prefs.getBoolean("PRIMERAVEZPREGUNTAS" + InstallationState.installationId, false))) {
                URLFinal = URLFinal + "&codigoCadena=" + Integer.parseInt(getString(StringIds.t));
            } else {
                URLFinal = URLFinal + "&versionApp=" + appVersion;
            }

            // A non-empty l1 resource adds demo=1 to the query.
            if (!getString(StringIds.l1).isEmpty()) {
                URLFinal = URLFinal + "&demo=1";
            }

            task.execute(URLFinal);

            // On the first launch for this chain id, a flag is stored so that this runs once.
            // cambiarCentroCadena then starts a second, chain-filtered load and moves to step 2.
            if (Integer.parseInt(getString(StringIds.t)) > 0 && (!prefs.getBoolean("PRIMERAVEZCADENA" + InstallationState.installationConfig.getChainId(), false))) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("PRIMERAVEZCADENA" + InstallationState.installationConfig.getChainId(), true);
                editor.apply();

                cambiarCentroCadena(findViewById(ViewIds.D3));
            }
        } else {
            // Offline with both QR airplane mode and a linked device set, a dialog offers the QR
            // screen with modoAvion=true. Both buttons finish this activity.
            if (InstallationState.installationConfig.getQrAirplaneMode() && InstallationState.installationConfig.getQrLinkedDevice()) {

                //crear mensaje de ventana emergente
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(StringIds.V2))
                        .setPositiveButton(getString(StringIds.x0), (dialog, id) -> {
                            Intent intent = new Intent(this, QRCodeUnico.class);
                            intent.putExtra("modoAvion", true);
                            startActivity(intent);
                            finish();
                        })
                        .setNegativeButton(getString(StringIds.S0), (dialog, id) -> {
                            finish();
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            } else {
                Toast.makeText(context, StringIds.I, Toast.LENGTH_LONG).show();
            }
        }

        // An "action" extra of "cargarCentros", matched ignoring case, reloads the installation
        // list and opens the centre panel. This block has no network check, and it appends
        // demo=demo rather than demo=1.
        if (getIntent().getStringExtra("action") != null) {
            if (getIntent().getStringExtra("action").equalsIgnoreCase("cargarCentros")) {
                CentrosLoadTask task = new CentrosLoadTask();
                ApiSecretBuilder apiSecretBuilder = new ApiSecretBuilder(ApiSecretBuilder.KeyScope.General,
                        this);
                String secretKey = apiSecretBuilder.getSignature();
                String installationsPath = "InstalacionesApp/GetInstalacionesApp";
                String URLFinal = "https://" + InstallationState.installationConfig.getHost() + getString(StringIds.A2) +
                        installationsPath + "?secretKey=" + secretKey;

                if ((Integer.parseInt(getString(StringIds.t)) > 0)
                        && (!prefs.getBoolean("PRIMERAVEZPREGUNTAS" + InstallationState.installationId, false))) {
                    URLFinal = URLFinal + "&codigoCadena=" + Integer.parseInt(getString(StringIds.t));
                } else {
                    URLFinal = URLFinal + "&versionApp=" + appVersion;
                }

                if (!getString(StringIds.l1).isEmpty()) {
                    URLFinal = URLFinal + "&demo=demo";
                }

                task.execute(URLFinal);

                showStepOnePanel();
            }
        }

        // This runs after the loads above. With no stored CENTROELEGIDOB or no selected
        // installation, it sets the centre panel and step 1. That replaces the step-2 panel when
        // cambiarCentroCadena ran earlier in onCreate.
        if (!prefs.contains("CENTROELEGIDOB") || InstallationState.installationId == -1) {
            showStepOnePanel();
        }

        // FullLoginActivity opens on top without finishing this screen, so back returns here. Its
        // back sends LogeoAutomatico=false, so this screen then stays.
        boolean recordarAuto = prefs.getBoolean("recordarAuto", false);
        if (recordarAuto && getIntent().getBooleanExtra("LogeoAutomatico", true)) {
            Intent i = new Intent(this, FullLoginActivity.class);
            startActivity(i);

        }

    }

    /**
     * Asks for confirmation before leaving the current centre. The message wraps the centre name
     * between the L1 and M1 strings. Cancelling only closes the dialog.
     */
    public void cambiarCentro(View view) {

        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        builder.setMessage(getString(StringIds.L1) + InstallationState.installationConfig.getCenterName() + getString(StringIds.M1)).setTitle(StringIds.F1)
                .setPositiveButton(StringIds.x0, (dialog, id) -> {
                    dialog.cancel();
                    // Confirming clears the installation id, the customisation, the cached
                    // installation list and the user session, then restarts in UnificadaActivity
                    // and finishes.
                    InstallationState.setInstallationId(-1);
                    AppUtils.eliminarPersonalizacion(getApplicationContext());
                    InstallationState.installations = new ArrayList<>();
                    InstallationState.userSession = null;

                    Intent i = new Intent(view.getContext(), UnificadaActivity.class);
                    startActivity(i);
                    finish();
                })
                .setNegativeButton(StringIds.S0, (dialog, id) -> {
                    dialog.cancel();
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Starts a load of installations for one chain and shows the step-2 panel in the same call.
     */
    public void cambiarCentroCadena(View view) {
        CentrosLoadTask task = new CentrosLoadTask();
        ApiSecretBuilder apiSecretBuilder = new ApiSecretBuilder(ApiSecretBuilder.KeyScope.General,
                this);
        // Chain code from resources if configured, otherwise the current installation's chain
        int codigoCadena = Integer.parseInt(getString(StringIds.t)) > 0
                ? Integer.parseInt(getString(StringIds.t))
                : InstallationState.installationConfig.getChainId();
        task.execute("https://" + InstallationState.installationConfig.getHost() + getString(StringIds.A2)
                + "InstalacionesApp/GetInstalacionesApp?secretKey=" + apiSecretBuilder.getSignature()
                + "&codigoCadena=" + codigoCadena);
        irPaso2(view);
    }

    @Override
    public void clasesColectivas(View view) {
        // Collective activities open only once an installation is selected. Otherwise the centre
        // panel is shown so that the user picks one first.
        if (InstallationState.installationId != -1) {
            Intent i = new Intent(this, ActividadesColectivasActivityGeneral.class);
            startActivity(i);
        } else {
            showLoginPanelAnimated();
        }
    }



    @Override
    public void entrar(View view) {
        if (InstallationState.installationId != -1) {
            // With an installation selected, login opens at once if endpointUrls are already
            // loaded. Otherwise the inherited loadInstallationData runs instead.
            if (InstallationState.endpointUrls != null) {
                irAlLogin(null);
            } else {
                loadInstallationData();
            }
        } else {
            showLoginPanelAnimated();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow repeats the same step switch as onBackPressed.
        if (item.getItemId() == android.R.id.home) {
            // Lógica para manejar el botón "back" personalizado
            switch (step) {
                case 0:
                    // Here super.onBackPressed is HomeActivity's version, so this class's step
                    // switch is not re-entered.
                    super.onBackPressed();
                    break;

                case 1:
                    InstallationState.setInstallationId(-1);
                    Intent i = new Intent(this, UnificadaActivity.class);
                    startActivity(i);
                    finish();
                    break;

                case 2:
                    if (InstallationState.installationConfig.getChainId() == -1
                            || InstallationState.installationConfig.getChainId() == 9999) {
                        showStepOnePanel();
                    } else {
                        showHomePanel();
                    }
                    break;

                case 3:
                    showHomePanel();
                    break;

                default:
                    break;
            }
            // The arrow is hidden after every case, including the step-2 case that moves to the
            // centre panel. Returning true marks the item as handled.
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);

            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
