/*
 * Tallies counts held in a SparseIntArray keyed by int into a total plus the sums for keys above
 * 16 and above 700, and lets one such tally be subtracted from another field by field.
 */
package app.stats;

import android.util.SparseIntArray;

public abstract class SparseCounter {

    // Sums the values of the first array: all of them, those with key above 16 and those with key above 700
    public static Counts computeCounts(SparseIntArray[] data) {
        int total = 0;
        int above16 = 0;
        int above700 = 0;

        // A null argument or a null first element gives all-zero counts; a zero-length argument
        // throws ArrayIndexOutOfBoundsException at data[0].
        if (data != null) {
            SparseIntArray array = data[0];

            if (array != null) {
                for (int i=0 ; i<array.size() ; i++) {
                    int key = array.keyAt(i);
                    int count = array.valueAt(i);

                    total += count;

                    // The thresholds nest: key 800 with count 5 adds 5 to all three sums, while
                    // key 16 adds only to total.
                    if (key > 16) {
                        above16 += count;
                    }

                    if (key > 700) {
                        above700 += count;
                    }
                }
            }
        }

        return new Counts(total, above16, above700);
    }

    public static class Counts {
        int total;
        int above16;
        int above700;

        public Counts(int total, int above16, int above700) {
            this.total = total;
            this.above16 = above16;
            this.above700 = above700;
        }

        /**
         * Returns a new Counts that is this minus the argument in each field; a field goes
         * negative when the argument's is larger.
         */
        public Counts subtract(Counts counts) {
            return new Counts(
                    total - counts.getTotal(),
                    above16 - counts.getAbove16(),
                    above700 - counts.getAbove700()
            );
        }

        public int getAbove700() {
            return above700;
        }

        public int getAbove16() {
            return above16;
        }

        public int getTotal() {
            return total;
        }
    }
}
