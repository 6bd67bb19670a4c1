package sdk;

import com.google.android.gms.internal.measurement.zzef;
import com.google.android.gms.measurement.api.AppMeasurementSdk;

/**
 * The measurement service's API (events, user properties, conditional user properties).
 */
public class MeasurementApi extends AppMeasurementSdk {
    public MeasurementApi(zzef measurement) {
        super(measurement);
    }

    public int getMaxUserPropertyCount(String origin) {
        return getMaxUserProperties(origin);
    }
}
