package app.config;

import kotlin.KotlinVersion;

/**
 * The Kotlin runtime the app runs with; reading it fails with NoClassDefFoundError without one.
 */
public final class AppConfig {
    public static final KotlinVersion settings = KotlinVersion.CURRENT;

    private AppConfig() {
    }
}
