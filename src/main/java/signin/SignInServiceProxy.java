/*
 * Client side of the sign-in service binder. signIn writes the request and then the callback
 * interface into a data parcel from obtainData and sends it as transaction 12.
 */
package signin;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import binder.ParcelCodec;
import binder.ServiceProxyBase;

public final class SignInServiceProxy extends ServiceProxyBase {
    SignInServiceProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.signin.internal.ISignInService");
    }

    public final void signIn(AccountAccessRequest request, SignInCallbacks callbacks) throws RemoteException {
        Parcel parcel = obtainData();
        ParcelCodec.writeParcelable(parcel, request);
        // The request comes first and the callbacks second, because the service reads the
        // arguments in that order.
        ParcelCodec.writeInterface(parcel, callbacks);
        sendTransaction(12, parcel);
    }
}
