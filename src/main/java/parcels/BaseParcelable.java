package parcels;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

/**
 * Base of the parcelables written field by field with ParcelWriter; describeContents() is 0.
 */
public abstract class BaseParcelable extends AbstractSafeParcelable {
}
