package app.provider2;

import kotlin.KotlinVersion;

// Devuelve null si la clase de configuracion no esta disponible
public abstract class BuildInfo {

    public static String getVersionName() {
        // Only NoClassDefFoundError is caught; other failures propagate.
        try {
            return KotlinVersion.CURRENT.toString();
        } catch (NoClassDefFoundError e) {
            return null;
        }
    }
}
