/*
 * Rebuilds an AccountAccessRequest from a SafeParcel: validateObjectHeader gives the end offset,
 * and the loop reads one field header at a time until it gets there. Field 1 sets requestVersion,
 * field 2 builds the account through AccountRequest.CREATOR, and other ids are skipped. Fields may
 * therefore arrive in any order, and absent ones stay 0 or null.
 */
package signin;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import accounts.AccountRequest;

public final class AccountAccessRequestCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        AccountRequest account = null;
        int requestVersion = 0;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId != 1) {
                if (fieldId != 2) {
                    SafeParcelReader.skipUnknownField(parcel, header);
                } else {
                    account = (AccountRequest) SafeParcelReader.createParcelable(parcel, header, AccountRequest.CREATOR);
                }
            } else {
                requestVersion = SafeParcelReader.readInt(parcel, header);
            }
        }
        // Checks that reading stopped exactly at the object's end offset before the result is
        // built.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new AccountAccessRequest(requestVersion, account);
    }

    @Override
    public final Object[] newArray(int size) {
        // Required by Parcelable.Creator for typed arrays; every entry starts as null.
        return new AccountAccessRequest[size];
    }
}
