package app.analytics;

import android.os.Bundle;

import com.google.android.gms.measurement.api.AppMeasurementSdk;
import com.google.firebase.analytics.connector.internal.zzc;

/**
 * Conversions and checks of the connector that the measurement library (21.3.0) does not offer
 * as members of its own.
 */
final class ConnectorUtils {
  private ConnectorUtils() {
  }

  static Bundle toBundle(AnalyticsConnector.ConditionalUserProperty property) {
    return new Bundle(property.values);
  }

  static AnalyticsConnector.ConditionalUserProperty fromBundle(Bundle bundle) {
    return new AnalyticsConnector.ConditionalUserProperty(bundle);
  }

  /** Origin and name must be ones the measurement library accepts for a user property. */
  static boolean isValid(AnalyticsConnector.ConditionalUserProperty property) {
    String origin = property.values.getString(AppMeasurementSdk.ConditionalUserProperty.ORIGIN);
    String name = property.values.getString(AppMeasurementSdk.ConditionalUserProperty.NAME);
    return origin != null && name != null && zzc.zzd(origin) && zzc.zze(origin, name);
  }

  /** Crashlytics' app-exception events are marked as real-time ("_r"). */
  static void prepareEvent(String origin, String name, Bundle params) {
    if ("clx".equals(origin) && "_ae".equals(name)) {
      params.putLong("_r", 1L);
    }
  }
}
