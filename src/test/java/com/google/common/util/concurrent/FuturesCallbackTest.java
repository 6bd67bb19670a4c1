/*
 * Checks that FuturesHelper.addCallback passes a future's value to onSuccess and its exception to
 * onFailure. With the direct executor each callback runs inside set or setException, so the shared
 * list already holds the value, then the cause, when the asserts run.
 */
package com.google.common.util.concurrent;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class FuturesCallbackTest {

    @Test
    public void callsBackWithTheResultOrTheCause() {
        List<Object> calls = new ArrayList<>();
        FutureCallback<Object> callback = new FutureCallback<Object>() {
            public void onSuccess(Object result) { calls.add(result); }
            public void onFailure(Throwable t) { calls.add(t); }
        };
        SettableFuture<String> ok = SettableFuture.create();
        FuturesHelper.addCallback(ok, callback, MoreExecutors.directExecutor());
        ok.set("hecho");
        SettableFuture<String> failed = SettableFuture.create();
        FuturesHelper.addCallback(failed, callback, MoreExecutors.directExecutor());
        IllegalStateException cause = new IllegalStateException("sin plazas");
        failed.setException(cause);

        assertEquals("hecho", calls.get(0));
        assertEquals(cause, calls.get(1));
    }
}
