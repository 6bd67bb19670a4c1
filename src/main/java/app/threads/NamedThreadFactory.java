/*
 * Creates threads through the JVM default factory. Each thread gets the same fixed name, and each
 * task is wrapped so its priority is set when it starts.
 */
package app.threads;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import com.google.android.gms.common.internal.Preconditions;

public class NamedThreadFactory implements ThreadFactory {
  private final ThreadFactory defaultFactory = Executors.defaultThreadFactory();
  private final String threadName;

  public NamedThreadFactory(String threadName) {
    Preconditions.checkNotNull(threadName, "Name must not be null");
    this.threadName = threadName;
  }

  @Override
  public final Thread newThread(Runnable runnable) {
    PriorityRunnable priorityRunnable = new PriorityRunnable(runnable, 0);
    Thread firebaseThread = defaultFactory.newThread(priorityRunnable);
    // Every thread from one factory shares this name, so the name doesn't tell threads apart.
    firebaseThread.setName(threadName);
    return firebaseThread;
  }
}
