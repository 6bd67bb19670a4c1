package signin;

import android.os.Parcel;
import android.os.Parcelable;

import accounts.AccountRequest;
import parcels.BaseParcelable;
import parcels.ParcelWriter;

/**
 * Serialized with requestVersion as field 1 and account as field 2; AccountAccessRequestCreator
 * relies on these ids.
 */
public final class AccountAccessRequest extends BaseParcelable {
    public static final Parcelable.Creator<AccountAccessRequest> CREATOR = new AccountAccessRequestCreator();
    final AccountRequest account;
    final int requestVersion;

    AccountAccessRequest(int requestVersion, AccountRequest account) {
        this.requestVersion = requestVersion;
        this.account = account;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int start = ParcelWriter.beginObject(out);
        ParcelWriter.writeInt(out, 1, this.requestVersion);
        ParcelWriter.writeParcelable(out, 2, this.account, flags, false);
        ParcelWriter.finishObject(out, start);
    }
}
