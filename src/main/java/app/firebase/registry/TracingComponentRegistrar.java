package app.firebase.registry;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.ComponentRegistrarProcessor;
import com.google.firebase.tracing.FirebaseTrace;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps each named component's factory so its creation is pushed onto FirebaseTrace; order and
 * unnamed components pass through as is.
 */
public class TracingComponentRegistrar implements ComponentRegistrarProcessor {
    private static Object invokeTraced(String name, Component component, ComponentContainer container) {
        try {
            FirebaseTrace.pushTrace(name);
            return component.getFactory().create(container);
        } finally {
            FirebaseTrace.popTrace();
        }
    }


    @Override
    public List processRegistrar(ComponentRegistrar componentRegistrar) {
        ArrayList processed = new ArrayList();
        for (Component component : componentRegistrar.getComponents()) {
            String name = component.getName();
            if (name != null) {
                // Wrap named components so their creation is traced
                final Component original = component;
                component = original.withFactory(container -> invokeTraced(name, original, container));
            }
            processed.add(component);
        }
        return processed;
    }

}
