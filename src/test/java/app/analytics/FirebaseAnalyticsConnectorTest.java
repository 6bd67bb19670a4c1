/*
 * Robolectric test of FirebaseAnalyticsConnector. It first checks which event type the connector
 * subscribes to. It then builds a connector over a recording measurement API and checks how
 * events, conditional user properties and listener registrations pass through it.
 */
package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.os.Bundle;

import com.google.android.gms.internal.measurement.zzef;
import com.google.android.gms.measurement.api.AppMeasurementSdk;
import com.google.firebase.DataCollectionDefaultChange;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.connector.AnalyticsConnector;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Subscriber;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirebaseAnalyticsConnectorTest {

    @Test
    public void logsAnEvent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Initializing the default FirebaseApp a second time in the same process throws, so an
        // existing one is reused.
        FirebaseApp firebase = !FirebaseApp.getApps(app).isEmpty() ? FirebaseApp.getInstance() : FirebaseApp.initializeApp(app);
        List<Class> subscribed = new ArrayList<>();
        // Records each subscribed event type instead of delivering events.
        Subscriber subscriber = new Subscriber() {
            @Override
            public <T> void subscribe(Class<T> type, Executor executor, EventHandler<? super T> handler) {
                subscribed.add(type);
            }

            @Override
            public <T> void subscribe(Class<T> type, EventHandler<? super T> handler) {
                subscribed.add(type);
            }

            @Override
            public <T> void unsubscribe(Class<T> type, EventHandler<? super T> handler) {
            }
        };
        assertNotNull(FirebaseAnalyticsConnector.getInstance(firebase, app, subscriber));
        // The first subscription getInstance makes must be for DataCollectionDefaultChange.
        assertEquals(DataCollectionDefaultChange.class, subscribed.get(0));

        // Play services' measurement service is not on a JVM: the connector writes to a recording API
        List<String> logged = new ArrayList<>();
        List<Bundle> properties = new ArrayList<>();
        // Only the three methods the connector calls here are overridden, and they store what they
        // receive in the two lists.
        AppMeasurementSdk api = new AppMeasurementSdk(zzef.zzg(app, null, null, null, null)) {
            @Override
            public void logEvent(String origin, String name, Bundle params) {
                // Each event is recorded as origin:name:actividad:_r, with null where a key is
                // missing.
                logged.add(origin + ":" + name + ":" + params.getString("actividad") + ":" + params.get("_r"));
            }

            @Override
            public void setConditionalUserProperty(Bundle property) {
                properties.add(property);
            }

            @Override
            public List<Bundle> getConditionalUserProperties(String origin, String prefix) {
                // Returns every stored property whatever the origin and prefix, which is enough
                // with a single property.
                return properties;
            }
        };
        // The private constructor is reached by reflection, so the connector wraps the recording
        // API instead of the real service.
        Constructor<FirebaseAnalyticsConnector> make = FirebaseAnalyticsConnector.class.getDeclaredConstructor(AppMeasurementSdk.class);
        make.setAccessible(true);
        AnalyticsConnector connector = make.newInstance(api);

        Bundle params = new Bundle();
        params.putString("actividad", "pilates");
        connector.logEvent("fiam", "reserva", params);
        connector.logEvent("clx", "_ae", null);
        // The fiam event passes its params with no _r, while the clx _ae event with null params
        // reaches the API with a Bundle whose _r prints as 1.
        assertEquals(List.of("fiam:reserva:pilates:null", "clx:_ae:null:1"), logged);

        // a conditional user property reaches the service as a Bundle and comes back whole
        AnalyticsConnector.ConditionalUserProperty property = new AnalyticsConnector.ConditionalUserProperty();
        property.origin = "fiam";
        property.name = "nivel";
        property.value = "avanzado";
        property.timeToLive = 3600L;
        connector.setConditionalUserProperty(property);
        // Reading back turns the stored Bundle into a ConditionalUserProperty again.
        AnalyticsConnector.ConditionalUserProperty read = connector.getConditionalUserProperties("fiam", "").get(0);
        assertEquals("fiam/nivel/avanzado/3600", read.origin + "/" + read.name + "/" + read.value + "/" + read.timeToLive);

        AnalyticsConnector.AnalyticsConnectorListener listener = (id, extras) -> { };
        assertNotNull(connector.registerAnalyticsConnectorListener("fiam", listener));
        // The first registration for an origin returns a handle; a second one for the same origin
        // returns null.
        assertNull(connector.registerAnalyticsConnectorListener("fiam", listener));
    }
}
