/*
 * Callback through which a decoded sign-in response reaches its receiver.
 */
package signin;

import android.os.IInterface;

public interface SignInCallbacks extends IInterface {
    void onSignInResult(SignInResponseData signInResponseData);
}
