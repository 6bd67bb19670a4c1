package signin;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class SignInResultDataCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.u(parcel);
        int resultCode = 0;
        Intent intent = null;
        int flags = 0;
        // Fields are read until the position reaches end. A field that never appears keeps its
        // default of 0 or null.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.n(parcel);
            switch (SafeParcelReader.i(header)) {
                case 1:
                    resultCode = SafeParcelReader.p(parcel, header);
                    break;
                case 2:
                    flags = SafeParcelReader.p(parcel, header);
                    break;
                case 3:
                    intent = (Intent) SafeParcelReader.c(parcel, header, Intent.CREATOR);
                    break;
                // Ids other than 1 to 3 go to this branch, so extra fields from the sender do not
                // stop parsing.
                default:
                    SafeParcelReader.t(parcel, header);
                    break;
            }
        }
        SafeParcelReader.h(parcel, end);
        return new SignInResultData(resultCode, flags, intent);
    }

    @Override
    public final Object[] newArray(int i) {
        return new SignInResultData[i];
    }
}
