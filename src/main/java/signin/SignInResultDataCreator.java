/*
 * Rebuilds a SignInResultData from a SafeParcel using the ids it is written with: 1 is the result
 * code, 2 the flags, and 3 an Intent made through Intent.CREATOR. Reading stops at the end offset
 * from validateObjectHeader, unknown ids are skipped, and any field not present keeps its default
 * of 0 or null.
 */
package signin;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class SignInResultDataCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int resultCode = 0;
        Intent intent = null;
        int flags = 0;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    resultCode = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    flags = SafeParcelReader.readInt(parcel, header);
                    break;
                case 3:
                    intent = (Intent) SafeParcelReader.createParcelable(parcel, header, Intent.CREATOR);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Verifies that the loop ended exactly at the object's end before the object is created.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new SignInResultData(resultCode, flags, intent);
    }

    @Override
    public final Object[] newArray(int size) {
        return new SignInResultData[size];
    }
}
