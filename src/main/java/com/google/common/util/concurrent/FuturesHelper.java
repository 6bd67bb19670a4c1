package com.google.common.util.concurrent;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

/**
 * Static helpers for completed futures and completion callbacks.
 */
public abstract class FuturesHelper extends GwtFuturesCatchingSpecialization {

  /**
   * Registers a callback that receives the future's result or failure once the
   * future completes.
   */
  public static void addCallback(ListenableFuture future, FutureCallback callback, Executor executor) {
    Preconditions.checkNotNull(callback);
    future.addListener(new CallbackListener(future, callback), executor);
  }

  /** Returns the result of a future that must already be done. */
  public static Object getDone(Future future) throws ExecutionException {
    // Precondition: the future must be done, so the read below never waits for a result.
    Preconditions.checkState(future.isDone(), "Future was expected to be done: %s", future);
    return Uninterruptibles.getUninterruptibly(future);
  }

  private static final class CallbackListener implements Runnable {
    final Future future;
    final FutureCallback callback;

    CallbackListener(Future future, FutureCallback callback) {
      this.future = future;
      this.callback = callback;
    }

    public void run() {
      Object value;
      try {
        // This runs only as a listener after the future completes, so the done check in getDone
        // passes.
        value = getDone(future);
      } catch (ExecutionException e) {
        // The callback receives the underlying cause, not the ExecutionException wrapper.
        callback.onFailure(e.getCause());
        return;
      } catch (RuntimeException e) {
        callback.onFailure(e);
        return;
      } catch (Error e) {
        callback.onFailure(e);
        return;
      }
      callback.onSuccess(value);
    }

    @Override
    public String toString() {
      return MoreObjects.toStringHelper(this).addValue(callback).toString();
    }
  }
}
