/*
 * Sends a sign-in request through SignInServiceProxy to a local Binder standing in for the
 * service, which unpacks it with ParcelCodec and answers by calling the callbacks binder it was
 * given. Everything runs in one process, so the asserts see both the request the service read and
 * the response the callbacks stub decoded.
 */
package signin;

import static org.junit.Assert.assertEquals;

import android.accounts.Account;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.common.ConnectionResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import accounts.AccountRequest;
import accounts.AccountResponse;
import binder.ParcelCodec;

/** A sign-in request goes to the service, whose answer comes back through the callbacks. */
@RunWith(RobolectricTestRunner.class)
public class SignInParcelTest {

    @Test
    public void requestAndResponseCrossTheBinder() throws Exception {
        AccountAccessRequest[] received = new AccountAccessRequest[1];
        SignInResponseData[] answered = new SignInResponseData[1];
        // the service: reads the request and answers on transaction 8 of the callbacks it was given
        Binder service = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // The proxy must write this interface token first, or enforceInterface throws.
                data.enforceInterface("com.google.android.gms.signin.internal.ISignInService");
                received[0] = (AccountAccessRequest) ParcelCodec.readParcelable(data, AccountAccessRequest.CREATOR);
                // Reads follow the proxy's write order: the request parcelable, then the callbacks
                // binder.
                IBinder callbacks = data.readStrongBinder();
                Parcel answer = Parcel.obtain();
                answer.writeInterfaceToken("com.google.android.gms.signin.internal.ISignInCallbacks");
                ParcelCodec.writeParcelable(answer, new SignInResponseData(1,
                        new ConnectionResult(0), new AccountResponse(new Account("ana@example.com", "com.google"))));
                // Rewinding to 0 lets the callbacks stub read the parcel from its token.
                answer.setDataPosition(0);
                try {
                    // Transaction 8 is the code the stub turns into onSignInResult; being a local
                    // binder, it runs inside this call.
                    callbacks.transact(8, answer, Parcel.obtain(), 0);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
                // writeNoException marks the reply as a normal return.
                reply.writeNoException();
                return true;
            }
        };
        SignInCallbacksStub callbacks = new SignInCallbacksStub() {
            @Override
            public void onSignInResult(SignInResponseData response) {
                answered[0] = response;
            }
        };

        new SignInServiceProxy(service).signIn(
                new AccountAccessRequest(2, new AccountRequest(new Account("ana@example.com", "com.google"))), callbacks);

        assertEquals(2, received[0].requestVersion);
        assertEquals("ana@example.com", received[0].account.getAccount().name);
        assertEquals(1, answered[0].statusCode);
        assertEquals(0, answered[0].getConnectionResult().getErrorCode());
        assertEquals("ana@example.com", answered[0].getSignInAccount().getAccount().name);
    }
}
