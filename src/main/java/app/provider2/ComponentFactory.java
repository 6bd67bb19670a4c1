package app.provider2;

import android.content.Context;

import f5.r_2;

// Entregar componentes basados en el contexto actual
public abstract class ComponentFactory {

    // Factory por valor: mismo resultado en cada resolucion
    public static f5.c_2 byKeys(String key, String value) {
        return f5.c_2.l(Tag.of(key, value), Tag.class);
    }

    // Factory por contexto: el valor se resuelve con el contexto disponible al crear el componente en tiempo de ejecucion
    public static f5.c_2 withResolver(String key, TagResolver resolver) {

        return f5.c_2.m(Tag.class)
                .b(r_2.l(Context.class))
                .f(container -> resolve(key, resolver, container))
                .d();
    }

    private static Tag resolve(String key, TagResolver resolver, f5.e_2 container) {
        // The Context is looked up from the container on each resolution and reaches the resolver
        // typed as Object.
        return Tag.of(key, resolver.resolveName((Context) container.a(Context.class)));
    }

    public interface TagResolver {
        /**
         * Returns the value paired with the key in the resulting Tag.
         */
        String resolveName(Object context);
    }
}
