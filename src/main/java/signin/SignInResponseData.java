package signin;

import android.os.Parcel;
import android.os.Parcelable;

import accounts.AccountResponse;
import connection.ConnectionState;
import parcels.BaseParcelable;
import parcels.ParcelWriter;

/**
 * Passed to SignInCallbacks.onSignInResult. Either getter can return null when the parcel did not
 * carry that field.
 */
public final class SignInResponseData extends BaseParcelable {
    public static final Parcelable.Creator<SignInResponseData> CREATOR = new SignInResponseDataCreator();
    final int statusCode;
    private final ConnectionState connectionResult;
    private final AccountResponse signInAccount;

    SignInResponseData(int statusCode, ConnectionState connectionResult, AccountResponse signInAccount) {
        this.statusCode = statusCode;
        this.connectionResult = connectionResult;
        this.signInAccount = signInAccount;
    }

    public final ConnectionState getConnectionResult() {
        return this.connectionResult;
    }

    public final AccountResponse getSignInAccount() {
        return this.signInAccount;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        int start = ParcelWriter.beginObject(out);
        // The ids 1 to 3 written here must match the ones SignInResponseDataCreator checks.
        ParcelWriter.writeInt(out, 1, this.statusCode);
        ParcelWriter.writeParcelable(out, 2, this.connectionResult, flags, false);
        ParcelWriter.writeParcelable(out, 3, this.signInAccount, flags, false);
        ParcelWriter.finishObject(out, start);
    }
}
