/*
 * Checks that the registrar wrapper replaces each named Firebase component with a new component of
 * the same name whose factory still yields the original value, while a component without a name
 * passes through as the very same object.
 */
package app.firebase.registry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TracingComponentRegistrarTest {

    @Test
    public void wrapsTheFactoryOfEachNamedComponent() throws Exception {
        Component<String> named = Component.builder(String.class).name("greeting").factory(c -> "hola").build();
        Component<Integer> unnamed = Component.of(Integer.class, 7);
        ComponentRegistrar registrar = () -> Arrays.asList(named, unnamed);

        List<Component<?>> processed = new TracingComponentRegistrar().processRegistrar(registrar);

        // The returned list keeps the registrar's order, so index 0 is the named component and
        // index 1 the unnamed one.
        assertNotSame(named, processed.get(0));
        assertEquals("greeting", processed.get(0).getName());
        assertEquals("hola", processed.get(0).getFactory().create(null));
        assertSame(unnamed, processed.get(1));
    }
}
