/*
 * Binds two checkboxes to boolean entries in the private AppPrefs file; each toggle is written at
 * once, and turning automatic login off also overwrites PassRecordado.
 */
package com.alralia.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CheckBox;

import app.family.FamilySelectorActivity;
import app.res.LayoutIds;
import app.res.StringIds;
import app.res.ViewIds;

/**
 * The member's login preferences: automatic login with the remembered credentials, and the
 * fingerprint entry.
 */
public class SettingsActivity extends FamilySelectorActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_settings);
        setupView(getString(StringIds.settingsTitle), true, false);

        // The listeners read and write through this one SharedPreferences instance, which the
        // lambdas capture.
        final SharedPreferences prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE);
        CheckBox autoLogin = findViewById(ViewIds.settingAutoLogin);
        CheckBox fingerprint = findViewById(ViewIds.settingFingerprint);
        // Same defaults as FullLoginActivity reads them
        autoLogin.setChecked(prefs.getBoolean("recordarAuto", false));
        // The fingerprint entry counts as consented until the member unchecks it.
        fingerprint.setChecked(prefs.getBoolean("consentimientoUsarHuella", true));
        // setChecked above runs before the listeners are attached, so showing the stored values
        // writes nothing back.
        autoLogin.setOnCheckedChangeListener((button, checked) -> {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("recordarAuto", checked);
            // Without automatic login the password is not kept
            if (!checked) {
                editor.putString("PassRecordado", "");
            }
            // apply writes in the background; the flag and the cleared password go in one edit.
            editor.apply();
        });
        fingerprint.setOnCheckedChangeListener((button, checked) ->
                prefs.edit().putBoolean("consentimientoUsarHuella", checked).apply());
    }
}
