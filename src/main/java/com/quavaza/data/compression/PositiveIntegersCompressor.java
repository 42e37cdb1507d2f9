package com.quavaza.data.compression;

import com.quavaza.core.BitMath;
import com.quavaza.core.Logger;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;

/**
 * Store nonnegative integers, each up to 32-bits long. Makes no
 * assumptions about relations between numbers. Can quickly read and
 * write values at a given bit offset. Loads values sequentially.
 *
 */
public class PositiveIntegersCompressor implements Serializable, Cloneable {
    private static final long serialVersionUID = -4460263513680690791L;
    /**
     * powersOfTwo[i] equals 1 << i for i from 0 to 31, so index 31 holds Integer.MIN_VALUE and
     * there is no index 32. This is why writeBits handles full 32-bit masks separately. The array
     * is public and mutable, and writing to it changes masking for every instance.
     */
    public static int[] powersOfTwo = buildPowersOfTwo();
    /**
     * This field is transient, so default serialization never carries the bits; subclasses write
     * them through writeCompressedData. Every bit index in this class is an absolute position in
     * this array, and bit 0 is the most significant bit of byte 0.
     */
    protected transient byte[] bytesForBits; // bitset for bits
    /**
     * Valid bit indexes run from this offset to offset + maxNumBits - 1.
     */
    protected int bytesForBitsBitOffset; // from start of bytes
    protected int currentBitsetIndex; // index for reading/writing bits
    protected int maxNumBits;
    protected boolean useUTF8ForSerialization;

    protected static int[] buildPowersOfTwo() {
        int[] pow = new int[32];
        for (int i = 0; i < pow.length; i++) {
            pow[i] = (1 << i);
        }

        return pow;
    }

    /**
     * Creates an empty instance.
     */
    public PositiveIntegersCompressor() {
        reset();
    }

    /**
     * Creates an empty instance with enough memory for numPossibleBits bits.
     * 
     * @param numPossibleBits Maximum number of bits to store.
     */
    public PositiveIntegersCompressor(int numPossibleBits) {
        reset();
        setMaxNumBits(numPossibleBits);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
    }

    /**
     * Rewinding before defaultWriteObject means the stored currentBitsetIndex is always the head,
     * so a deserialized instance starts at its first value.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Rewind the bitset for serialization.
        rewind();
        out.defaultWriteObject();
    }

    /**
     * This must mirror writeCompressedData: two booleans, then the exception index array only when
     * both are true, then a UTF8Compressor holding values or deltas. maxNumBits must already be
     * restored by defaultReadObject, because the refill below reallocates from it.
     */
    protected void readCompressedData(ObjectInputStream in) throws IOException, ClassNotFoundException {
        if (useUTF8ForSerialization) {

            // Read delta status from the stream.
            boolean hasDeltas = in.readBoolean();

            // Read exceptions status from the stream.
            boolean hasExceptions = in.readBoolean();
            // Read exceptions from the stream.
            int[] exceptions = null;
            // The writer writes the array only when exceptions exist, and it has exceptions only
            // when deltas are stored, so both flags gate this read.
            if ((hasDeltas && hasExceptions)) {
                exceptions = (int[]) in.readObject();
            }

            // Read data from the stream.
            UTF8Compressor ints = (UTF8Compressor) in.readObject();
            ints.rewind();

            // Refill this instance from the start of a new array, which holds the values alone.
            this.bytesForBitsBitOffset = 0;
            setMaxNumBits(this.maxNumBits);
            rewind();
            int nextExcept = 0;
            int j = 0;
            int value = 0;
            // The loop relies on readInt advancing the index of ints, and it stops once the whole
            // encoded length of ints has been consumed.
            while (ints.getCurrentBitsetIndex() < ints.getMaxNumBits()) {
                // Exception indexes are ascending, so only the next one needs checking. At an
                // exception the stored number is the value itself, and it becomes the base for the
                // deltas that follow.
                if (hasExceptions && (nextExcept < exceptions.length) && (j == exceptions[nextExcept])) {
                    value = ints.readInt();
                    nextExcept++;
                } else if (hasDeltas) {
                    // Add delta value plus the previous value.
                    value += ints.readInt();
                } else {
                    // Add real value
                    value = ints.readInt();
                }
                // append must advance currentBitsetIndex so that successive values land one after
                // another.
                this.append(value, true);
                j++;
            }
        } else {
            // Read the raw bytes.
            this.bytesForBits = (byte[]) in.readObject();
        }
    }

