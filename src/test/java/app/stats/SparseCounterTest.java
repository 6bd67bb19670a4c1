/*
 * Checks frame counting over a SparseIntArray that maps a frame duration to a number of frames.
 * With 2 frames at 10, 3 at 20 and 5 at 800, the counts are 10 in all, 8 above 16 and 5 above 700.
 */
package app.stats;

import static org.junit.Assert.assertEquals;

import android.util.SparseIntArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SparseCounterTest {

    @Test
    public void sumsTotalSlowAndFrozenFrames() {
        SparseIntArray frames = new SparseIntArray();
        frames.put(10, 2);
        frames.put(20, 3);
        frames.put(800, 5);
        SparseCounter.Counts counts = SparseCounter.computeCounts(new SparseIntArray[] {frames});
        assertEquals(10, counts.getTotal());
        assertEquals(8, counts.getAbove16());
        assertEquals(5, counts.getAbove700());

        // Subtraction goes field by field: 10 - 4 = 6, 8 - 3 = 5 and 5 - 0 = 5.
        SparseCounter.Counts since = counts.subtract(new SparseCounter.Counts(4, 3, 0));
        assertEquals(6, since.getTotal());
        assertEquals(5, since.getAbove16());
        assertEquals(5, since.getAbove700());
    }
}
