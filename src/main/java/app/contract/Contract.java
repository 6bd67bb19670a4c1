/*
 * Combines the base contract and callback roles, exposing a listener and a two-argument apply.
 */
package app.contract;

import app.callback.Callback;

public interface Contract extends BaseContract, Callback {
    interface Listener extends BaseListener, Callback {

    }

    Listener getListener();

    Object apply(Object first, Object second);
}
