/*
 * Sorts an object array in place by insertion, walking left from each element to find its slot and
 * shifting the larger elements right.
 */
package com.quavaza.core;

import java.util.Comparator;

public class ArraySorter {

    /**
     * Insertion sort.
     *
     * @param values Objects to sort.
     * @param comparator Compare the objects.
     */
    public static void insertionSort(Object[] values, Comparator comparator) {
        for (int i = 1; i < values.length; i++) {
            int k = i - 1;
            // Stops at an element not greater than values[i], so equal elements keep their order.
            while (k >= 0 && comparator.compare(values[i], values[k]) < 0)
                k--;
            if (k < (i - 1)) {
                Object value = values[i];
                for (int j = i; j > (k + 1); j--) {
                    values[j] = values[j - 1];
                }
                values[k + 1] = value;
            }
        }
    }

}
