/*
 * Runs a fingerprint login screen. On a first run it only asks the user's consent, stores the
 * answer in shared preferences and leaves for another activity. Otherwise it makes an auth-bound
 * EC key in the Android KeyStore and builds a challenge string. The prompt unlocks a Signature
 * over that key, and on success the challenge is signed and the user is sent to the menu. The
 * static challenge and keyAlias link registration, the prompt callback and a recreated fragment.
 */
package app.biometric.auth;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.res.DrawableIds;
import app.res.StringIds;
import app.res.ViewIds;
import app.theme.AppUtils;

import com.alralia.activity.FullLoginActivity;
import com.alralia.activity.MenuCenterActivity;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;
import java.util.UUID;
import java.util.concurrent.Executor;

/**
 * On a first run it asks for consent to use the fingerprint; otherwise it creates a signing key
 * and shows the biometric prompt, which a recreated fragment only reconnects to. The credentials
 * fragment is shown in both cases.
 */
public class BiometricLoginFragment extends Fragment {

    private static final String TAG = "z7.j";
    /**
     * Written by startRegistration and read by the success callback and onCreate. Being static, it
     * outlives fragment recreation within one process but is null in a new process, which sends
     * onCreate back to startRegistration.
     */
    private static String challenge;
    /**
     * Filled from the fragment arguments in onCreate; firstTime picks the consent-dialog branch.
     */
    String user;
    String password;
    Boolean firstTime;

    //Alias used in the Android KeyStore
    private static final String keyAlias = UUID.randomUUID().toString();

    /**
     * Generates a P-256 signing key pair inside the AndroidKeyStore under keyAlias; the private
     * key never leaves the store and only signs after user authentication.
     */
    private KeyPair createKeyPair()
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        KeyPairGenerator keyPairGenerator = KeyPairGenerator
                .getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");

        BiometricHelper.prepare();

        // Because user authentication is required, a Signature initialised with this key can sign
        // only after a BiometricPrompt given it as a CryptoObject succeeds.
        KeyGenParameterSpec.Builder builder = KeySpecFactory.builder(keyAlias,KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256,
                            KeyProperties.DIGEST_SHA384,
                            KeyProperties.DIGEST_SHA512)
                .setUserAuthenticationRequired(true);

