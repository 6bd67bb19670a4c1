package app.provider2;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;

// Entregar componentes basados en el contexto actual
public abstract class ComponentFactory {

    // Factory por valor: mismo resultado en cada resolucion
    public static Component byKeys(String key, String value) {
        return Component.intoSet(Tag.of(key, value), Tag.class);
    }

    // Factory por contexto: el valor se resuelve con el contexto disponible al crear el componente en tiempo de ejecucion
    public static Component withResolver(String key, TagResolver resolver) {

        return Component.intoSetBuilder(Tag.class)
                .add(Dependency.required(Context.class))
                .factory(container -> resolve(key, resolver, container))
                .build();
    }

    private static Tag resolve(String key, TagResolver resolver, ComponentContainer container) {
        // The Context is looked up from the container on each resolution and reaches the resolver
        // typed as Object.
        return Tag.of(key, resolver.resolveName((Context) container.get(Context.class)));
    }

    public interface TagResolver {
        /**
         * Returns the value paired with the key in the resulting Tag.
         */
        String resolveName(Object context);
    }
}
