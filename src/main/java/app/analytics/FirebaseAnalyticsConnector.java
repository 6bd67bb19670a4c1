/*
 * Adapts an AppMeasurementSdk to the AnalyticsConnector interface and keeps one process-wide
 * instance, built by getInstance. Each operation forwards to the single measurement object after
 * checking its arguments. When a check fails, the call returns quietly without reaching
 * measurement. For the default app, getInstance also subscribes to DataCollectionDefaultChange
 * events, so the enabled state of measurement follows later changes. Listener registrations are
 * tracked per origin string in a concurrent map, which stops an origin from registering twice.
 */
package app.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.measurement.zzef;
import com.google.android.gms.measurement.api.AppMeasurementSdk;
import com.google.firebase.DataCollectionDefaultChange;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.connector.AnalyticsConnector;
import com.google.firebase.analytics.connector.internal.zzc;
import com.google.firebase.events.Subscriber;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseAnalyticsConnector implements AnalyticsConnector {

  /**
   * Volatile so that the double-checked lock in getInstance publishes the fully built object to
   * other threads. It stays null until the first getInstance call completes.
   */
  private static volatile AnalyticsConnector instance;

  /**
   * Maps an origin string to the connector object created in registerAnalyticsConnectorListener.
   * Being a ConcurrentHashMap, it needs no outer lock for lookups and puts.
   */
  final Map connectors;

  private final AppMeasurementSdk measurement;

  private FirebaseAnalyticsConnector(AppMeasurementSdk measurement) {
    Preconditions.checkNotNull(measurement);
    this.measurement = measurement;
    connectors = new ConcurrentHashMap<>();
  }

  /**
   * Uses double-checked locking: the unlocked null test skips the monitor once the instance
   * exists, and the second test inside the lock stops two racing threads from both building one.
   * The four argument checks run on every call, even after creation.
   */
  public static AnalyticsConnector getInstance(
      FirebaseApp firebaseApp,
      Context context,
      Subscriber publisher) {
    Preconditions.checkNotNull(firebaseApp);
    Preconditions.checkNotNull(context);
    Preconditions.checkNotNull(publisher);
    Preconditions.checkNotNull(context.getApplicationContext());
    if (instance == null) {
      synchronized (FirebaseAnalyticsConnector.class) {
        if (instance == null) {
          // The bundle has capacity for the one flag that may be added below; for a non-default
          // app it stays empty.
          Bundle bundle = new Bundle(1);
          if (firebaseApp.isDefaultApp()) {
            // Runnable::run delivers each event on the publishing thread. The handler reads the
            // static field, so it acts on whichever connector getInstance stored.
            publisher.subscribe(DataCollectionDefaultChange.class, Runnable::run, event -> {
              ((FirebaseAnalyticsConnector) instance).measurement.setMeasurementEnabled(event.getPayload().enabled);
            });
            bundle.putBoolean("dataCollectionDefaultEnabled", firebaseApp.isDataCollectionDefaultEnabled());
          }
          instance =
              new FirebaseAnalyticsConnector(
                  zzef.zzg(context, null, null, null, bundle).zzd());
        }
      }
    }
    return instance;
  }

  /**
   * True only for a non-empty origin whose key is in the map. The origin must not be null, because
   * isEmpty is called on it. A ConcurrentHashMap rejects null values, so a present key always has
   * a connector.
   */
  private final boolean isConnectorRegistered(String origin) {
    return !origin.isEmpty()
        && connectors.containsKey(origin)
        && connectors.get(origin) != null;
  }

  @Override
  public Map getUserProperties(boolean conditional) {
    return measurement.getUserProperties(null, null, conditional);
  }

  /**
   * Converts each bundle returned for this origin and prefix with ConnectorUtils.fromBundle, in
   * the order measurement returned them. An empty result gives an empty list.
   */
  @Override
  public List getConditionalUserProperties(String origin, String prefix) {
    List conditionalUserProperties = new ArrayList<>();
    List<Bundle> defaults = measurement.getConditionalUserProperties(origin, prefix);
    for (Bundle conditionalUserProperty : defaults) {
      conditionalUserProperties.add(
          ConnectorUtils.fromBundle(conditionalUserProperty));
    }
    return conditionalUserProperties;
  }

  @Override
  public void setUserProperty(String origin, String name, Object param) {
    // Both checks must pass before the property is written; a failed check drops the call without
    // telling the caller.
    if (!zzc.zzd(origin)) {
      return;
    }
    if (!zzc.zze(origin, name)) {
      return;
    }
    measurement.setUserProperty(origin, name, param);
  }

  @Override
  public void clearConditionalUserProperty(String origin, String name, Bundle bundle) {
    // A null name skips the check and goes straight to measurement.
    if (name != null && !zzc.zzb(name, bundle)) {
      return;
    }
    measurement.clearConditionalUserProperty(origin, name, bundle);
  }

  @Override
  public void setConditionalUserProperty(AnalyticsConnector.ConditionalUserProperty value) {
    // An invalid property is dropped without any signal; a valid one is converted to a bundle
    // before it is passed on.
    if (!ConnectorUtils.isValid(value)) {
      return;
    }
    measurement.setConditionalUserProperty(ConnectorUtils.toBundle(value));
  }

  @Override
  public void logEvent(String type, String action, Bundle bundle) {
    // A null bundle is replaced with an empty one, so the checks and measurement always receive a
    // bundle.
    if (bundle == null) {
      bundle = new Bundle();
    }
    if (!zzc.zzd(type)) {
      return;
    }
    if (!zzc.zzb(action, bundle)) {
      return;
    }
    if (!zzc.zza(type, action, bundle)) {
      return;
    }
    // Runs only after all three checks pass. It receives the same bundle instance that is then
    // logged, so whatever it changes is what measurement records.
    ConnectorUtils.prepareEvent(type, action, bundle);
    measurement.logEvent(type, action, bundle);
  }

  @Override
  public AnalyticsConnector.AnalyticsConnectorHandle registerAnalyticsConnectorListener(
      String type, AnalyticsConnector.AnalyticsConnectorListener listener) {
    Preconditions.checkNotNull(listener);
    if (!zzc.zzd(type)) {
      return null;
    }
    // An origin that already has a stored connector gets null instead of a second handle.
    if (isConnectorRegistered(type)) {
      return null;
    }
    AppMeasurementSdk measurementApi = this.measurement;
    Object baseConnector = null;
    // Only "fiam" and "clx" produce a connector; any other origin reaches the null return without
    // touching the map.
    if ("fiam".equals(type)) {
      baseConnector = new com.google.firebase.analytics.connector.internal.zze(measurementApi, listener);
    } else if ("clx".equals(type)) {
      baseConnector = new com.google.firebase.analytics.connector.internal.zzg(measurementApi, listener);
    }

    if (baseConnector != null) {
      // Stored before the handle is returned, so later registrations for this origin return null.
      connectors.put(type, baseConnector);
      // The handle does nothing: the listener stays registered for all its events.
      return new AnalyticsConnector.AnalyticsConnectorHandle() {
        @Override
        public void unregister() {
        }

        @Override
        public void registerEventNames(Set<String> eventNames) {
        }

        @Override
        public void unregisterEventNames() {
        }
      };
    } else {
      return null;
    }
  }

  @Override
  public int getMaxUserProperties(String origin) {
    return measurement.getMaxUserProperties(origin);
  }
}
