/*
 * Receives sign-in callbacks over Binder and turns them into method calls. dispatchTransaction
 * switches on the transaction code. Each known code reads its arguments from the parcel in order
 * and calls ParcelCodec.ensureFullyRead, and every one of them answers with writeNoException.
 * Subclasses supply onSignInResult.
 */
package signin;

import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;

import binder.BinderStubBase;
import binder.ParcelCodec;

public abstract class SignInCallbacksStub extends BinderStubBase implements SignInCallbacks {
    public SignInCallbacksStub() {
        // The interface descriptor handed to the base class; it has to equal the name the other
        // side uses for this callback interface.
        super("com.google.android.gms.signin.internal.ISignInCallbacks");
    }

    // Only transaction 8 is forwarded; the other callbacks are read and ignored
    @Override
    protected final boolean dispatchTransaction(int code, Parcel parcel, Parcel reply, int flags) {
        switch (code) {
            // Code 3 carries a ConnectionResult followed by a SignInResultData, and the reads must
            // follow the sender's write order.
            case 3:
                ConnectionResult connectionResult = (ConnectionResult) ParcelCodec.readParcelable(parcel, ConnectionResult.CREATOR);
                SignInResultData signInResultData = (SignInResultData) ParcelCodec.readParcelable(parcel, SignInResultData.CREATOR);
                ParcelCodec.ensureFullyRead(parcel);
                break;
            // Codes 4 and 6 each carry a single Status.
            case 4:
                Status status = (Status) ParcelCodec.readParcelable(parcel, Status.CREATOR);
                ParcelCodec.ensureFullyRead(parcel);
                break;
            case 6:
                Status status2 = (Status) ParcelCodec.readParcelable(parcel, Status.CREATOR);
                ParcelCodec.ensureFullyRead(parcel);
                break;
            // Code 7 carries a Status and then a GoogleSignInAccount.
            case 7:
                Status status3 = (Status) ParcelCodec.readParcelable(parcel, Status.CREATOR);
                GoogleSignInAccount account = (GoogleSignInAccount) ParcelCodec.readParcelable(parcel, GoogleSignInAccount.CREATOR);
                ParcelCodec.ensureFullyRead(parcel);
                break;
            case 8:
                SignInResponseData signInResponseData = (SignInResponseData) ParcelCodec.readParcelable(parcel, SignInResponseData.CREATOR);
                // ensureFullyRead runs before onSignInResult, so the subclass is called only after
                // the whole parcel has been read.
                ParcelCodec.ensureFullyRead(parcel);
                onSignInResult(signInResponseData);
                break;
            case 9:
                ScopeListData scopeListData = (ScopeListData) ParcelCodec.readParcelable(parcel, ScopeListData.CREATOR);
                ParcelCodec.ensureFullyRead(parcel);
                break;
            default:
                // Unknown codes return false, and no reply is written for them.
                return false;
        }
        // Every handled code, including those whose data is discarded, reports success to the
        // caller.
        reply.writeNoException();
        return true;
    }
}
