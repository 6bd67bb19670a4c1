/*
 * Checks that the factory gives each new thread the given name and that the task runs on that
 * thread. The one-element array lets the lambda store the name it saw, and join makes that write
 * visible before the assert.
 */
package app.threads;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NamedThreadFactoryTest {

    @Test
    public void namesItsThreadsAndRunsTheTask() throws InterruptedException {
        String[] ranOn = new String[1];
        Thread thread = new NamedThreadFactory("reservas-io").newThread(() -> ranOn[0] = Thread.currentThread().getName());
        assertEquals("reservas-io", thread.getName());
        thread.start();
        thread.join();
        assertEquals("reservas-io", ranOn[0]);
    }
}
