/*
 * Holds a request version and an account request for the sign-in service and writes them as a
 * SafeParcel object, with field 1 as the version int and field 2 as the account.
 * AccountAccessRequestCreator reads the same field ids back, and SignInServiceProxy.signIn sends
 * an instance across the binder.
 */
package signin;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import accounts.AccountRequest;

public final class AccountAccessRequest extends AbstractSafeParcelable {
    public static final Parcelable.Creator<AccountAccessRequest> CREATOR = new AccountAccessRequestCreator();
    final AccountRequest account;
    final int requestVersion;

    AccountAccessRequest(int requestVersion, AccountRequest account) {
        this.requestVersion = requestVersion;
        this.account = account;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(out);
        SafeParcelWriter.writeInt(out, 1, this.requestVersion);
        // The final false means a null account is left out rather than written, so the reader then
        // keeps account as null.
        SafeParcelWriter.writeParcelable(out, 2, this.account, flags, false);
        SafeParcelWriter.finishObjectHeader(out, start);
    }
}
