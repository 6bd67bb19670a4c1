/*
 * Starts the app by checking for an update, then checking that the device uses automatic time,
 * then showing either a code-entry or a config-loading fragment. onCreate first forwards
 * "Personalizada" notification intents to NotificationActivity, then calls checkForAppUpdate when
 * Play services are available or checkNetworkAndStart otherwise. A declined, failed or absent
 * update leads to checkNetworkAndStart, which shows the date dialog or posts startupTask to run
 * initSession one second later. initSession updates the login flags in "AppPrefs", applies the
 * default installation and chain ids from string resources, and then either replaces the container
 * fragment or, when offline, offers QR offline mode.
 */
package com.alralia.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.family.FamilySelectorActivity;
import app.model.AppSettings;
import app.model.LoginResponse;
import app.network.DeviceUtils;
import app.lanmebex.setup.CodeEntryFragment;
import app.lanmebex.setup.LoadConfigFragment;
import app.theme.AppUtils;
import app.theme.AppVersionHolder;
import app.theme.InstallationState;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.alralia.activity.QR.QRCodeUnico;

import java.util.Objects;

import res.LayoutIds;
import res.StringIds;
import res.ThemeRes;
import res.ViewIds;

public class UnificadaActivity extends FamilySelectorActivity {

    /**
     * Static; reset to null on every onCreate and filled from the "personaRecarga" extra only when
     * no logout was requested.
     */
    public static LoginResponse reloadPerson;
    /**
     * Static; set to false by a logout, otherwise read from the "recordarAuto" preference at the
     * start of initSession.
     */
    public static boolean rememberLogin;
    public boolean logoutRequested=false;
    FragmentManager fragmentManager;
    ProgressBar progressBar;
    FrameLayout fragmentContainer;
    Context context;
    /**
     * Both are created in onCreate before any update or time check runs, because every delayed
     * start posts startupTask through handler.
     */
    Runnable startupTask;
    Handler handler;

    private AppUpdateManager appUpdateManager;
    final String logTag = "UpdatesCore";
    /**
     * Kept in a field so that onInstallStateChanged can unregister the same listener instance it
     * registered.
     */
    InstallStateUpdatedListener updateListener = null;

