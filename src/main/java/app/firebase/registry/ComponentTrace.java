package app.firebase.registry;

import android.os.Trace;

/**
 * Marks the creation of a component as a named section of the system trace.
 */
final class ComponentTrace {
    private ComponentTrace() {
    }

    static void push(String name) {
        Trace.beginSection(name);
    }

    static void pop() {
        Trace.endSection();
    }
}