    /**
     * This chooses between plain values and deltas. Both passes must apply the same exception
     * rule, or the byte count from the first pass will not match the bytes appended in the second.
     */
    protected void writeCompressedData(ObjectOutputStream out) throws IOException {
        if (this.useUTF8ForSerialization) {
            // Rewind the bitset for serialization.
            rewind();

            // Count out-of-order values while computing space needed.
            int previousInt = -73; // Need value less than 0 for correct computation.
            int totalNumExceptions = 0;
            int numIntsToCompress = 0;
            int requiredBytesForDeltas = 0;
            int requiredBytesForIntArray = 0;
            // Both loops end only because readInt advances currentBitsetIndex past each value.
            while (this.currentBitsetIndex < this.bytesForBitsBitOffset + this.maxNumBits) {
                int thisInt = this.readInt();
                int compactedBytesNeeded = UTF8Compressor.utf8Length(thisInt);
                requiredBytesForIntArray += compactedBytesNeeded;
                numIntsToCompress++;

                // Equal neighbours count as exceptions only when usesVariableLength() is false; a
                // variable-length class stores them as a zero delta.
                if (thisInt < previousInt  // If out of order or
                        || (thisInt == previousInt && !usesVariableLength())) {  // not unique for non-variable-length mode
                    // Store value instead of the difference.
                    totalNumExceptions++;
                    requiredBytesForDeltas += compactedBytesNeeded;
                } else {
                    // Store delta.
                    if (previousInt < 0) {
                        // There is no previous value so just store the value.
                        requiredBytesForDeltas += compactedBytesNeeded;
                    } else {
                        // Subtract previous value. 
                        int delta = thisInt - previousInt;
                        compactedBytesNeeded = UTF8Compressor.utf8Length(delta);
                        requiredBytesForDeltas += compactedBytesNeeded;
                    }
                }
                previousInt = thisInt;
            }
            boolean storeDeltas = false;
            // With 100 values or fewer, the data is always stored as plain values.
            if ((numIntsToCompress > 100)) {
                double realExceptionRatio = totalNumExceptions / (double) numIntsToCompress;

                int outputSizeWithDeltas = requiredBytesForDeltas;
                // Deltas need an exception ratio under 3%. Example: 200 values with 5 decreases
                // give 2.5%, so deltas are stored with 5 exception indexes.
                if (!(realExceptionRatio >= .03)) {
                    storeDeltas = true;
                    // The container is then sized from the delta byte count instead of the plain
                    // one.
                    requiredBytesForIntArray = outputSizeWithDeltas;
                } else {
                    totalNumExceptions = 0; // Don't need to store exceptions since not using deltas;
                }
            } else {
                totalNumExceptions = 0; // Don't need to store exceptions since not using deltas;
            }

            int[] exceptions = null;
            if (storeDeltas && totalNumExceptions > 0) {
                exceptions = new int[totalNumExceptions];
            }

            // Create container for correct size ints.
            UTF8Compressor ints = new UTF8Compressor(requiredBytesForIntArray * 8);

            // Write the vlints.
            previousInt = 0;
            // With previousInt starting at 0, the first delta equals the first value, which
            // matches the first pass where a negative previous value counted the value itself;
            // so the first value is never an exception, even when it is 0.
            rewind();
            int i = 0;
            int exceptionCount = 0;
            while (i < numIntsToCompress) {
                int thisInt = this.readInt();
                if (storeDeltas) {
                    // Store delta if possible.
                    if (thisInt < previousInt     // If out or order or
                            || (!usesVariableLength() && thisInt == previousInt && i > 0)) {  // not unique for non-variable-length mode
                        // Store the value itself and record its index as an exception.
                        exceptions[exceptionCount++] = i;
                        ints.append(thisInt, true);
                    } else {
                        ints.append(thisInt - previousInt, true);
                    }
                } else {
                    // Store all values.
                    ints.append(thisInt, true);
                    thisInt = previousInt;
                }
                i++;
                previousInt = thisInt;
            }

            // Rewind the compressed data before writing it.
            ints.rewind();

            // Write delta status.
            out.writeBoolean(storeDeltas);

            // Write exceptions status.
            out.writeBoolean(totalNumExceptions > 0);
            // Write exceptions.
            if (totalNumExceptions > 0) {
                out.writeObject(exceptions);
            }

            // Write data.
            out.writeObject(ints);

            out.flush();
        } else {
            // Write the raw bytes.
            out.writeObject(this.bytesForBits);

        }
    }

