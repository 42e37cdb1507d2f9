/*
 * Compares int arrays lexicographically, element by element, and a shorter array that is a prefix
 * of the longer sorts first; one shared instance serves all callers.
 */
package com.quavaza.core;

import java.util.Comparator;

public class IntArrayComparator implements Comparator {

    // Keep one instance of this class - no instance variables so state and thread safety not an issue
    private static IntArrayComparator instance;

    private IntArrayComparator() {

    }

    /**
     * Synchronized lazy creation, so every caller gets the same instance even when the first calls
     * race.
     */
    public static synchronized IntArrayComparator getInstance() {
        if (instance == null) {
            instance = new IntArrayComparator();
            return instance;
        } else {
            return instance;
        }
    }

    /**
     * Wraps each int in its own one-element array so plain values can be sorted with this
     * comparator: {5, 2} becomes {{5}, {2}}.
     */
    public static int[][] toIntArrays(int[] oneDimen) {
        int[][] twoDimen = new int[oneDimen.length][];
        for (int i = 0; i < oneDimen.length; i++) {
            twoDimen[i] = new int[1];
            twoDimen[i][0] = oneDimen[i];
        }
        return twoDimen;
    }

    public int compare(Object first, Object second) {
        if (first instanceof int[] && second instanceof int[]) {
            boolean done = false;
            int position = 0;
            int compareResult = 0;
            while (!done) {
                int[] firstArray = (int[])first;
                int[] secondArray = (int[])second;
                if (firstArray.length == position && secondArray.length == position) {
                    done = true;
                    compareResult = 0;
                } else {
                    // Running out first means a prefix: {1, 2} against {1, 2, 0} gives -1.
                    if (firstArray.length == position) {
                        done = true;
                        compareResult = -1;
                    } else if (secondArray.length == position) {
                        done = true;
                        compareResult = 1;
                    } else {
                        if (firstArray[position] < secondArray[position]) {
                            done = true;
                            compareResult = -1;
                        } else if (firstArray[position] == secondArray[position]) {
                            position++;
                            // On equal, go to next level
                        } else {
                            done = true;
                            compareResult = 1;
                        }
                    }
                }

            }
            return compareResult;
        } else {
            // The arguments are not both int arrays: null sorts last, and two non-null values are
            // treated as equal.
            if (first == null && second == null) {
                return 0;
            } else if (first == null) {
                return 1;
            } else if (second == null) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    public void finalize() {
    }

}
