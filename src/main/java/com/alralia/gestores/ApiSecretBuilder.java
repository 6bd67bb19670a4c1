package com.alralia.gestores;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import res.StringIds;

// ============================================================
// ApiSecretBuilder: the secretKey sent with the server calls. A SHA-256 hex digest (URL-safe) of the
// app's secret, the key scope and, for buildKey, the installation the key is built for.
// ============================================================

public class ApiSecretBuilder {
    public enum KeyScope { General, EspecificaCentro }

    private final KeyScope scope;
    private final String secret;

    public ApiSecretBuilder(KeyScope scope, Context context) {
        this.scope = scope;
        this.secret = context.getString(StringIds.SECRET_KEY);
    }

    public ApiSecretBuilder(Context context) {
        this(KeyScope.General, context);
    }

    // Key of the scope, bound to no installation.
    public String getSignature() {
        return digest(secret + "|" + scope.name());
    }

    // Key bound to one installation.
    public String buildKey(int installationId) {
        return digest(secret + "|" + scope.name() + "|" + installationId);
    }

    private static String digest(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
