/*
 * A Robolectric shadow of BiometricPrompt for API 28 and up, paired with an in-memory provider
 * registered as AndroidKeyStore. reader() sets whether the device reports a strong biometric,
 * clears any pending touch, and registers that provider first in the provider order. The
 * provider's EC key pair generator and key store both work on the static KEYS map. authenticate
 * only records the callback; running touch later delivers a success result carrying the same
 * CryptoObject on the caller's executor. Key pairs made by Generator under a KeyGenParameterSpec
 * alias are read back by Store for signing and verifying.
 */
package com.alralia.activity;

import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.*;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.*;
import java.util.concurrent.Executor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * A device's fingerprint reader, as Robolectric's shadows give it, plus what they lack: a touch
 * that unlocks the prompt's key and hands its signature back, and the "AndroidKeyStore" (EC key
 * pairs made by the JVM under the spec's alias, kept in memory).
 */
@Implements(value = BiometricPrompt.class, minSdk = 28)
public class Fingerprint extends ShadowBiometricPrompt {
    /**
     * Key pairs by keystore alias, shared by Generator and Store; reader does not clear it, so
     * entries persist across calls.
     */
    static final Map<String, KeyPair> KEYS = new HashMap<>();
    /**
     * Set by authenticate and cleared by reader; null means no prompt is waiting.
     */
    static Runnable touch;

    static void reader(boolean present) {
        ShadowBiometricManager reader = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        reader.setCanAuthenticate(present);
        // Without a reader the authenticator type is 0, so no biometric class is reported.
        reader.setAuthenticatorType(present ? BiometricManager.Authenticators.BIOMETRIC_STRONG : 0);
        touch = null;
        // Removing the provider first lets reader run more than once, because insertProviderAt
        // does not add a provider whose name is already installed; position 1 puts it ahead of
        // every other provider.
        Security.removeProvider("AndroidKeyStore");
        Security.insertProviderAt(new Provider("AndroidKeyStore", "1", "device key store") {{
            put("KeyPairGenerator.EC", Generator.class.getName());
            put("KeyStore.AndroidKeyStore", Store.class.getName());
        }}, 1);
    }

    @Implementation
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel, Executor executor,
                                BiometricPrompt.AuthenticationCallback callback) {
        // Nothing happens until the test runs touch, which answers success on the prompt's
        // executor with the crypto object it was given.
        touch = () -> executor.execute(() -> callback.onAuthenticationSucceeded(ReflectionHelpers.callConstructor(
                BiometricPrompt.AuthenticationResult.class, ClassParameter.from(BiometricPrompt.CryptoObject.class, crypto),
                ClassParameter.from(int.class, 2))));
    }

    public static class Generator extends KeyPairGeneratorSpi {
        private String alias;
        private KeyPairGenerator ec;

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            // The spec's alias names the entry the pair is stored under.
            alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
            try {
                // Takes the first EC generator from any provider other than this one, which avoids
                // a call back into itself; the ec == null check keeps the first match.
                for (Provider p : Security.getProviders("KeyPairGenerator.EC"))
                    if (!p.getName().equals("AndroidKeyStore") && ec == null)
                        ec = KeyPairGenerator.getInstance("EC", p);
                // If no such provider exists, ec stays null and the failure is rethrown as
                // IllegalArgumentException.
                ec.initialize(((KeyGenParameterSpec) params).getAlgorithmParameterSpec());
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
        }

        @Override
        public void initialize(int keysize, SecureRandom random) {
            // Only the spec form of initialize is supported.
            throw new UnsupportedOperationException();
        }

        @Override
        public KeyPair generateKeyPair() {
            // A second pair generated under the same alias replaces the first.
            KEYS.put(alias, ec.generateKeyPair());
            return KEYS.get(alias);
        }
    }

    /** Reads keys (the public one through a certificate) and deletes them; stores nothing else. */
    public static class Store extends KeyStoreSpi {
        /**
         * Keys are read straight from KEYS, so a pair generated earlier is available for signing
         * through getKey.
         */
        public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias).getPrivate(); }
        public Certificate engineGetCertificate(String alias) {
            PublicKey key = KEYS.get(alias).getPublic();
            // The certificate carries only the public key and its encoding, which is enough for
            // getPublicKey to verify a signature.
            return new Certificate("X.509") {
                public byte[] getEncoded() { return key.getEncoded(); }
                public void verify(PublicKey k) { }
                public void verify(PublicKey k, String provider) { }
                public String toString() { return alias; }
                public PublicKey getPublicKey() { return key; }
            };
        }
        public Certificate[] engineGetCertificateChain(String alias) { return new Certificate[]{engineGetCertificate(alias)}; }
        public Date engineGetCreationDate(String alias) { return new Date(); }
        /**
         * Entries can only be created through Generator; writing them here is refused.
         */
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        public int engineSize() { return KEYS.size(); }
        public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        public boolean engineIsCertificateEntry(String alias) { return false; }
        public String engineGetCertificateAlias(Certificate cert) { return null; }
        /**
         * Load and store do nothing because the entries live only in KEYS.
         */
        public void engineStore(OutputStream stream, char[] password) { }
        public void engineLoad(InputStream stream, char[] password) { }
    }
}
