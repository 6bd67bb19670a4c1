package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.os.Bundle;

import com.google.android.gms.internal.measurement.zzef;
import com.google.firebase.DataCollectionDefaultChange;
import com.google.firebase.FirebaseApp;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sdk.MeasurementApi;

@RunWith(RobolectricTestRunner.class)
public class FirebaseAnalyticsConnectorTest {

    @Test
    public void logsAnEvent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FirebaseApp firebase = !FirebaseApp.getApps(app).isEmpty() ? FirebaseApp.getInstance() : FirebaseApp.initializeApp(app);
        List<Class> subscribed = new ArrayList<>();
        assertNotNull(FirebaseAnalyticsConnector.getInstance(firebase, app, (type, executor, handler) -> subscribed.add(type)));
        assertEquals(DataCollectionDefaultChange.class, subscribed.get(0));

        // Play services' measurement service is not on a JVM: the connector writes to a recording API
        List<String> logged = new ArrayList<>();
        MeasurementApi api = new MeasurementApi(zzef.zzg(app, null, null, null, null)) {
            @Override
            public void logEvent(String origin, String name, Bundle params) {
                logged.add(origin + ":" + name + ":" + params.getString("actividad") + ":" + params.get("_r"));
            }
        };
        Constructor<FirebaseAnalyticsConnector> make = FirebaseAnalyticsConnector.class.getDeclaredConstructor(MeasurementApi.class);
        make.setAccessible(true);
        AnalyticsConnector connector = make.newInstance(api);

        Bundle params = new Bundle();
        params.putString("actividad", "pilates");
        connector.logEvent("fiam", "reserva", params);
        connector.logEvent("clx", "_ae", null);
        assertEquals(List.of("fiam:reserva:pilates:null", "clx:_ae:null:1"), logged);

        AnalyticsConnector.ConnectorListener listener = (id, extras) -> { };
        assertNotNull(connector.registerListener("fiam", listener));
        assertNull(connector.registerListener("fiam", listener));
    }
}
