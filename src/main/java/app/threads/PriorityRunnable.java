/*
 * Wraps a task so the running thread's Android priority is set to 0 before the task runs.
 */
package app.threads;

final class PriorityRunnable implements Runnable {
  private final Runnable delegate;

  public PriorityRunnable(Runnable delegate, int priority) {
    this.delegate = delegate;
  }

  @Override
  public final void run() {
    android.os.Process.setThreadPriority(0);
    delegate.run();
  }
}
