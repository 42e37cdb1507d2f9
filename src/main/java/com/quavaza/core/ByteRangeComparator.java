/*
 * Orders two slices of byte arrays lexicographically, with bytes read as unsigned values; the
 * result is -1, 0 or 1.
 */
package com.quavaza.core;

public class ByteRangeComparator {

    /**Compares two byte ranges as unsigned bytes; a range that is a prefix of the other sorts first, null sorts last.
     * Ranges are clamped to the array ends.**/
    public static int compareByteRanges(byte[] first, int start, int length, byte[] second, int secondStart, int secondLength) {
        int compareResult = 0;
        if (first == null && second == null) {
            return 0;
        }
        if (first == null) {
            return 1;
        }
        if (second == null) {
            return -1;
        }
        boolean done = false;
        // Clamps each end index to the array's last element; a start past the end leaves an empty
        // range, which sorts before any nonempty one.
        int end = Math.min((start + length) - 1, first.length - 1);
        int secondEnd = Math.min((secondStart + secondLength) - 1, second.length - 1);
        int offset = 0;
        while (!done) {
            // Treat numbers as unsigned
            if (end >= start + offset || secondEnd >= secondStart + offset) {
                // The first range ran out first, so as a prefix of the second it sorts first.
                if (start + offset > end) {
                    done = true;
                    compareResult = -1;
                } else if (secondStart + offset > secondEnd) {
                    done = true;
                    compareResult = 1;
                } else {
                    // Adding 256 turns a negative byte into its unsigned value, so -1 becomes 255
                    // and sorts after 127.
                    int firstByte = first[start + offset];
                    if (firstByte < 0) {
                        firstByte += 256;
                    }
                    int secondByte = second[secondStart + offset];
                    if (secondByte < 0) {
                        secondByte += 256;
                    }
                    if (firstByte < secondByte) {
                        done = true;
                        compareResult = -1;
                    } else {
                        if (firstByte == secondByte) {
                            offset++;
                        } else {
                            done = true;
                            compareResult = 1;
                        }
                    }
                }
            } else {
                done = true;
                compareResult = 0;
            }
        }
        return compareResult;
    }

    public void finalize()    {
    }

}
