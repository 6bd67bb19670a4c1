package app.analytics;

import events.EventSubscriber;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.internal.measurement.t2_2;
import com.google.firebase.f_2;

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
      f_2 firebaseApp,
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
          if (firebaseApp.u()) {
            publisher.subscribe(com.google.firebase.b_2.class, Runnable::run, event -> {
              throw null;
            });
            bundle.putBoolean("dataCollectionDefaultEnabled", firebaseApp.t());
          }
          instance =
              new FirebaseAnalyticsConnector(
                  t2_2.f(context, null, null, null, bundle).w());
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
          com.google.firebase.analytics.connector.internal.c_2.b(conditionalUserProperty));
    }
    return conditionalUserProperties;
  }

  @Override
  public void setUserProperty(String origin, String name, Object param) {
    if (!com.google.firebase.analytics.connector.internal.c_2.j(origin)) {
      return;
    }
    if (!com.google.firebase.analytics.connector.internal.c_2.f(origin, name)) {
      return;
    }
    measurement.setUserProperty(origin, name, param);
  }

  @Override
  public void clearConditionalUserProperty(String origin, String name, Bundle bundle) {
    if (name != null && !com.google.firebase.analytics.connector.internal.c_2.e(name, bundle)) {
      return;
    }
    measurement.clearConditionalUserProperty(origin, name, bundle);
  }

  @Override
  public void setConditionalUserProperty(AnalyticsConnector.ConditionalUserProperty value) {
    if (!com.google.firebase.analytics.connector.internal.c_2.g(value)) {
      return;
    }
    measurement.setConditionalUserProperty(com.google.firebase.analytics.connector.internal.c_2.a(value));
  }

  @Override
  public void logEvent(String type, String action, Bundle bundle) {
    if (bundle == null) {
      bundle = new Bundle();
    }
    if (!com.google.firebase.analytics.connector.internal.c_2.j(type)) {
      return;
    }
    if (!com.google.firebase.analytics.connector.internal.c_2.e(action, bundle)) {
      return;
    }
    if (!com.google.firebase.analytics.connector.internal.c_2.h(type, action, bundle)) {
      return;
    }
    com.google.firebase.analytics.connector.internal.c_2.d(type, action, bundle);
    measurement.logEvent(type, action, bundle);
  }

  @Override
  public AnalyticsConnector.ConnectorHandle registerListener(
      String type, AnalyticsConnector.ConnectorListener listener) {
    Checks.checkNotNull(listener);
    if (!com.google.firebase.analytics.connector.internal.c_2.j(type)) {
      return null;
    }
    if (isConnectorRegistered(type)) {
      return null;
    }
    MeasurementApi measurementApi = this.measurement;
    Object baseConnector = null;
    if ("fiam".equals(type)) {
      baseConnector = new com.google.firebase.analytics.connector.internal.b_2(measurementApi, listener);
    } else if ("clx".equals(type)) {
      baseConnector = new com.google.firebase.analytics.connector.internal.d_2(measurementApi, listener);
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
