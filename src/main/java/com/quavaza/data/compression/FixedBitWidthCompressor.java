/*
 * Packs values of a fixed bit width into the superclass's byte array, with one cursor,
 * currentBitsetIndex, shared by getValue, readInt and append. getValue moves the cursor to a value
 * and reads it, readInt reads onward from there, and append writes at the cursor and extends the
 * stored length when it passes the end. size, set and the searches all work from that stored
 * length, maxNumBits, divided by the width.
 */
package com.quavaza.data.compression;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Stores nonnegative integers that all take the same number of bits, one after another, so
 * value i starts at bit i * bitsPerValue. Sorted values can be searched in place.
 */
public class FixedBitWidthCompressor extends PositiveIntegersCompressor {

    private static final long serialVersionUID = 3158372954006144177L;

    // number of bits taken by each value:
    protected int bitsPerValue;

    // whether append and set are refused:
    protected boolean readOnly;

    /**
     * Creates an instance holding totalBits / bitsPerValue zero values.
     *
     * @param totalBits Number of bits to make room for.
     * @param bitsPerValue Number of bits taken by each value.
     */
    public FixedBitWidthCompressor(int totalBits, int bitsPerValue) {
        super(totalBits);
        this.bitsPerValue = bitsPerValue;
    }

    /**
     * @return The number of bits needed to store maxValue, at least 1.
     */
    public static int bitsNeeded(int maxValue) {
        // For 5, numberOfLeadingZeros gives 29, so 3 bits are needed; for 0 it gives 32, and the
        // minimum of 1 applies.
        return Math.max(1, 32 - Integer.numberOfLeadingZeros(maxValue));
    }

    /**
     * Empties the instance, keeping its memory.
     */
    public void clear() {
        // The byte array is kept, so appends after clear write into the same memory from the
        // start.
        this.maxNumBits = 0;
        this.bytesForBitsBitOffset = 0;
        this.currentBitsetIndex = 0;
    }

    /**
     * Reads a value and leaves the current index just after it, so readInt() gives the next one.
     *
     * @return The value, or -1 if index is out of range.
     */
    public int getValue(int index) {
        if (index < 0 || index >= size()) {
            return -1;
        }
        // Bit positions are counted from bytesForBitsBitOffset, so index 2 at width 3 starts 6
        // bits past it.
        this.currentBitsetIndex = this.bytesForBitsBitOffset + index * bitsPerValue;
        return readInt();
    }

    /**
     * Reads the value at the current index and advances past it.
     */
    @Override
    public int readInt() {
        int value = readBits(this.currentBitsetIndex, bitsPerValue);
        this.currentBitsetIndex += bitsPerValue;
        return value;
    }

    /**
     * Writes a value at the current index and advances past it, growing the instance when the
     * value lies beyond its end.
     *
     * @return False if the instance is read-only or the value is negative.
     */
    @Override
    public boolean append(int value, boolean flag) {
        if (readOnly || value < 0) {
            return false;
        }
        int end = this.currentBitsetIndex - this.bytesForBitsBitOffset + bitsPerValue;
        // Only a write past the stored length grows it; an append at a cursor moved back by
        // getValue overwrites in place.
        if (end > this.maxNumBits) {
            // the array grows by half again so that repeated appends stay cheap:
            if (this.bytesForBits == null || this.bytesForBits.length * 8 < end) {
                // For example, at width 3 and starting empty, the first append gives end 3 and a
                // 1-byte array; the third gives end 9, past that array's 8 bits, so a (9 + 4) / 8
                // + 1 = 2-byte array is made.
                byte[] bigger = new byte[(end + end / 2) / 8 + 1];
                if (this.bytesForBits != null) {
                    System.arraycopy(this.bytesForBits, 0, bigger, 0, this.bytesForBits.length);
                }
                this.bytesForBits = bigger;
            }
            this.maxNumBits = end;
        }
        writeBits(value, this.currentBitsetIndex, bitsPerValue);
        this.currentBitsetIndex += bitsPerValue;
        return true;
    }

    /**
     * Overwrites the value at index.
     *
     * @return False if the instance is read-only or index is out of range.
     */
    public boolean set(int index, int value, boolean flag) {
        return !readOnly && index >= 0 && index < size()
                && writeBits(value, this.bytesForBitsBitOffset + index * bitsPerValue, bitsPerValue);
    }

    /**
     * @return The number of values stored.
     */
    public int size() {
        // Leftover bits that do not fill a whole value are not counted: 20 bits at width 3 give 6
        // values.
        return this.maxNumBits / bitsPerValue;
    }

    /**
     * Searches the sorted values for one.
     *
     * @return Its index, or -(insertion point)-1 if it is not there.
     */
    public int findIndex(int value) {
        return binarySearch(0, size(), value);
    }

    /**
     * Searches the sorted values from fromIndex (inclusive) to toIndex (exclusive), with the
     * result convention of java.util.Arrays.binarySearch.
     */
    public int binarySearch(int fromIndex, int toIndex, int key) {
        // Each probe calls getValue, so the cursor ends just after the last value probed, and a
        // readInt or append after a search continues from there.
        int low = fromIndex;
        int high = toIndex - 1;
        while (low <= high) {
            // The unsigned shift keeps the midpoint correct even when low + high overflows int.
            int mid = (low + high) >>> 1;
            int midValue = getValue(mid);
            if (midValue < key) {
                low = mid + 1;
            } else if (midValue > key) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        // For values {2, 5, 9} and key 6, the range narrows until low is 2, so -3 is returned,
        // naming index 2 as the insertion point.
        return -(low + 1);
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * @return The number of bits taken by each value.
     */
    public int getBitsPerValue() {
        return bitsPerValue;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // This restores bitsPerValue and readOnly; the packed bits follow in the stream, in the
        // order writeObject wrote them.
        in.defaultReadObject();
        // Read the stored values.
        readCompressedData(in);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // Write the stored values.
        writeCompressedData(out);
    }
}
