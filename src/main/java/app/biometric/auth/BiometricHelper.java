package app.biometric.auth;

import java.util.Collections;
import java.security.KeyStore;

/**
 * Keeps the AndroidKeyStore tidy for the fingerprint login.
 */
public abstract class BiometricHelper {

    /**
     * Deletes the keys of earlier registrations before a new one is made: each process signs with
     * a key under a new random alias, so the old keys are never used again.
     */
    public static void prepare() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            for (String alias : Collections.list(keyStore.aliases())) {
                keyStore.deleteEntry(alias);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
