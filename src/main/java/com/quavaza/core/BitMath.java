/*
 * Small integer helpers for rounding up divisions and bit counts, and for finding the highest set
 * bit of a positive int.
 */
package com.quavaza.core;

import com.quavaza.data.compression.PositiveIntegersCompressor;

public class BitMath {

    /** Round up to the next int. **/
    public static int ceilToInt(double value) {
        // The cast truncates toward zero, so 2.3 gives 2 and then 3, while -1.5 gives -1, which is
        // already the ceiling.
        int truncated = (int) value;
        if (value > truncated) {
            return truncated + 1;
        }
        return truncated;
    }

    public static int bytesForBits(int bits) {
        // Divides by 8 and adds one for a partial byte: 13 bits gives 1 with remainder 5, so 2
        // bytes.
        int bytes = bits >> 3;
        int remainder = bits & 7;
        if (remainder != 0)
            bytes++;
        return bytes;
    }

    public static int ceilDivide(int dividend, int divisor) {
        int quotient = dividend / divisor;
        if (dividend % divisor != 0) {
            return quotient + 1;
        }
        return quotient;
    }

    /** Get 0-based index of highest bit in n, or -1 if n is not positive. */
    public static int highestBitIndex(int n) {
        if (n <= 0) {
            return -1;
        }
        // Starts the scan lower for small n: below 64 no bit above 5 can be set, and below 1024
        // none above 9.
        int startBit = 31;
        if (n < 64) {
            startBit = 5;
        } else if (n < 1024) {
            startBit = 9;
        }
        boolean found = false;
        int index = -1;
        for (int i=startBit; !found && i >= 0; i--) {
            if ((n & PositiveIntegersCompressor.powersOfTwo[i]) != 0) {
                found = true;
                index = i;
            }
        }
        return index;
    }

}
