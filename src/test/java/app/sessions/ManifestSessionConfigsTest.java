/*
 * Puts session settings into the app's manifest meta-data through Robolectric's package manager
 * shadow, then checks what the manifest reader returns for each. The boolean flag comes back as
 * set, the absent sampling rate as null, and the restart timeout given in seconds as a duration.
 */
package app.sessions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManifestSessionConfigsTest {

    @Test
    public void readsTheManifestMetaData() {
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putBoolean("firebase_sessions_enabled", false);
        metaData.putInt("firebase_sessions_sessions_restart_timeout", 1800);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;

        ManifestSessionConfigs configs = new ManifestSessionConfigs(app);

        assertEquals(Boolean.FALSE, configs.isSessionEnabled());
        assertNull(configs.getSamplingRate());
        // 1800 seconds is 30 minutes, or 1,800,000 ms.
        assertEquals(1_800_000L, configs.getRestartTimeout().toMillis());
    }
}