    /**
     * Set this instances UTF-8 serialization to the parameter value.
     *
     * @param useUTF8ForSerialization True to serialize the values in UTF-8 form.
     */
    public void setUseUTF8ForSerialization(boolean useUTF8ForSerialization) {
        this.useUTF8ForSerialization = useUTF8ForSerialization;
    }

    /**
     * Set the bytes. The bitset bitOffset is set to zero.
     *
     * @param sourceBytes source byte array.
     * @param maxBits maximum number of bits.
     */
    public void setBytes(byte[] sourceBytes, int maxBits) {
        loadBytes(sourceBytes, 0, maxBits);
    }

    /**
     * Load a bitset from sourceBytes starting at the bitOffset bit and going until
     * maxBits bits are loaded. The bitset is NOT loaded from the
     * beginning of the byte array.
     * 
     * @param sourceBytes
     *            source byte array.
     * @param bitOffset
     *            offset of first source bit in the bit vector.
     * @param maxBits
     *            maximum number of bits to load.
     */
    public void loadBytes(byte[] sourceBytes, int bitOffset, int maxBits) {
        // The array is kept by reference, so later writes go straight into the caller's array.
        // Valid indexes become bitOffset to bitOffset + maxBits - 1.
        this.bytesForBits = sourceBytes;
        this.bytesForBitsBitOffset = bitOffset;
        this.maxNumBits = maxBits;
        rewind();
    }

    /**
     * Checks that bits bitIndex through maxIndex lie inside the window. Long arithmetic keeps
     * offset + maxNumBits from overflowing int. Example: offset 16 with maxNumBits 64 accepts 16
     * to 79.
     */
    public boolean isWithinRange(int bitIndex, int maxIndex) {
        long minBits = 0L;
        long maxBits = this.maxNumBits;
        if (bytesForBitsBitOffset > 0) {
            minBits = bytesForBitsBitOffset;
            maxBits = this.maxNumBits + bytesForBitsBitOffset;
        }
        return bitIndex >= minBits && maxIndex < maxBits;
    }

    /**
     * Write a 32-bit value at the current bitset index.
     *
     * @param thirtyTwoBitValue value to write.
     * @param flag not used by this implementation.
     */
    public boolean append(int thirtyTwoBitValue, boolean flag) {
        // Writes 32 bits at the current index without moving it, so repeated calls overwrite the
        // same bits unless the index is advanced.
        return writeBits(thirtyTwoBitValue, this.currentBitsetIndex, 32);
    }

