/*
 * Result of a sign-in call: an int status code, a ConnectionResult and the signed-in account.
 * writeToParcel stores them as SafeParcel fields 1, 2 and 3, which SignInResponseDataCreator reads
 * back. SignInCallbacksStub decodes one in transaction 8 and passes it to onSignInResult. Only the
 * connection result and the account have getters; statusCode can be reached only from within this
 * package.
 */
package signin;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import accounts.AccountResponse;

public final class SignInResponseData extends AbstractSafeParcelable {
    public static final Parcelable.Creator<SignInResponseData> CREATOR = new SignInResponseDataCreator();
    final int statusCode;
    private final ConnectionResult connectionResult;
    private final AccountResponse signInAccount;

    SignInResponseData(int statusCode, ConnectionResult connectionResult, AccountResponse signInAccount) {
        this.statusCode = statusCode;
        this.connectionResult = connectionResult;
        this.signInAccount = signInAccount;
    }

    public final ConnectionResult getConnectionResult() {
        return this.connectionResult;
    }

    public final AccountResponse getSignInAccount() {
        return this.signInAccount;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(out);
        SafeParcelWriter.writeInt(out, 1, this.statusCode);
        SafeParcelWriter.writeParcelable(out, 2, this.connectionResult, flags, false);
        // A null connectionResult or signInAccount is left out because writeNull is false, and the
        // reader then keeps it null.
        SafeParcelWriter.writeParcelable(out, 3, this.signInAccount, flags, false);
        SafeParcelWriter.finishObjectHeader(out, start);
    }
}
