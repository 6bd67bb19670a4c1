package app.permissions;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;

import com.google.android.gms.common.util.PlatformVersion;

/**
 * Helper class for handling and getting information of installed apps on the device.
 */
public class PackageHelper {

    /** The context. */
    protected final Context context;

    /**
     * Instantiates a new package helper.
     *
     * @param context The context
     */
    public PackageHelper(Context context) {
        this.context = context;
    }

    /**
     * Tests whether the caller or this app holds the permission.
     *
     * @param permission The permission to test
     * @return {@link PackageManager#PERMISSION_GRANTED} or {@link PackageManager#PERMISSION_DENIED}
     */
    public int checkSelfPermission(String permission) {
        // During an incoming binder call this checks the caller's grant; outside one, it checks
        // this app's own.
        return context.checkCallingOrSelfPermission(permission);
    }

    /**
     * Tests the app permission.
     *
     * @param permission The permission to test, defined in {@link android.Manifest.permission}
     * @param package_ The package name
     * @return If app permission is granted, {@link PackageManager#PERMISSION_GRANTED}, otherwise
     * {@link PackageManager#PERMISSION_DENIED}
     */
    public int checkPermission(String permission, String package_) {
        // Checks the named package's grant, independent of who is calling.
        return context.getPackageManager().checkPermission(permission, package_);
    }

    /**
     * Returns information about an Android application package.
     *
     * @param package_ The application package
     * @param flags A number of constants specifying which flags to include
     * in the result.
     * @return Information about <em>package</em>
     * @throws PackageManager.NameNotFoundException If no such package is available to the PackageManager
     */
    public ApplicationInfo getAppInfo(String package_, int flags) throws PackageManager.NameNotFoundException {
        PackageManager packageManager = context.getPackageManager();
        return packageManager.getApplicationInfo(package_, flags);
    }

    /**
     * Returns the application label.
     *
     * @param package_ The application package
     * @return The application label
     */
    public CharSequence getAppLabel(String package_) throws PackageManager.NameNotFoundException {
        // Fetching the info with flags 0 is enough for the label; an unknown package throws
        // NameNotFoundException.
        return context.getPackageManager().getApplicationLabel(
                context.getPackageManager().getApplicationInfo(package_, 0));
    }

    /**
     * Returns information about an Android application package.
     *
     * @param package_ The application package
     * @param flags a combination of one or more {@link PackageManager PackageManager.GET_*} flags
     * that modify what is returned
     * @return The application package information
     * @throws PackageManager.NameNotFoundException If no such package is available to the PackageManager
     */
    public PackageInfo getPackageInfo(String package_, int flags) throws PackageManager.NameNotFoundException {
        PackageManager packageManager = context.getPackageManager();
        return packageManager.getPackageInfo(package_, flags);
    }

    /**
     * Tests if the caller is an Instant App.
     *
     * @return If the caller is an Instant App
     */
    public boolean isCallerInstantApp() {
        // Test if the caller is this app
        int callerUid = Binder.getCallingUid();
        // Own UID: use the cached local detection, which also covers releases before O.
        if (callerUid == android.os.Process.myUid()) {
            return InstantAppDetector.isInstantApp(context);
        }

        // Try instant app
        if (PlatformVersion.isAtLeastO()) {
            // Get the caller package name
            String package_ = context.getPackageManager().getNameForUid(callerUid);

            // Test if the package is an Instant App
            if (package_ != null) {
                // Only reached from O on and with a resolvable UID name.
                return context.getPackageManager().isInstantApp(package_);
            }
        }

        // Before O, or when the UID has no name, another app is never reported as instant.
        return false;
    }

    /**
     * Tests if the specified UID matches the specified package.
     *
     * @param uid The user id
     * @param package_ The package to test
     * @return {@code true} if found, {@code false} otherwise.
     */
    public final boolean isCallerPackage(int uid, String package_) {
        // KitKat and later let the system verify ownership; older releases fall back to scanning
        // the UID's package list.
        if (PlatformVersion.isAtLeastKitKat()) {
            // AppOpsManager.checkPackage() throws SecurityException when the package does not belong to the UID
            try {
                AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                // A missing service throws rather than returning false, so a mismatch is never
                // confused with an unavailable service.
                if (appOpsManager == null)
                    throw new NullPointerException("context.getSystemService(Context.APP_OPS_SERVICE) is null");
                // Returns normally only when the package belongs to the UID; the SecurityException
                // on mismatch falls through to false.
                appOpsManager.checkPackage(uid, package_);
                return true;
            } catch (SecurityException ignored) { }
        } else {
            // Get packages associated with this UID
            String[] packages = context.getPackageManager().getPackagesForUid(uid);

            // Test if the UID has the specified package
            if ((package_ != null) && (packages != null)) {
                // Exact, case-sensitive match; a null package or an unknown UID yields false.
                for (int i = 0; i < packages.length; i++) {
                    if (package_.equals(packages[i])) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
