package events;

import com.google.firebase.events.EventHandler;

import java.util.concurrent.Executor;

/**
 * Delivers the events of one type to a handler, on the given executor.
 */
public interface EventSubscriber {
    void subscribe(Class type, Executor executor, EventHandler handler);
}
