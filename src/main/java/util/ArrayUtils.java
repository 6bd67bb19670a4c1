/*
 * Linear search of an int array; an empty array gives false.
 */
package util;

/**
 * Array lookups.
 */
public class ArrayUtils {

    public static boolean contains(int[] array, int value) {
        for (int item : array) {
            if (item == value) {
                return true;
            }
        }
        return false;
    }
}
