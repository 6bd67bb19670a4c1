/*
 * Checks that the resource reports its array's length as its size and that construction with a
 * null array throws NullPointerException.
 */
package bytes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class ByteArrayResourceTest {

    @Test
    public void reportsTheSizeOfItsBytes() {
        assertEquals(5, new ByteArrayResource(new byte[5]).getSize());
        assertThrows(NullPointerException.class, () -> new ByteArrayResource(null));
    }
}
