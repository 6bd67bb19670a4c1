package app.analytics;

import events.EventSubscriber;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.internal.measurement.zzef;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.connector.internal.zzc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import common.Checks;
import sdk.MeasurementApi;

public class FirebaseAnalyticsConnector implements AnalyticsConnector {

  private static volatile AnalyticsConnector instance;

  final Map connectors;

  private final MeasurementApi measurement;

  private FirebaseAnalyticsConnector(MeasurementApi measurement) {
    Checks.checkNotNull(measurement);
    this.measurement = measurement;
    connectors = new ConcurrentHashMap<>();
  }

  public static AnalyticsConnector getInstance(
      FirebaseApp firebaseApp,
      Context context,
      EventSubscriber publisher) {
    Checks.checkNotNull(firebaseApp);
    Checks.checkNotNull(context);
    Checks.checkNotNull(publisher);
    Checks.checkNotNull(context.getApplicationContext());
    if (instance == null) {
      synchronized (FirebaseAnalyticsConnector.class) {
        if (instance == null) {
          Bundle bundle = new Bundle(1);
          if (firebaseApp.isDefaultApp()) {
            publisher.subscribe(com.google.firebase.DataCollectionDefaultChange.class, Runnable::run, event -> {
              ((FirebaseAnalyticsConnector) instance).measurement.setMeasurementEnabled(((com.google.firebase.DataCollectionDefaultChange) event.getPayload()).enabled);
            });
            bundle.putBoolean("dataCollectionDefaultEnabled", firebaseApp.isDataCollectionDefaultEnabled());
          }
          instance =
              new FirebaseAnalyticsConnector(
                  new MeasurementApi(zzef.zzg(context, null, null, null, bundle)));
        }
      }
    }
    return instance;
  }

  private final boolean isConnectorRegistered(String origin) {
    return !origin.isEmpty()
        && connectors.containsKey(origin)
        && connectors.get(origin) != null;
  }

  @Override
  public Map getUserProperties(boolean conditional) {
    return measurement.getUserProperties(null, null, conditional);
  }

  @Override
  public List getConditionalUserProperties(String origin, String prefix) {
    List conditionalUserProperties = new ArrayList<>();
    List<Bundle> defaults = (List<Bundle>) measurement.getConditionalUserProperties(origin, prefix);
    for (Bundle conditionalUserProperty : defaults) {
      conditionalUserProperties.add(
          ConnectorUtils.fromBundle(conditionalUserProperty));
    }
    return conditionalUserProperties;
  }

  @Override
  public void setUserProperty(String origin, String name, Object param) {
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
    if (name != null && !zzc.zzb(name, bundle)) {
      return;
    }
    measurement.clearConditionalUserProperty(origin, name, bundle);
  }

  @Override
  public void setConditionalUserProperty(AnalyticsConnector.ConditionalUserProperty value) {
    if (!ConnectorUtils.isValid(value)) {
      return;
    }
    measurement.setConditionalUserProperty(ConnectorUtils.toBundle(value));
  }

  @Override
  public void logEvent(String type, String action, Bundle bundle) {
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
    ConnectorUtils.prepareEvent(type, action, bundle);
    measurement.logEvent(type, action, bundle);
  }

  @Override
  public AnalyticsConnector.ConnectorHandle registerListener(
      String type, AnalyticsConnector.ConnectorListener listener) {
    Checks.checkNotNull(listener);
    if (!zzc.zzd(type)) {
      return null;
    }
    if (isConnectorRegistered(type)) {
      return null;
    }
    MeasurementApi measurementApi = this.measurement;
    Object baseConnector = null;
    if ("fiam".equals(type)) {
      baseConnector = new com.google.firebase.analytics.connector.internal.zze(measurementApi, listener);
    } else if ("clx".equals(type)) {
      baseConnector = new com.google.firebase.analytics.connector.internal.zzg(measurementApi, listener);
    }

    if (baseConnector != null) {
      connectors.put(type, baseConnector);
      return new AnalyticsConnector.ConnectorHandle() {
      };
    } else {
      return null;
    }
  }

  @Override
  public int getMaxUserPropertyCount(String origin) {
    return measurement.getMaxUserPropertyCount(origin);
  }
}
