package com.google.common.util.concurrent;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

/**
 * Static helpers for completed futures and completion callbacks.
 */
public abstract class b_2 extends GwtFuturesCatchingSpecialization {

  /**
   * Registers a callback that receives the future's result or failure once the
   * future completes.
   */
  public static void a(ListenableFuture future, FutureCallback callback, Executor executor) {
    Preconditions.checkNotNull(callback);
    future.addListener(new a_2(future, callback), executor);
  }

  /** Returns the result of a future that must already be done. */
  public static Object b(Future future) throws ExecutionException {
    // Precondition: the future must be done, so the read below never waits for a result.
    Preconditions.checkState(future.isDone(), "Future was expected to be done: %s", future);
    return Uninterruptibles.getUninterruptibly(future);
  }

  private static final class a_2 implements Runnable {
    final Future l;
    final FutureCallback m;

    a_2(Future future, FutureCallback callback) {
      this.l = future;
      this.m = callback;
    }

    public void run() {
      Object value;
      try {
        // This runs only as a listener after the future completes, so the done check in b passes.
        value = b(l);
      } catch (ExecutionException e) {
        // The callback receives the underlying cause, not the ExecutionException wrapper.
        m.onFailure(e.getCause());
        return;
      } catch (RuntimeException e) {
        m.onFailure(e);
        return;
      } catch (Error e) {
        m.onFailure(e);
        return;
      }
      m.onSuccess(value);
    }

    @Override
    public String toString() {
      return MoreObjects.toStringHelper(this).addValue(m).toString();
    }
  }
}
