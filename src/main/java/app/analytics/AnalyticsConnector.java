package app.analytics;

import android.os.Bundle;

import com.google.firebase.analytics.connector.AnalyticsConnector.AnalyticsConnectorListener;

import java.util.List;
import java.util.Map;

/**
 * What other Firebase libraries may do with analytics: log events, set user properties and
 * listen for the events of their origin.
 */
public interface AnalyticsConnector {
  Map getUserProperties(boolean conditional);

  List getConditionalUserProperties(String origin, String prefix);

  void setUserProperty(String origin, String name, Object value);

  void clearConditionalUserProperty(String origin, String name, Bundle bundle);

  void setConditionalUserProperty(ConditionalUserProperty value);

  void logEvent(String origin, String name, Bundle params);

  ConnectorHandle registerListener(String origin, ConnectorListener listener);

  int getMaxUserPropertyCount(String origin);

  /**
   * A user property set when a condition is met, held in the Bundle form the measurement service
   * takes (keys of AppMeasurementSdk.ConditionalUserProperty).
   */
  class ConditionalUserProperty {
    public final Bundle values;

    public ConditionalUserProperty(Bundle values) {
      this.values = values;
    }
  }

  /** Returned for a registered listener. */
  interface ConnectorHandle {
  }

  /** Receives the messages of a registered origin. */
  interface ConnectorListener extends AnalyticsConnectorListener {
  }
}
