/*
 * Holds the market version string and compares it with the installed version code. init must run
 * first: it sets the preferences and context that setMarketVersion and isUpdateAvailable use. It
 * restores a saved string only while none is held in memory. setMarketVersion persists the string
 * so that later launches restore it.
 */
package app.theme;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public abstract class AppVersionHolder extends Application {
    public static String marketVersion;
    private static SharedPreferences prefs;
    private static Context appContext;

    public static void init(Context context) {
        prefs = context.getSharedPreferences("AppGlobalVersion", Context.MODE_PRIVATE);

        if (appContext == null) {
            appContext = context;
        }

        if (prefs.contains("versionMarket") && (marketVersion == null || marketVersion.equals(""))) {
            marketVersion = prefs.getString("versionMarket", "0");
        }
    }

    /**
     * Both codes default to 0, so a missing, empty or non-numeric market version gives false. For
     * example, market "42" against installed 40 gives true, and against 42 gives false.
     */
    public static boolean isUpdateAvailable() {
        boolean result = false;
        int marketVersionCode = 0;
        int installedVersionCode = 0;

        try {
            // parseInt also throws on null, and the catch absorbs it.
            marketVersionCode = Integer.parseInt(marketVersion);
        } catch (Exception e) {
        }

        try {
            PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            installedVersionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (marketVersionCode > 0 && marketVersionCode > installedVersionCode) {
            result = true;
        }

        return result;
    }

    public static void setMarketVersion(String version) {
        marketVersion = version;

        // apply writes asynchronously; the in-memory field is already updated by this point.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("versionMarket", marketVersion);
        editor.apply();
    }
}
