package app.provider2;

import app.config.AppConfig;

// Devuelve null si la clase de configuracion no esta disponible
public abstract class BuildInfo {

    public static String getVersionName() {
        // Only NoClassDefFoundError is caught; other failures propagate.
        try {
            return AppConfig.settings.toString();
        } catch (NoClassDefFoundError e) {
            return null;
        }
    }
}
