package app.permissions;

import android.content.Context;

import com.google.android.gms.common.util.PlatformVersion;

/**
 * Utility class for detecting if the app is running as an Instant App.
 */
public abstract class InstantAppDetector {

    /**
     * The cache is the pair cachedInstantApp and cachedContext, and both are read and written only
     * inside the synchronized method below.
     */
    private static Boolean cachedInstantApp;
    private static Context cachedContext;

    /**
     * Returns whether the app is running as an Instant App.
     * The result is cached for the application context it was computed for.
     */
    public static synchronized boolean isInstantApp(Context context) {
        // Get application context
        Context applicationContext = context.getApplicationContext();

        // Return the cached result if it was cached before for the same context
        if ((cachedContext != null) && (cachedInstantApp != null) && (cachedContext == applicationContext)) {
            // Hits only when the identical application-context object was seen last; a different
            // object recomputes and replaces the cache.
            return cachedInstantApp;
        }

        // Discard cache
        cachedInstantApp = null;

        // From O the PackageManager answers directly; older releases are probed by whether the
        // runtime class can be loaded.
        if (PlatformVersion.isAtLeastO()) {
            // Ask the PackageManager directly
            cachedInstantApp = applicationContext.getPackageManager().isInstantApp();
        } else {
            // Otherwise look for the Instant Apps runtime class
            try {
                // Loading succeeds only when the runtime class is on the class path, which counts
                // as running instantly.
                context.getClassLoader().loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
                cachedInstantApp = true;
            } catch (ClassNotFoundException e) {
                cachedInstantApp = false;
            }
        }

        // Cache context and return
        cachedContext = applicationContext;
        return cachedInstantApp;
    }

}
