package app.firebase.registry;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.ComponentRegistrarProcessor;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps each named component's factory so its creation is pushed onto ComponentTrace; order and
 * unnamed components pass through as is.
 */
public class TracingComponentRegistrar implements ComponentRegistrarProcessor {
    private static Object invokeTraced(String name, Component component, ComponentContainer container) {
        try {
            ComponentTrace.push(name);
            return component.getFactory().create(container);
        } finally {
            ComponentTrace.pop();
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
