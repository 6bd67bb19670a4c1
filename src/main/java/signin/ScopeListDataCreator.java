/*
 * Reads a ScopeListData back field by field until the end offset from validateObjectHeader. Id 1
 * becomes the scope list, id 2 becomes the account name, and other ids are skipped, so a missing
 * field stays null.
 */
package signin;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.ArrayList;

public final class ScopeListDataCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String accountName = null;
        ArrayList scopes = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId != 1) {
                if (fieldId != 2) {
                    SafeParcelReader.skipUnknownField(parcel, header);
                } else {
                    accountName = SafeParcelReader.createString(parcel, header);
                }
            } else {
                scopes = SafeParcelReader.createStringList(parcel, header);
            }
        }
        // Throws if reading ended anywhere other than the declared end; no object is built in that
        // case.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new ScopeListData(scopes, accountName);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ScopeListData[size];
    }
}
