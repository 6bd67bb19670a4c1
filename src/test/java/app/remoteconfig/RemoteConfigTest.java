/*
 * Checks that a config update equals any ConfigUpdate with the same key set, even one from another
 * implementation, and that equal key sets give equal hash codes. It also checks that the settings
 * builder refuses a negative minimum fetch interval but accepts a zero timeout. The built
 * settings' private fields are read by reflection.
 */
package app.remoteconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.firebase.remoteconfig.ConfigUpdate;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Set;

import org.junit.Test;

public class RemoteConfigTest {

    @Test
    public void updatesCompareByKeysAndSettingsRejectNegatives() throws Exception {
        Set<String> keys = Collections.singleton("welcome");
        ConfigUpdate other = new ConfigUpdate() {
            @Override
            public Set<String> getUpdatedKeys() {
                return keys;
            }
        };
        assertEquals(new ConfigUpdateImpl(keys), other);
        assertEquals(new ConfigUpdateImpl(keys).hashCode(), new ConfigUpdateImpl(Collections.singleton("welcome")).hashCode());

        RemoteConfigSettings.Builder builder = new RemoteConfigSettings.Builder().setFetchTimeout(0);
        // The refused call leaves the builder usable: the next call on the same builder still
        // builds settings that keep the zero timeout.
        assertThrows(IllegalArgumentException.class, () -> builder.setMinimumFetchInterval(-1));
        RemoteConfigSettings settings = builder.setMinimumFetchInterval(3600).build();
        Field timeout = RemoteConfigSettings.class.getDeclaredField("fetchTimeout"), interval = RemoteConfigSettings.class.getDeclaredField("minimumFetchInterval");
        timeout.setAccessible(true);
        interval.setAccessible(true);
        assertEquals("0|3600", timeout.get(settings) + "|" + interval.get(settings));
    }
}
