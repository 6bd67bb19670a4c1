package app.remoteconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import java.util.Collections;
import java.util.Set;

import org.junit.Test;

public class RemoteConfigTest {

    @Test
    public void updatesCompareByKeysAndSettingsRejectNegatives() {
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
        assertThrows(IllegalArgumentException.class, () -> builder.setMinimumFetchInterval(-1));
        assertNotNull(builder.build());
    }
}