    /**
     * Not cancellable, so the user must choose. Accept opens the date settings, and on return
     * onActivityResult re-runs the time check; cancel starts the session anyway after one second.
     */
    private void showDateErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(StringIds.date_error_title));
        builder.setMessage(getString(StringIds.date_error_message));
        builder.setPositiveButton(getString(StringIds.accept),
                (dialog, which) -> openDateSettings(dialog, which));
        builder.setNegativeButton(getString(StringIds.cancel),
                (dialog, which) -> postponeStartup(dialog, which));
        builder.setCancelable(false); // Asegura que el cuadro de diálogo no se puede cerrar haciendo clic fuera de él.
        builder.setIcon(AppUtils.loadIcon(0, context.getResources(), context));
        builder.show();
    }

    /**
     * Not cancellable; update opens the store listing for this package, and cancel continues the
     * normal startup.
     */
    private void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, ThemeRes.alert_dialog_theme);
        builder.setTitle(getString(StringIds.update_title));
        builder.setMessage(getString(StringIds.update_message));
        builder.setPositiveButton(getString(StringIds.update),
                (dialog, which) -> openStoreForUpdate(dialog, which));
        builder.setNegativeButton(getString(StringIds.cancel),
                (dialog, which) -> onUpdateDeclined(dialog, which));
        builder.setCancelable(false); // Asegura que el cuadro de diálogo no se puede cerrar haciendo clic fuera de él.
        builder.setIcon(AppUtils.loadIcon(0, getResources(), getApplicationContext()));
        builder.show();
    }

    private void openDateSettings(DialogInterface dialog, int which) {
        dialog.dismiss();
        Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
        // This request code is matched in onActivityResult, so returning from the settings screen
        // repeats the automatic-time check.
        startActivityForResult(intent, 833827777);
    }

    private void postponeStartup(DialogInterface dialog, int which) {
        handler.postDelayed(startupTask, 1000);
        dialog.dismiss();
    }

    private void openStoreForUpdate(DialogInterface dialog, int which) {
        dialog.dismiss();
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + getApplicationContext().getPackageName())));
    }

    private void onUpdateDeclined(DialogInterface dialog, int which) {
        dialog.dismiss();
        checkNetworkAndStart();
    }

    /**
     * Only the INSTALLED state acts: the listener is removed first so it cannot fire again, then
     * startup continues.
     */
    private void onInstallStateChanged(InstallState installState) {
        if (installState.installStatus() == InstallStatus.INSTALLED) {
            if (appUpdateManager != null) {
                appUpdateManager.unregisterListener(updateListener);
            }
            checkNetworkAndStart();
        }
    }

    /**
     * clientVersionStalenessDays returns an Integer that may be null; unboxing null throws, and
     * staleness then stays 0. With an update available, staleness 3 starts the immediate flow and
     * finishes this activity, while staleness 1 or an unknown value shows the optional update
     * dialog; no available update continues startup.
     */
    private void onUpdateInfoReceived(AppUpdateInfo appUpdateInfo) {
        int staleness = 0;
        try {
            staleness = appUpdateInfo.clientVersionStalenessDays();
        } catch (Exception e) {
        }
        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
            if (staleness >= 2) {
                try {
                    appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, this, 7336633);
                    finish();
                } catch (IntentSender.SendIntentException e) {
                    showUpdateDialog();
                }
            } else {
                try {
                    showUpdateDialog();
                } catch (Exception e) {
                    checkNetworkAndStart();
                }
            }
        } else {
            checkNetworkAndStart();
            Log.e(logTag, "checkForAppUpdateAvailability: something else");
        }
    }

    private void onUpdateCheckFailed(Exception e) {
        checkNetworkAndStart();
    }

    private static void onCancelClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    private void onExitConfirmed(DialogInterface dialog, int id) {
        InstallationState.setSelectedMember(null);
        finishAndRemoveTask();
    }

    /**
     * Opens the QR screen with "modoAvion" set to true in place of this activity.
     */
    private void onOfflineModeConfirmed(DialogInterface dialog, int id) {
        Intent intent = new Intent(UnificadaActivity.this, QRCodeUnico.class);
        intent.putExtra("modoAvion", true);
        startActivity(intent);
        finish();
    }

    private void closeActivity(DialogInterface dialog, int id) {
        finish();
    }

    /**
     * Runs on the main thread from startupTask; it needs progressBar, fragmentContainer and
     * fragmentManager, which onCreate sets before any start is scheduled.
     */
    private void initSession() {
        SharedPreferences preferences = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = preferences.edit();
        // On logout, remembering and fingerprint consent are turned off, and the per-chain
        // first-time flag is set when chains are loading or the feature is on.
        if (logoutRequested) {
            rememberLogin = false;
            if (InstallationState.loadingChains || InstallationState.featureEnabled) {
                prefsEditor.putBoolean("PRIMERAVEZCADENA" + InstallationState.installationConfig.getChainId(), true);
            }
            prefsEditor.putBoolean("consentimientoUsarHuella", false);
            prefsEditor.putBoolean("recordarAuto", false);
            prefsEditor.apply();
        } else
            rememberLogin = preferences.getBoolean("recordarAuto", false);
        Fragment fragment;
        String tag = "";
        if (DeviceUtils.isNetworkAvailable(getApplicationContext())) {
            try {
                progressBar.setVisibility(View.INVISIBLE);
            } catch (Exception e) {

            }
            fragmentContainer.setVisibility(View.VISIBLE);
            // The default installation id applies only when it is non-empty, is not "0" and the
            // first-time flag for the default chain code is unset.
            if (!getString(StringIds.default_installation_id).isEmpty() && !getString(StringIds.default_installation_id).equals("0") && !preferences.getBoolean("PRIMERAVEZCADENA" + getString(StringIds.default_chain_code), false)) {
                InstallationState.setInstallationId(Integer.parseInt(getString(StringIds.default_installation_id)));
            }
            if (!getString(StringIds.default_chain_code).isEmpty() && !getString(StringIds.default_chain_code).equals("0")) {
                InstallationState.setChainCode(Integer.parseInt(getString(StringIds.default_chain_code)));
                // When a default chain exists and no installation is chosen yet (a negative id),
                // the default installation is forced and the chain's first-time flag is stored.
                if (InstallationState.installationId < 0) {
                    InstallationState.setInstallationId(Integer.parseInt(getString(StringIds.default_installation_id)));
                    prefsEditor.putBoolean("PRIMERAVEZCADENA" + InstallationState.installationConfig.getChainId(), true);
                    prefsEditor.apply();
                }
            }

            // Both ids at 0 or below show code entry and save fresh settings; otherwise config
            // loading runs, for example installation 0 with chain 12 gives LoadConfigFragment.
            if (InstallationState.installationId <= 0 && InstallationState.chainCode <= 0) {
                fragment = new CodeEntryFragment();
                InstallationState.saveConfig(new AppSettings());

                tag = "selectorcodigocentro";
            } else {
                fragment = new LoadConfigFragment();
                tag = "descargarconfiguracion";
            }
            // The stored password is used only when remembering is on and "PassRecordado" is
            // non-empty.
            if (rememberLogin && !preferences.getString("PassRecordado", "").isEmpty()) {
                String password = preferences.getString("PassRecordado", "");
                InstallationState.loginWithFlag(password, true);
            }
            showFragment(fragment, tag);
        } else {
            // Offline, the QR dialog appears only when both QR flags are set; otherwise a toast
            // shows and no fragment is placed.
            if (InstallationState.installationConfig.getQrAirplaneMode() && InstallationState.installationConfig.getQrLinkedDevice()) {
                new AlertDialog.Builder(UnificadaActivity.this)
                        .setMessage(getString(StringIds.offline_mode_message)).setPositiveButton(getString(StringIds.accept), (dialog, id) -> onOfflineModeConfirmed(dialog, id))
                        .setNegativeButton(getString(StringIds.cancel), (dialog, id) -> closeActivity(dialog, id)).create().show();
            } else {
                Toast.makeText(this, StringIds.no_connection, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Replaces whatever occupies fragment_container; if the commit throws, for example after the
     * activity's state was saved, the activity is recreated.
     */
    public void showFragment(final Fragment fragment, final String tag) {
        try {
            fragmentManager.beginTransaction()
                    .replace(ViewIds.fragment_container, fragment, tag)
                    .commit();
        } catch (Exception e) {

            recreate();
        }
    }

    /**
     * Only the automatic-time setting is checked here; network availability is tested later,
     * inside initSession.
     */
    public void checkNetworkAndStart() {
        if (!AppUtils.isAutoTimeEnabled(getApplicationContext())) {
            showDateErrorDialog();
        } else {
            // Start app after specific amount of time
            handler.postDelayed(startupTask, 1000);
        }
    }

    /**
     * Synchronous failures while creating the manager or registering the listener skip the update
     * check and continue startup; the asynchronous outcomes arrive at onUpdateInfoReceived or
     * onUpdateCheckFailed.
     */
    public void checkForAppUpdate() {
        try {
            appUpdateManager = AppUpdateManagerFactory.create(this);
            updateListener = installState -> onInstallStateChanged(installState);
            appUpdateManager.registerListener(updateListener);
            appUpdateManager.getAppUpdateInfo()
                    .addOnSuccessListener(appUpdateInfo -> onUpdateInfoReceived(appUpdateInfo))
                    .addOnFailureListener(e -> onUpdateCheckFailed(e));
        } catch (Exception e) {
            Log.i("UpdatesCore", "checkUpdates: EXCEPTION " + e.getMessage());
            checkNetworkAndStart();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An immediate update that did not return RESULT_OK triggers a fresh update check instead
        // of starting the session.
        if (requestCode == 7336633) {
            if (resultCode != RESULT_OK) {
                checkForAppUpdate();
            }
        }
        if (requestCode == 833827777) {
            checkNetworkAndStart();
        }
    }

    /**
     * super is never called, so back never pops the stack. An exit dialog shows unless the current
     * fragment's tag is "descargarassets", and when the tag cannot be read, "default" keeps the
     * dialog enabled.
     */
    @Override
    public void onBackPressed() {
        String fragmentTag = "default";
        try {
            fragmentTag = Objects.requireNonNull(getSupportFragmentManager().findFragmentById(ViewIds.fragment_container)).getTag();
        } catch (Exception e) {

        }
        if (!fragmentTag.equals("descargarassets")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, ThemeRes.alert_dialog_theme);
            builder.setTitle(StringIds.exit_title);
            builder.setCancelable(false)
                    .setPositiveButton(StringIds.exit, (dialog, id) -> onExitConfirmed(dialog, id))
                    .setNegativeButton(StringIds.no, (dialog, id) -> onCancelClick(dialog, id));
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.activity_unificada);
        AppVersionHolder.init(getBaseContext());

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A "Personalizada" notification goes straight to NotificationActivity with the same
            // extras, and this activity returns before any view or startup setup.
            if (extras.containsKey("tipo")) {
                if (extras.getString("tipo").equals("Personalizada")) {
                    Intent notification = new Intent(getApplicationContext(), NotificationActivity.class);
                    notification.putExtras(extras);
                    startActivity(notification);
                    finish();
                    return;
                }
            }
        }
        context = this;
        try {
            progressBar = findViewById(ViewIds.loading_progress);
        } catch (Exception e) {
        }
        fragmentContainer = findViewById(ViewIds.fragment_container);
        fragmentManager = getSupportFragmentManager();
        // A logout request blocks loading a reload person and later makes initSession clear the
        // remembered-login flags.
        logoutRequested = getIntent().getBooleanExtra("logout", false);
        reloadPerson = null;
        if (!logoutRequested)
            if (getIntent().getStringExtra("personaRecarga") != null)
                reloadPerson = new LoginResponse(getIntent().getStringExtra("personaRecarga"));
        // The handler is bound to the main thread's looper because onCreate runs there, so
        // initSession runs on the UI thread.
        handler = new Handler();
        startupTask = () -> {
            initSession();
        };
        // Check for App update
        try {
            // An exception from the Play services check falls back to the same path as having no
            // Play services.
            if (AppUtils.isPlayServicesAvailable(this)) {
                checkForAppUpdate();
            } else {
                checkNetworkAndStart();
            }
        } catch (Exception e) {
            checkNetworkAndStart();
        }
    }
}
