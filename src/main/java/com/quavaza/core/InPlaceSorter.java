package com.quavaza.core;

import com.quavaza.data.compression.FixedBitWidthCompressor;

/**
 * Sorts value indices in place, stored as fixed bit width integers, using a quicksort
 * that gathers the values equal to the pivot.
 */

public class InPlaceSorter {

    /**
     * Reused scratch values: a key is set, then compareTo runs, so each comparison overwrites
     * earlier keys.
     */
    protected KeyedComparable leftValue;
    protected KeyedComparable midValue;
    protected KeyedComparable rightValue;
    protected FixedBitWidthCompressor bits;

    // The bits are loaded with the indices 0..n-1 in order

    public InPlaceSorter(KeyedComparable leftValue, KeyedComparable midValue, KeyedComparable rightValue) {
        this.leftValue = leftValue;
        this.midValue = midValue;
        this.rightValue = rightValue;
        // The left value's key at construction is taken as the count of values; each slot holds
        // one index 0..length-1.
        int length = leftValue.getKey();
        // Slot width fits the largest index, length-1.
        int bitsNeeded = FixedBitWidthCompressor.bitsNeeded(length-1);
        bits = new FixedBitWidthCompressor(length*bitsNeeded, bitsNeeded);
        resetBits();
    }

    /**
     * Restores the order 0..n-1, discarding any earlier sort.
     */
    public void resetBits() {
        int length = leftValue.getKey();
        bits.clear();
        for (int i=0; i < length; i++) {
            bits.append(i,false);
        }
    }

    /** Sorts the positions from start (inclusive) to end (exclusive). **/
    public void sortRange(int start, int end) {
        // The second argument is an end position, e.g. sortRange(2, 10) sorts positions 2..9.
        quickSortRange(start, end-start);
    }

    /** Swap of groups of numberToSwap values, given position indices */
    void swapRanges(int offsetOfElement1, int offsetOfElement2, int numberToSwap) {
        for (int i = 0; i < numberToSwap; i++, offsetOfElement1++, offsetOfElement2++) {
            swap(offsetOfElement1, offsetOfElement2);
        }
    }
    /** Returns whichever of the three given keys is the median by comparison. */
    protected int medianIndex(int one, int two, int three) {
        // Overwrites the keys of all three scratch values.
        int answer = two;
        leftValue.setKey(one);
        midValue.setKey(two);
        rightValue.setKey(three);
        if (leftValue.compareTo(midValue) < 0) {
            if (midValue.compareTo(rightValue) < 0) {
                answer = two;
            } else if (leftValue.compareTo(rightValue) < 0) {
                answer = three;
            } else {
                answer = one;
            }
        } else if (midValue.compareTo(rightValue) > 0) {
            answer = two;
        } else if (leftValue.compareTo(rightValue) > 0) {
            answer = three;
        } else {
            answer = one;
        }
        return answer;
    }

    public FixedBitWidthCompressor getBits() {
        return bits;
    }

    /** Sort the requested offset range (0-based) in the underlying compression bits. */
    protected void quickSortRange(int offset, int n) {
        // Below 7 values, insertion sort by adjacent swaps, stopping at the first pair already in
        // order.
        if (n < 7) {
            // Insertion sort on smallest arrays
            for (int j = offset; j < n + offset; j++) {
                boolean found = false;
                for (int i = j; !found && i > offset; i--) {
                    leftValue.setKey(bits.getValue(i-1));
                    midValue.setKey(bits.getValue(i));
                    if (leftValue.compareTo(midValue) > 0) {
                        swap(i, i-1);
                    } else {
                        found = true;
                    }
                }
            }
            return;
        }
        // Choose the pivot position
        int m = offset + (n >> 1); // Small arrays, middle element
        if (n > 7) {
            int l = offset;
            int nm1 = offset+n-1;
            if (n > 40) { // Big arrays, pseudomedian of 9
                int s = n/8;
                l = medianIndex(l, l+s, l+2*s);
                m = medianIndex(m-s,   m, m+s);
                nm1 = medianIndex(nm1-2*s, nm1-s, nm1);
            }
            m = medianIndex(l, m, nm1); // Mid-size, med of 3
        }
        // Must be loaded after the median calls, which reuse all three scratch values; leftValue
        // keeps the pivot key through partitioning.
        leftValue.setKey(bits.getValue(m));

        int last = offset+n-1;
        // Values equal to the pivot are gathered at both ends while partitioning
        int a = offset, b = a, c = offset+n-1;
        for(;;) {
            midValue.setKey(bits.getValue(b));
            int compareB = midValue.compareTo(leftValue);
            // Passes over values not greater than the pivot, moving equal ones to the left block.
            while (b <= c && compareB <= 0) {
                if (compareB == 0) { // swap equal value
                    swap(a, b);
                    a++;
                }
                if (++b <= c) {
                    midValue.setKey(bits.getValue(b));
                    compareB = midValue.compareTo(leftValue);
                }
            }
            int compareC = 0;
            if (c >= b) {
                rightValue.setKey(bits.getValue(c));
                compareC = rightValue.compareTo(leftValue);
            }
            // Passes over values not less than the pivot, moving equal ones to the right block.
            while (c >= b && compareC >= 0) {
                if (compareC == 0) { // swap equal value
                    swap(c, last);
                    last--;
                }
                if (--c >= b) {
                    rightValue.setKey(bits.getValue(c));
                    compareC = rightValue.compareTo(leftValue);
                }
            }
            if (b > c) {
                break;
            }
            // b holds a greater and c a lesser value: exchange them and continue.
            swap(b++, c--);
        }

        // Move the values equal to the pivot to the middle
        int s, r = offset+n;
        // Swap only the smaller count, e.g. 2 equal values and 5 lesser ones move just 2 slots.
        s = Math.min(a-offset, b-a  );  swapRanges(offset, b-s, s);
        s = Math.min(last-c, r-last-1);  swapRanges(b,   r-s, s);

        // Recursively sort the values less than and greater than the pivot
        if ((s = b-a) > 1)
            quickSortRange(offset, s);
        // Lesser values now fill b-a slots from offset, greater ones last-c slots ending before r;
        // a range of one needs no sort.
        if ((s = last-c) > 1)
            quickSortRange(r-s, s);
    }

    /** Swap two values. */
    protected void swap(int a, int b) {
        // Moves stored indices only; the items they refer to stay put.
        int temp = bits.getValue(a);
        bits.set(a, bits.getValue(b), false);
        bits.set(b, temp, false);
    }

}
