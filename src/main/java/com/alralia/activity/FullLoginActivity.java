/*
 * Shows the login screen as one of two fragments and decides what the back button does. onCreate
 * reads the AppPrefs preferences. A remembered user and password, with recordarAuto on, go into
 * the fragment arguments. The biometric fragment replaces the credential fragment only when
 * biometrics are ready, consent is given and a session with a positive person id exists. Back
 * first asks every LoginFragment to hide its center list, then either confirms exit or returns to
 * LanmebexGenericaActivity.
 */
package com.alralia.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.biometric.auth.BiometricLoginFragment;
import app.biometric.auth.LoginFragment;
import app.family.FamilySelectorActivity;
import app.theme.AppUtils;
import app.theme.InstallationState;

import com.alralia.activity.InicialActivity.LanmebexGenericaActivity;

import res.ColorIds;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

public class FullLoginActivity extends FamilySelectorActivity {

    ProgressBar progressBar;
    FrameLayout fragmentContainer;
    SharedPreferences prefs;
    FragmentManager fragmentManager;
    boolean autoLogin;

    /**
     * Clears the selected member before closing the whole task.
     */
    private void onLogoutConfirmed(DialogInterface dialog, int which) {
        InstallationState.setSelectedMember(null);
        finishAndRemoveTask();
    }

    /**
     * Only closes the dialog, so the login screen stays open.
     */
    private static void onLogoutCancelled(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * Runs over every attached fragment; only LoginFragment instances react.
     */
    private void dispatchBackToFragments() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof LoginFragment)
                ((LoginFragment)fragment).hideCenterList();
        }
    }

    @Override
    public void onBackPressed() {

        dispatchBackToFragments();

        // When either InstallationState flag is set, a non-cancelable dialog asks before exiting.
        // Otherwise the generic start screen opens with automatic login off, and this screen
        // finishes.
        if ( InstallationState.loadingChains || InstallationState.featureEnabled ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(StringIds.exitTitle);
            builder.setCancelable(false).setPositiveButton(StringIds.exitConfirm, this::onLogoutConfirmed)
                    .setNegativeButton(StringIds.cancel, FullLoginActivity::onLogoutCancelled);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } else {
            startActivity( new Intent( this, LanmebexGenericaActivity.class ).putExtra("LogeoAutomatico", false) );
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityFullLogin);
        fragmentContainer = findViewById(ViewIds.fragmentContainer);
        progressBar = findViewById(ViewIds.progressBar);
        fragmentManager = getSupportFragmentManager();

        prefs = this.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);

        findViewById(ViewIds.topIcon).setBackground(AppUtils.loadIcon(1, getResources(), getApplicationContext()));
        findViewById(ViewIds.bottomIcon).setBackground(AppUtils.loadIcon(2, getResources(), getApplicationContext()));
        findViewById(ViewIds.overlay).setBackgroundColor(ColorUtils.setAlphaComponent(getResources().getColor(ColorIds.primary), 120));


        autoLogin = getIntent().getBooleanExtra("LogeoAutomatico", false);
        boolean playServicesReady = AppUtils.isBiometricReady( this );

        String rememberedUser = prefs.getString("UsuarioRecordado", "");
        String rememberedPassword = prefs.getString("PassRecordado", "");
        // Both stored values must be non-empty; either is "" when it was never saved.
        boolean hasPreviousCredentials = !rememberedUser.isEmpty() && !rememberedPassword.isEmpty();

        boolean autoRememberEnabled = prefs.getBoolean("recordarAuto", false);
        // Consent counts as given when the preference was never stored.
        boolean biometricConsent = prefs.getBoolean("consentimientoUsarHuella", true);

        Fragment fragment = new LoginFragment();
        String fragmentTag = "credenciales";

        Bundle args = new Bundle();
        // Credentials go into the arguments only when auto-remember is on. The biometric route
        // additionally needs ready biometrics, consent and a session whose person id is above 0.
        if ( hasPreviousCredentials && autoRememberEnabled ) {
            args.putString("user", rememberedUser);
            args.putString("password", rememberedPassword);

            if ( playServicesReady && biometricConsent && InstallationState.userSession != null && InstallationState.userSession.getPersonId() > 0 ) {
                // Defaults to true, so the first biometric attempt is flagged until the preference
                // is saved as false.
                boolean firstBioAttempt = prefs.getBoolean("primeraVezHuella", true);
                if (firstBioAttempt)
                    args.putBoolean("primeravez", true);
                fragment = new BiometricLoginFragment();
                fragmentTag = "huella";
            }
        }

        // Arguments go to whichever fragment was chosen, and the tag "credenciales" or "huella"
        // names it in the fragment manager.
        fragment.setArguments(args);
        // a recreated screen finds its fragment restored
        if (savedInstanceState == null)
            fragmentManager.beginTransaction()
                    .add(ViewIds.fragmentContainer, fragment, fragmentTag)
                    .commit();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes shared installation state each time the screen returns to the foreground.
        InstallationState.init( this );
    }
}
