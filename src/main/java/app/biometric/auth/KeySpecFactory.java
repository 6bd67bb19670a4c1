package app.biometric.auth;

import android.security.keystore.KeyGenParameterSpec;

/**
 * This class creates {@link KeyGenParameterSpec.Builder} objects.
 */
public abstract class KeySpecFactory {

    /**
     * Creates a {@link KeyGenParameterSpec.Builder} object from key alias and purposes.
     *
     * @param keyAlias the key alias.
     * @param purposes a integer which indicates the key purposes.
     * @return a {@link KeyGenParameterSpec.Builder} object.
     */
    public static KeyGenParameterSpec.Builder builder(String keyAlias, int purposes){
        // Returns a new builder on each call; callers add the algorithm, digests and
        // authentication rules before build().
        return new KeyGenParameterSpec.Builder(keyAlias, purposes);
    }

}
