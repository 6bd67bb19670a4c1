/*
 * Shows the login form with labels from the translation table and fills it from the fragment
 * arguments when they are present. On Enter it stores the e-mail and tries the login; on success
 * it saves the remember choice and replaces the task with the menu screen. The two links open
 * WebViewActivity on URLs from the installation configuration. onCreateView sets the view fields
 * that login reads, so login must not run before the view exists.
 */
package app.biometric.auth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alralia.activity.MenuCenterActivity;
import com.alralia.activity.WebViewActivity;

import java.util.HashMap;

import app.res.LayoutIds;
import app.res.ViewIds;
import app.theme.AppUtils;
import app.theme.InstallationState;

/**
 * The e-mail and password form. A successful login opens the member's menu; with "Recordar" the
 * password is kept for the automatic login of later starts.
 */
public class LoginFragment extends Fragment {

    EditText userField;
    EditText passwordField;
    CheckBox rememberBox;

    /**
     * Called on back. The form has no centre picker open to close.
     */
    public void hideCenterList() {
    }

    private void login(View view) {
        // The e-mail is trimmed, but the password is taken as typed, spaces included.
        String user = userField.getText().toString().trim();
        String password = passwordField.getText().toString();
        SharedPreferences prefs = requireContext().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        // The login request reads the e-mail from this preference
        prefs.edit().putString("UsuarioRecordado", user).apply();
        // On a failed login nothing more happens here: the form stays open and the remember
        // preferences keep their old values.
        if (InstallationState.login(password)) {
            SharedPreferences.Editor editor = prefs.edit();
            // Unticking the box clears a stored password by writing an empty string rather than
            // removing the key.
            editor.putString("PassRecordado", rememberBox.isChecked() ? password : "");
            editor.putBoolean("recordarAuto", rememberBox.isChecked());
            editor.apply();
            // The login screen is finished and the new-task flags clear the back stack, so Back
            // from the menu does not return to the form.
            requireActivity().finish();
            Intent intent = new Intent(requireContext(), MenuCenterActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    /**
     * Both links go through this method. The URL comes from the configuration and is passed on as
     * it is, null included when the configuration has none.
     */
    private void openWeb(String url) {
        Intent intent = new Intent(requireContext(), WebViewActivity.class);
        intent.putExtra("tipoRedireccion", 2);
        intent.putExtra("ir", url);
        startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.fragment_login, container, false);
        HashMap translations = AppUtils.cargarTraducciones(0, requireContext());

        userField = view.findViewById(ViewIds.loginUser);
        passwordField = view.findViewById(ViewIds.loginPassword);
        rememberBox = view.findViewById(ViewIds.loginRemember);
        Button enterButton = view.findViewById(ViewIds.loginEnter);
        TextView forgotLink = view.findViewById(ViewIds.loginForgotPassword);
        TextView signUpLink = view.findViewById(ViewIds.loginSignUp);

        // Each label is looked up by its key in the translations loaded above.
        userField.setHint(AppUtils.getTextoEtiqueta(requireContext(), "02001000", translations));
        passwordField.setHint(AppUtils.getTextoEtiqueta(requireContext(), "02001001", translations));
        rememberBox.setText(AppUtils.getTextoEtiqueta(requireContext(), "02001002", translations));
        forgotLink.setText(AppUtils.getTextoEtiqueta(requireContext(), "02001003", translations));
        enterButton.setText(AppUtils.getTextoEtiqueta(requireContext(), "02001004", translations));
        signUpLink.setText(AppUtils.getTextoEtiqueta(requireContext(), "02001005", translations));

        // FullLoginActivity passes the remembered credentials when automatic login is on
        Bundle args = getArguments();
        // The presence of "user" is the signal. A missing password shows an empty field, and the
        // box is ticked so that a later successful login keeps the automatic login on.
        if (args != null && args.containsKey("user")) {
            userField.setText(args.getString("user"));
            passwordField.setText(args.getString("password"));
            rememberBox.setChecked(true);
        }

        enterButton.setOnClickListener(this::login);
        // The URLs are read when a link is tapped, so they follow any later change to the
        // installation configuration.
        forgotLink.setOnClickListener(v -> openWeb(InstallationState.installationConfig.getRecoverPasswordUrl()));
        signUpLink.setOnClickListener(v -> openWeb(InstallationState.installationConfig.getSignUpUrl()));
        return view;
    }
}