    /**
     * Return an integer from the numNeededBits sized region starting at bitIndex
     * in a bitset.
     * 
     * The numNeededBits number of bits proceed left to right from most-significant
     * bit to least significant.
     * 
     * @param bitIndex
     *            bitset index to start bit.
     * @param numNeededBits
     *            Number of bits to read.
     * 
     * @return The integer, 0 if no bits are requested, or -1 if read ranges outside of array.
     */
    public int readBits(int bitIndex, int numNeededBits) {
        // A zero-width request returns 0 whether or not it is in range. A 32-bit field of all ones
        // also reads as -1, so for 32-bit reads -1 does not prove an out-of-range request.
        if (!isWithinRange(bitIndex, (bitIndex + numNeededBits - 1))) {
            return (numNeededBits == 0) ? 0 : -1;
        }

        // Get address of byte and bit offset within it.
        byte bitInByte = (byte) (bitIndex & 7); // bitIndex mod 8
        int byteIndex = bitIndex >> 3; // byte address = bitIndex/8

        int intReadFromArray = 0;
        int remainingBits = numNeededBits;
        while (remainingBits > 0) {
            byte bitsLeftInByte = (byte) (8 - bitInByte); // bits available in the current byte
            int bitsToReadFromCurByte = (remainingBits >= bitsLeftInByte)
                    ? bitsLeftInByte // read the rest of the byte
                    : remainingBits; // If read amt needed less than available.

            // This is the number of bits left to the right of the field in this byte. Example:
            // bitIndex 11 reading 4 bits gives bitInByte 3, 4 bits read and 1 bit after them.
            byte bitsAfterField = (byte) (8 - bitInByte - bitsToReadFromCurByte);
            remainingBits -= bitsToReadFromCurByte;
            // Drop the bits before bitInByte, then right-align the bits to read.
            int leftAlignedByte = (0xFF & (this.bytesForBits[byteIndex] << bitInByte));
            int chunk = leftAlignedByte
                    >> (bitInByte + bitsAfterField);
            // Places this chunk above the bits still to be read, so the first byte read ends up
            // most significant.
            intReadFromArray |= (chunk << remainingBits);
            // Set up for next cycle if any.
            bitInByte = 0; // Start at beginning of byte.
            byteIndex++; // Read next byte in array.
        }

        return intReadFromArray;
    }

    /**
     *
     * @param value value to write to the current index.
     *
     * @param bitIndex index to first bit in vector.
     *
     * @param numBitsWide number of bits to write.
     *
     * @return False if the bits to write are out of range.
     */
    public boolean writeBits(int value, int bitIndex, int numBitsWide) {

        if (!isWithinRange(bitIndex, (bitIndex + numBitsWide - 1))) {
            return false;
        }

        int remainingBits = numBitsWide;
        byte bitInByte = (byte) (bitIndex & 7); // Mod by 8 is AND with 7.
        int byteIndex = bitIndex >> 3; // divide by 8 by shifting right 3.
        while (remainingBits > 0) {

            // Zero the destination bits in the current byte.
            int bitsToMask = (remainingBits >= 8 - bitInByte)
                    ? powersOfTwo[8 - bitInByte] - 1
                    : powersOfTwo[8 - bitInByte] - powersOfTwo[8 - bitInByte - remainingBits];
            this.bytesForBits[byteIndex] = (byte) (this.bytesForBits[byteIndex] & (~bitsToMask));

            int bitsToWrite = 8 - bitInByte;
            if (bitsToWrite > remainingBits) {
                bitsToWrite = remainingBits; // if not bitsToWrite a full byte, mask lhs.
            }

            // Take the next bitsToWrite bits of the remaining value bits.
            int valueMask = (remainingBits >= 32) ? -1 : powersOfTwo[remainingBits] - 1;
            int bitsToPut = (value & valueMask) >> (remainingBits - bitsToWrite);

            // Only a chunk that stops short of the end of the byte needs shifting left; one
            // reaching the end is already aligned.
            if (bitInByte + bitsToWrite < 8) {
                // if not bitsToWrite a full byte, align to the destination bits.
                bitsToPut = bitsToPut << (8 - bitInByte - bitsToWrite);
            }
            this.bytesForBits[byteIndex] = (byte) (this.bytesForBits[byteIndex] | bitsToPut);

            remainingBits -= bitsToWrite;
            // Set up for next cycle.
            bitInByte = 0; // Start at beginning of next byte.
            byteIndex++; // next byte.
        }

        return true;
    }

