/*
 * Asks the package helper about the running test app itself. The app is not an instant app, and
 * the current uid matches the app's own package but no other. One permission is reported granted
 * and another denied, and package info for the app's own name comes back. Robolectric supplies the
 * package manager behind these answers.
 */
package app.permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackageHelperTest {

    @Test
    public void answersForTheAppItself() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageHelper helper = new PackageHelper(app);

        assertFalse(InstantAppDetector.isInstantApp(app));
        assertFalse(helper.isCallerInstantApp());
        assertTrue(helper.isCallerPackage(android.os.Process.myUid(), app.getPackageName()));
        assertFalse(helper.isCallerPackage(android.os.Process.myUid(), "com.otra.app"));
        assertEquals(PackageManager.PERMISSION_GRANTED, helper.checkPermission("android.permission.INTERNET", app.getPackageName()));
        assertEquals(PackageManager.PERMISSION_DENIED, helper.checkPermission("android.permission.READ_CONTACTS", app.getPackageName()));
        assertEquals(app.getPackageName(), helper.getPackageInfo(app.getPackageName(), 0).packageName);
    }
}