        // Available from API 24 only; enrolling a new fingerprint then permanently invalidates the
        // key, and later use of it throws KeyPermanentlyInvalidatedException.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setInvalidatedByBiometricEnrollment(true);
        }
        keyPairGenerator.initialize(builder.build());
        return keyPairGenerator.generateKeyPair();
    }

    private KeyPair loadKeyPair() throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException,
            CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // An AndroidKeyStore instance must be loaded, with a null parameter, before aliases or
        // keys can be read.
        keyStore.load(null);
        // When the alias is absent the method returns null, and createSignature then returns null
        // too.
        if (keyStore.containsAlias(keyAlias)) {
            PublicKey publicKey = keyStore.getCertificate(keyAlias).getPublicKey();
            PrivateKey privateKey = (PrivateKey) keyStore.getKey(keyAlias, null);
            return new KeyPair(publicKey, privateKey);
        }
        return null;
    }

    /**
     * The callbacks run on the main thread through MainThreadExecutor, so the toasts and activity
     * changes below are safe UI calls.
     */
    private BiometricPrompt.AuthenticationCallback createAuthCallback() {
        return new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // Cancelling, including the negative button, arrives here; the error is shown and
                // the user stays on this screen.
                Log.e(TAG, "Error code: " + errorCode + "error String: " + errString);

                Toast.makeText(requireContext(), errString, Toast.LENGTH_LONG).show();

                super.onAuthenticationError(errorCode, errString);
            }

            @Override
            public void onAuthenticationFailed() {
                // An unrecognised finger does not close the prompt, so nothing is done and the
                // user can retry.
                super.onAuthenticationFailed();
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {

                Log.i(TAG, "onAuthenticationSucceeded");

                super.onAuthenticationSucceeded(result);

                if(result.getCryptoObject() != null && result.getCryptoObject().getSignature() != null) {
                    final Signature signature = result.getCryptoObject().getSignature();
                    try {
                        // The challenge bytes use the platform default charset; sign() works here
                        // only because the prompt has just authorised the key.
                        signature.update(challenge.getBytes());
                        final String message = Base64.encodeToString(signature.sign(), Base64.URL_SAFE);
                        Log.i(TAG, "Message: " + challenge);
                        Log.i(TAG, "Signature (Base64 Encoded): " + message);

                        // The current activity finishes and the menu opens with NEW_TASK and
                        // CLEAR_TASK, so Back cannot return to the login screen.
                        requireActivity().finish();
                        Intent newMenu = new Intent(requireContext(), MenuCenterActivity.class);
                        newMenu.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        requireContext().startActivity(newMenu);

                    } catch (SignatureException e) {
                        throw new RuntimeException();
                    }
                }else {
                    Toast.makeText(requireContext(), "Something wrong", Toast.LENGTH_SHORT).show();
                }

            }

        };
    }

    /**
     * Each call makes a new executor, so every prompt gets its own handler on the main looper.
     */
    private Executor createExecutor(){
        return new MainThreadExecutor();
    }

    /**
     * Loads the stored key pair and returns a SHA256withECDSA Signature already in sign mode,
     * ready to wrap in a CryptoObject, or null when no key exists under keyAlias.
     */
    private Signature createSignature() throws IOException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        final KeyPair keyPair = loadKeyPair();


        final Signature signature;
        if (keyPair != null) {
            signature = Signature.getInstance("SHA256withECDSA");

            final PrivateKey privateKey = keyPair.getPrivate();
            signature.initSign(privateKey);
            return signature;
        }

        return null;
    }




    /**
     * Only proceeds when AppUtils reports biometrics ready; otherwise a toast is the only result.
     */
    private void startRegistration() {

        if(AppUtils.isBiometricReady(requireContext())) {

            Log.i(TAG, "Try registration");
            final Signature signature;
            try {
                final KeyPair keyPair = createKeyPair();

                final PublicKey publicKey = keyPair.getPublic();

                final String publicKeyEncoded = Base64.encodeToString(publicKey.getEncoded(),
                        Base64.URL_SAFE);
                // The challenge is the URL-safe Base64 public key, a colon, the key alias, a colon
                // and a fixed suffix, so it names both the key and its alias.
                challenge = publicKeyEncoded + ":" + keyAlias + ":12345";
                signature = createSignature();
            } catch (Exception e) {
                // Any key-store or generation failure is rethrown unchecked, so the prompt is
                // never shown in that case.
                throw new RuntimeException(e);
            }

            showBiometricPrompt(signature);
        } else
            Toast.makeText(requireActivity(), "Cannot use biometric", Toast.LENGTH_SHORT).show();
    }



    /**
     * The prompt is bound to this fragment, so its callback can be reattached after recreation, as
     * onCreate does.
     */
    private void showBiometricPrompt(Signature signature) {

        final BiometricPrompt.AuthenticationCallback authCallback = createAuthCallback();
        final Executor executor = createExecutor();
        final BiometricPrompt biometricPrompt = new BiometricPrompt(this, executor, authCallback);

        // A negative button text is mandatory when device-credential fallback is not allowed.
        BiometricPrompt.PromptInfo promptInfo =
                new BiometricPrompt.PromptInfo.Builder()
                        .setTitle(getString(StringIds.promptTitle))
                        .setSubtitle(getString(StringIds.biometricTitle))
                        .setNegativeButtonText(getString(StringIds.promptCancel))
                        .build();
        // With a null signature no prompt is shown and the user gets no message.
        if(signature != null) {
            Log.i(TAG, "Show biometric prompt");
            biometricPrompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(signature));
        }
    }

    /**
     * Posts each command to the main looper's queue rather than running it inline.
     */
    private static class MainThreadExecutor implements Executor {

        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }

    }

    /**
     * Records that consent was refused and the question was asked, then replaces the task with the
     * menu so the prompt is not offered again.
     */
    private void onConsentDeclined(SharedPreferences.Editor editor, DialogInterface dialogInterface, int i) {
        editor.putBoolean("consentimientoUsarHuella", false);
        editor.putBoolean("primeraVezHuella", false);
        // apply() writes asynchronously, so the values may not be on disk yet when the activity
        // finishes.
        editor.apply();
        this.requireActivity().finish();
        final Intent intent = new Intent(getContext(), MenuCenterActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.startActivity(intent);
    }
    /**
     * Records consent and that the question was asked, then opens FullLoginActivity instead of
     * starting registration here.
     */
    private void onConsentAccepted(SharedPreferences.Editor editor, DialogInterface dialogInterface, int i) {

        editor.putBoolean("consentimientoUsarHuella", true);
        editor.putBoolean("primeraVezHuella", false);
        editor.apply();

        dialogInterface.dismiss();
        this.requireActivity().finish();
        this.startActivity(new Intent(getActivity(), FullLoginActivity.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, user, password and firstTime keep their field defaults.
        final Bundle bundle = this.getArguments();
        if(bundle != null) {
            this.user = bundle.getString("user", "");
            this.password = bundle.getString("password", "");
            this.firstTime = bundle.getBoolean("primeravez", false);
        }
        if(this.firstTime) {

            // Mode 0 is MODE_PRIVATE, so the flags are readable only by this app.
            final SharedPreferences.Editor editor = this.requireContext()
                    .getSharedPreferences("AppPrefs", 0).edit();

            // Not cancelable, so the user must press one of the two buttons to leave the dialog.
            new androidx.appcompat.app.AlertDialog.Builder(this.requireContext())
                    .setTitle(this.getString(StringIds.biometricTitle))
                    .setMessage(this.getString(StringIds.consentMessage))
                    .setIcon(DrawableIds.consentIcon)
                    .setPositiveButton(this.getString(StringIds.consentAccept), (dialog,i) -> onConsentAccepted(editor,dialog,i))
                    .setNegativeButton(this.getString(StringIds.consentDecline), (dialog, i) -> onConsentDeclined(editor,dialog,i))
                    .setCancelable(false)
                    .show();
        } else if (savedInstanceState == null || challenge == null) {
            // Reached on a fresh start, or after recreation in a new process where the static
            // challenge was lost and the key must be made again.
            startRegistration();
        } else {
            // The key and the prompt still shown outlive the recreation; the prompt answers here.
            new BiometricPrompt(this, createExecutor(), createAuthCallback());
        }
        // Runs whether or not the consent dialog was shown; a recreated fragment finds its
        // credentials fragment restored.
        if (savedInstanceState == null)
            showCredentialsFragment();
    }

    /**
     * Each call creates a new LoginFragment, tagged "credenciales", for credentialsContainer, with
     * the remembered user and password this fragment was given.
     */
    public void showCredentialsFragment(){
        // Uses the activity's fragment manager, so the login fragment is a sibling of this one,
        // not a child.
        FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
        final LoginFragment loginFragment = new LoginFragment();
        // The same arguments bundle, with user, password and primeravez, is handed to the login
        // fragment.
        loginFragment.setArguments(getArguments());
        fragmentManager
                .beginTransaction()
                .add(ViewIds.credentialsContainer, loginFragment, "credenciales")
                .commit();
    }

}