    /**
     * Set the bit at bitIndex to 1 if setToOne is true, to 0 otherwise.
     * 
     * @param bitIndex Logical index of bit to set.
     * @param setToOne The value of the bit is 1 if setToOne is true, 0 otherwise.
     * 
     * @return False if bitIndex is out of range.
     * 
     */
    public boolean setBit(int bitIndex, boolean setToOne) {
        // Bit 0 of each byte is its most significant bit, matching readBits and writeBits.
        if (isIndexInRange(bitIndex)) {
            int byteIndex = bitIndex >> 3;
            byte bitOffset = (byte) (bitIndex & 7); // mod 8
            if (setToOne) {
                this.bytesForBits[byteIndex] |= powersOfTwo[7 - bitOffset];
            } else {
                // The XOR runs only when the bit is set, so it can only clear the bit and never
                // turn a 0 into a 1.
                if ((this.bytesForBits[byteIndex] & powersOfTwo[7 - bitOffset]) != 0) {
                    this.bytesForBits[byteIndex] ^= powersOfTwo[7 - bitOffset];
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Set byte map to null and maxNumBits, offset and index to 0.
     */
    public void reset() {
        this.maxNumBits = 0;
        this.bytesForBitsBitOffset = 0;
        this.currentBitsetIndex = 0;
        this.bytesForBits = null;
    }

    /**
     * Return the 32-bit value at currentBitsetIndex.
     *
     * @return The value, or -1 if out of range.
     */
    public int readInt() {
        // This version reads 32 bits at the current index and leaves the index unchanged.
        return this.readBits(this.currentBitsetIndex, 32);
    }

    /**
     * Find the first bit at or after bitIndex whose value equals testOn.
     * 
     * @param bitIndex The index at which to start searching.
     * @param testOn The bit value to look for.
     * @return The bitIndex number if found, else returns -1.
     */
    public int findBit(int bitIndex, boolean testOn) {
        // A negative start, or a start outside the window, returns -1. The scan is linear in the
        // distance to the match.
        int targetIdx = -1;
        if (bitIndex >= 0) {
            boolean notfound = true;
            while (isIndexInRange(bitIndex) && notfound) {
                if (this.testBit(bitIndex) == testOn) {
                    notfound = false;
                    targetIdx = bitIndex;
                } else {
                    bitIndex++;
                }
            }
        }
        return targetIdx;
    }

    @Override
    public Object clone() {
        Object newObj = null;

        try {
            // Object.clone copies fields shallowly, so the clone shares this bytesForBits array.
            // This returns null only if cloning is refused.
            newObj = super.clone();
        } catch (CloneNotSupportedException ex) {
            Logger.errorWithThrowable("Not cloneable", ex);
        }

        return newObj;
    }

    /*
     *
     * @return False for all classes not using variable length properties.
     */
    public boolean usesVariableLength() {
        // Returning false makes writeCompressedData count equal neighbours as exceptions.
        return false;
    }

    /**
     * @return the maxNumBits
     */
    public int getMaxNumBits() {
        return maxNumBits;
    }

    /**
     * @param aMaxNumBits the maxNumBits to set
     */
    public void setMaxNumBits(int aMaxNumBits) {

        // Negative sizes are ignored. Any other call replaces the array with a new zeroed one and
        // drops earlier contents, while offset and index stay as they are.
        if (aMaxNumBits >= 0) {
            this.maxNumBits = aMaxNumBits;
            this.bytesForBits = new byte[BitMath.bytesForBits(this.maxNumBits)];
        }

    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        PositiveIntegersCompressor other = (PositiveIntegersCompressor) obj;
        // The serialization flag is not compared.
        if (!Arrays.equals(this.bytesForBits, other.bytesForBits)) {
            return false;
        }
        if (bytesForBitsBitOffset != other.bytesForBitsBitOffset) {
            return false;
        }
        if (currentBitsetIndex != other.currentBitsetIndex) {
            return false;
        }
        if (maxNumBits != other.maxNumBits) {
            return false;
        }
        return true;
    }

    /**
     * @param currentBitsetIndex the currentBitsetIndex to set
     */
    public void setCurrentBitsetIndex(int currentBitsetIndex) {
        this.currentBitsetIndex = currentBitsetIndex;
    }

    /**
     * @return the bytesForBits
     */
    public byte[] getBytesForBits() {
        // Returns the live array, not a copy.
        return bytesForBits;
    }

    @Override
    public void finalize() {
        this.bytesForBits = null;
    }

    /**
     * Set the bitset index relative to the HEAD.
     *
     * @param bitsToAdvance
     */
    public void advanceBitsetIndex(int bitsToAdvance) {
        // Sets the index to offset + bitsToAdvance, not relative to the current index. Example:
        // offset 16 advanced by 40 gives 56.
        setCurrentBitsetIndex(bytesForBitsBitOffset + bitsToAdvance);
    }

    /**
     * @return the currentBitsetIndex
     */
    public int getCurrentBitsetIndex() {
        return currentBitsetIndex;
    }

    /**
     * Internal helper test a 1 in the bit set at bitIndex location.
     * 
     * @param bitIndex
     *            Index of bit to test.
     * @return True if the bit is set, otherwise false.
     */
    public boolean testBit(int bitIndex) {
        // There is no range check. An index past the array throws ArrayIndexOutOfBoundsException,
        // and an index inside the array but outside the window is still read.
        byte bitInByte = (byte) (bitIndex & 7); // Mod 8;
        int byteIndex = bitIndex >> 3; // Truncated divide by 8.
        return (this.bytesForBits[byteIndex] & powersOfTwo[7 - bitInByte]) != 0;
    }

    /**
     * Get the current bitset index relative to the bit offset.
     * 
     * @return The position relative to the start of the bitset.
     * 
     */
    public int getRelativeBitsetIndex() {
        // Example: offset 16 with index 56 gives 40.
        return currentBitsetIndex - bytesForBitsBitOffset;
    }

    /**
     * Finds unset bit position starting with next argument. Returns -1 if there are no unset bits at or after
     * startBitNum.
     * 
     * @return The index of the first 0 bit found, else -1 if none
     *         in range.
     */
    public int findUnsetBit(int startBitNum) {
        return findBit(startBitNum, false);
    }

    /**
     * Set CurrentBitsetIndex to HEAD of bitarray. This is index of first bit.
     */
    public void rewind() {
        currentBitsetIndex = bytesForBitsBitOffset;
    }

    /**
     * This is the same window as isWithinRange, for a single bit.
     */
    public boolean isIndexInRange(int bitIndex) {
        long minBits = 0L;
        long maxBits = this.maxNumBits;
        if (bytesForBitsBitOffset > 0) {
            minBits = bytesForBitsBitOffset;
            maxBits = this.maxNumBits + bytesForBitsBitOffset;
        }
        return bitIndex >= minBits && bitIndex < maxBits;
    }

    @Override
    public String toString() {
        return "PositiveIntegersCompressor [bytesForBits.length=" + (this.bytesForBits != null ? new Integer(this.bytesForBits.length) : null)
                + ", bytesForBitsByteOffset=" + bytesForBitsBitOffset + ", maxNumBits=" + maxNumBits + ", currentBitsetIndex="
                + currentBitsetIndex + ", useUTF8ForSerialization=" + useUTF8ForSerialization + "]";
    }
}
