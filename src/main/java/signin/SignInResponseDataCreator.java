/*
 * Decodes a SignInResponseData from a SafeParcel. The loop runs from the current position to the
 * end offset returned by validateObjectHeader and dispatches on each field id. Id 1 is the status
 * code, id 2 a ConnectionResult made through its CREATOR, id 3 an AccountResponse made through its
 * CREATOR, and anything else is skipped. Fields may come in any order; a missing status stays 0
 * and missing objects stay null.
 */
package signin;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import accounts.AccountResponse;

public final class SignInResponseDataCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        ConnectionResult connectionResult = null;
        AccountResponse signInAccount = null;
        int statusCode = 0;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId != 1) {
                if (fieldId != 2) {
                    if (fieldId != 3) {
                        SafeParcelReader.skipUnknownField(parcel, header);
                    } else {
                        signInAccount = (AccountResponse) SafeParcelReader.createParcelable(parcel, header, AccountResponse.CREATOR);
                    }
                } else {
                    connectionResult = (ConnectionResult) SafeParcelReader.createParcelable(parcel, header, ConnectionResult.CREATOR);
                }
            } else {
                statusCode = SafeParcelReader.readInt(parcel, header);
            }
        }
        // The object is constructed only after ensureAtEnd confirms that the read finished at the
        // declared end.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new SignInResponseData(statusCode, connectionResult, signInAccount);
    }

    @Override
    public final Object[] newArray(int size) {
        return new SignInResponseData[size];
    }
}
