/*
 * Converts the connector's conditional user property to and from the Bundle the measurement
 * service takes, checks a property's origin and name, and adjusts event parameters before they are
 * logged. toBundle and fromBundle use the same keys, so a property passed through both comes back
 * with the same fields as long as its value and parameter types are ones putIfSet writes. Every
 * member is static, and the class holds no state.
 */
package app.analytics;

import android.os.Bundle;

import com.google.android.gms.measurement.api.AppMeasurementSdk;
import com.google.firebase.analytics.connector.AnalyticsConnector;
import com.google.firebase.analytics.connector.internal.zzc;

/**
 * Conversions and checks of the connector that the measurement library (21.3.0) does not offer
 * as members of its own. The measurement service takes a conditional user property as a Bundle
 * with the keys of AppMeasurementSdk.ConditionalUserProperty.
 */
final class ConnectorUtils {
  /**
   * Private, so the class is used only through its static methods.
   */
  private ConnectorUtils() {
  }

  /**
   * Object fields go through putIfSet, so a null or unsupported value leaves its key out of the
   * bundle. The numeric and boolean fields are always written, zero and false included.
   */
  static Bundle toBundle(AnalyticsConnector.ConditionalUserProperty property) {
    Bundle bundle = new Bundle();
    putIfSet(bundle, AppMeasurementSdk.ConditionalUserProperty.ORIGIN, property.origin);
    putIfSet(bundle, AppMeasurementSdk.ConditionalUserProperty.NAME, property.name);
    putIfSet(bundle, AppMeasurementSdk.ConditionalUserProperty.VALUE, property.value);
    putIfSet(bundle, AppMeasurementSdk.ConditionalUserProperty.TRIGGER_EVENT_NAME, property.triggerEventName);
    // Written even when zero, so fromBundle cannot tell a zero timeout from an absent one; both
    // read back as 0.
    bundle.putLong(AppMeasurementSdk.ConditionalUserProperty.TRIGGER_TIMEOUT, property.triggerTimeout);
    putIfSet(bundle, AppMeasurementSdk.ConditionalUserProperty.TIMED_OUT_EVENT_NAME, property.timedOutEventName);
    putIfSet(bundle, AppMeasurementSdk.ConditionalUserProperty.TIMED_OUT_EVENT_PARAMS, property.timedOutEventParams);
    putIfSet(bundle, AppMeasurementSdk.ConditionalUserProperty.TRIGGERED_EVENT_NAME, property.triggeredEventName);
    putIfSet(bundle, AppMeasurementSdk.ConditionalUserProperty.TRIGGERED_EVENT_PARAMS, property.triggeredEventParams);
    bundle.putLong(AppMeasurementSdk.ConditionalUserProperty.TIME_TO_LIVE, property.timeToLive);
    putIfSet(bundle, AppMeasurementSdk.ConditionalUserProperty.EXPIRED_EVENT_NAME, property.expiredEventName);
    putIfSet(bundle, AppMeasurementSdk.ConditionalUserProperty.EXPIRED_EVENT_PARAMS, property.expiredEventParams);
    bundle.putLong(AppMeasurementSdk.ConditionalUserProperty.CREATION_TIMESTAMP, property.creationTimestamp);
    bundle.putBoolean(AppMeasurementSdk.ConditionalUserProperty.ACTIVE, property.active);
    bundle.putLong(AppMeasurementSdk.ConditionalUserProperty.TRIGGERED_TIMESTAMP, property.triggeredTimestamp);
    return bundle;
  }

  /**
   * Missing keys read back as null for the text, value and parameter fields, and as 0 or false for
   * the rest, matching what toBundle leaves out or writes.
   */
  static AnalyticsConnector.ConditionalUserProperty fromBundle(Bundle bundle) {
    AnalyticsConnector.ConditionalUserProperty property = new AnalyticsConnector.ConditionalUserProperty();
    property.origin = bundle.getString(AppMeasurementSdk.ConditionalUserProperty.ORIGIN);
    property.name = bundle.getString(AppMeasurementSdk.ConditionalUserProperty.NAME);
    // Read with get rather than a typed getter, so a String, Long or Double value keeps its type.
    property.value = bundle.get(AppMeasurementSdk.ConditionalUserProperty.VALUE);
    property.triggerEventName = bundle.getString(AppMeasurementSdk.ConditionalUserProperty.TRIGGER_EVENT_NAME);
    property.triggerTimeout = bundle.getLong(AppMeasurementSdk.ConditionalUserProperty.TRIGGER_TIMEOUT);
    property.timedOutEventName = bundle.getString(AppMeasurementSdk.ConditionalUserProperty.TIMED_OUT_EVENT_NAME);
    property.timedOutEventParams = bundle.getBundle(AppMeasurementSdk.ConditionalUserProperty.TIMED_OUT_EVENT_PARAMS);
    property.triggeredEventName = bundle.getString(AppMeasurementSdk.ConditionalUserProperty.TRIGGERED_EVENT_NAME);
    property.triggeredEventParams = bundle.getBundle(AppMeasurementSdk.ConditionalUserProperty.TRIGGERED_EVENT_PARAMS);
    property.timeToLive = bundle.getLong(AppMeasurementSdk.ConditionalUserProperty.TIME_TO_LIVE);
    property.expiredEventName = bundle.getString(AppMeasurementSdk.ConditionalUserProperty.EXPIRED_EVENT_NAME);
    property.expiredEventParams = bundle.getBundle(AppMeasurementSdk.ConditionalUserProperty.EXPIRED_EVENT_PARAMS);
    property.creationTimestamp = bundle.getLong(AppMeasurementSdk.ConditionalUserProperty.CREATION_TIMESTAMP);
    property.active = bundle.getBoolean(AppMeasurementSdk.ConditionalUserProperty.ACTIVE);
    property.triggeredTimestamp = bundle.getLong(AppMeasurementSdk.ConditionalUserProperty.TRIGGERED_TIMESTAMP);
    return property;
  }

  /** Origin and name must be ones the measurement library accepts for a user property. */
  static boolean isValid(AnalyticsConnector.ConditionalUserProperty property) {
    String origin = property.origin;
    String name = property.name;
    // A null origin or name returns false before either library check runs. The origin check runs
    // first, and the pair check runs only if it passes.
    return origin != null && name != null && zzc.zzd(origin) && zzc.zze(origin, name);
  }

  /** Crashlytics' app-exception events are marked as real-time ("_r"). */
  static void prepareEvent(String origin, String name, Bundle params) {
    // Any other origin or name leaves params untouched. When both match, params must be non-null,
    // and an existing "_r" entry is overwritten with 1.
    if ("clx".equals(origin) && "_ae".equals(name)) {
      params.putLong("_r", 1L);
    }
  }

  // A user property's value is a text, a whole number or a decimal one; event parameters are a Bundle.
  private static void putIfSet(Bundle bundle, String key, Object value) {
    // The types are checked in this order. A null value, or one of another type such as an Integer
    // or Boolean, matches no branch, and nothing is stored under the key.
    if (value instanceof String) {
      bundle.putString(key, (String) value);
    } else if (value instanceof Long) {
      bundle.putLong(key, (Long) value);
    } else if (value instanceof Double) {
      bundle.putDouble(key, (Double) value);
    } else if (value instanceof Bundle) {
      bundle.putBundle(key, (Bundle) value);
    }
  }
}
