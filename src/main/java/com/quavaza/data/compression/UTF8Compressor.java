package com.quavaza.data.compression;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Stores nonnegative integers as UTF-8 style variable-length byte sequences.
 *
 */
public class UTF8Compressor extends PositiveIntegersCompressor {

    /**
     * Values start on whole bytes, and currentBitsetIndex stays a multiple of 8 after append and
     * readInt.
     */
    private static final long serialVersionUID = 8005048943266699541L;

    /**
     * Creates an empty instance.
     */
    public UTF8Compressor() {
        // Clearing the flag makes writeCompressedData write this instance's raw bytes, so the
        // nested container in the delta encoding is not compressed again.
        this.useUTF8ForSerialization = false;
    }

    /**
     * Set the maxNumBits for the storage vector.
     */
    public UTF8Compressor(int aMaxNumBits) {
        super(aMaxNumBits);
        this.useUTF8ForSerialization = false;
    }

    /**
     * Write the character c compactly as a UTF-8 character to
     * utf8 byte array at position.
     *
     * @return The number of bytes written: 1, 2 or 3.
     */
    public static int writeUtf8Char(char c, byte[] utf8, int position) {
        // A char has at most 16 bits, so the third branch always matches when the first two do
        // not. utf8 needs room for 3 bytes at position. Example: 0xE9 becomes 0xC3 0xA9.
        int end = position;
        if ((c & 0xFFFFFF80) == 0) {
            // Case of one-byte character.
            utf8[end++] = (byte) (c);
        } else if ((c & 0xFFFFF800) == 0) {
            // Case of two-bytes needed.
            utf8[end++] = (byte) (0xC0 | ((c & 0x7C0) >> 6));
            utf8[end++] = (byte) (0x80 | (c & 0x3F));
        } else if ((c & 0xFFFF0000) == 0) {
            // Case of three-bytes needed.
            utf8[end++] = (byte) (0xE0 | ((c & 0xF000) >> 12));
            utf8[end++] = (byte) (0x80 | ((c & 0xFC0) >> 6));
            utf8[end++] = (byte) (0x80 | (c & 0x3F));
        }
        return end - position;
    }

    /*
     * Get the length compactly as a UTF-8 character sequence.
     *
     * @return 1, 2, 3, 4, 5, or 6 if successful, zero (0) if the value is negative.
     */
    public static int utf8Length(int value) {
        // A value below 128 takes one byte, below 2048 two, below 65536 three, below 2^21 four,
        // below 2^26 five, and otherwise six. These masks must match append, since
        // writeCompressedData sizes its buffer from them.
        if (value >= 0) {
            if ((value & 0xFFFFFF80) == 0) {
                // Case of one-byte character.
                return 1;
            } else if ((value & 0xFFFFF800) == 0) {
                // Case of two-bytes needed.
                return 2;
            } else if ((value & 0xFFFF0000) == 0) {
                // Case of three-bytes needed.
                return 3;
            } else if ((value & 0xFFE00000) == 0) {
                // Case of four-bytes needed.
                return 4;
            } else if ((value & 0xFC000000) == 0) {
                // Case of five-bytes needed.
                return 5;
            } else {
                // Case of six-bytes needed.
                return 6;
            }
        }
        return 0;
    }

    /**
     * Decode a one-, two- or three-byte UTF-8 character at utf8Idx.
     *
     * @return The character.
     */
    public static char decodeUtf8Char(byte[] utf8, int utf8Idx) {
        char converted;

        // Only one- to three-byte sequences are decoded, and the following bytes must be present.
        // Bit 0x20 alone separates two-byte leads from three-byte leads.
        if ((utf8[utf8Idx] & 0x80) == 0) {
            // Encoded in one byte.
            converted = (char) utf8[utf8Idx];
        } else if ((utf8[utf8Idx] & 0x20) == 0) {
            // Encoded in two bytes.
            converted = (char) (((utf8[utf8Idx] & 0x1F) << 6) // 5 bits
                    | (utf8[utf8Idx + 1] & 0x3F)); // 6 bits
        } else {
            // Encoded in three bytes.
            converted = (char) (((utf8[utf8Idx] & 0x0F) << 12)
                    | ((utf8[utf8Idx + 1] & 0x3F) << 6)
                    | (utf8[utf8Idx + 2] & 0x3F));
        }

        return converted;
    }

    /**
     * Count number of Utf8 sequences of 1, 2, 3, 
     * 4, 5 or 6 bytes starting at start of utf8 and
     * totaling length bytes.
     * Use this for variable length UTF-8 data.
     *
     * @param utf8 byte array.
     *
     * @param start index into the byte array.
     *
     * @param length total number of bytes over which to count UTF-8 characters.
     *
     * @return The number of characters starting at start of utf8.
     *
     * @throws java.lang.NullPointerException If the utf8 are null.
     *
     * @throws IndexOutOfBoundsException If the counted range reaches past the end of utf8.
     */
    public static int countUtf8Chars(byte utf8[], int start, int length) {
        int charCount = 0;
        int i = start;
        // Steps by the length coded in each lead byte and does not check continuation bytes. start
        // must sit on a lead byte, because a continuation byte is taken as a two-byte lead. A
        // sequence that straddles start + length is still counted.
        while (i < start + length) {
            if ((utf8[i] & 0x80) == 0) {
                i += 1;
            } else if ((utf8[i] & 0x20) == 0) {
                i += 2;
            } else if ((utf8[i] & 0x10) == 0) {
                i += 3;
            } else if ((utf8[i] & 0x08) == 0) {
                i += 4;
            } else if ((utf8[i] & 0x04) == 0) {
                i += 5;
            } else {
                i += 6;
            }
            // Go to the next position.
            charCount = charCount + 1;
        }
        return charCount;
    }

    /**
     * The superclass readObject has already restored the inherited fields, including maxNumBits,
     * before this runs. The order must match writeObject.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Read the stored values.
        readCompressedData(in);
    }

    /**
     * The superclass writeObject runs first and rewinds, and this class declares no instance
     * fields of its own.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // Write the stored values.
        writeCompressedData(out);
    }

    /**
     * Write the value as UTF-8 data in least space possible and advance
     * currentBitsetIndex past it.
     *
     * @param value value to write.
     * @param flag not used by this implementation.
     * @return False if the value is negative or the index is not on a byte boundary,
     * otherwise true.
     *
     */
    @Override
    public boolean append(int value, boolean flag) {
        // Nothing checks maxNumBits, so the caller must size the array; writing past its end
        // throws ArrayIndexOutOfBoundsException.
        if (value < 0 || ((this.currentBitsetIndex & 7) != 0)) {
            // Cannot store negative numbers in UTF-8 and only whole bytes can be added.
            return false;
        }
        // Example: 300 is written as 0xC4 0xAC, a 110 lead byte holding the high 5 bits and a 10
        // continuation byte holding the low 6 bits.
        int index = this.currentBitsetIndex / 8;
        if ((value & 0xFFFFFF80) == 0) {
            // Case of one-byte character.
            this.bytesForBits[index++] = (byte) (value);
        } else if ((value & 0xFFFFF800) == 0) {
            // Case of two-bytes length code
            this.bytesForBits[index++] = (byte) (0xC0 | ((value & 0x7C0) >> 6));
            this.bytesForBits[index++] = (byte) (0x80 | (value & 0x3F));
        } else if ((value & 0xFFFF0000) == 0) {
            // Case of three-bytes length code
            this.bytesForBits[index++] = (byte) (0xE0 | ((value & 0xF000) >> 12));
            this.bytesForBits[index++] = (byte) (0x80 | ((value & 0xFC0) >> 6));
            this.bytesForBits[index++] = (byte) (0x80 | (value & 0x3F)); // 6 bits in last byte
        } else if ((value & 0xFFE00000) == 0) {
            // Lead bytes for 4, 5 and 6 bytes are 11110xxx, 111110xx and 1111110x, carrying 3, 2
            // and 1 value bits. Six bytes cover all 31 bits of a nonnegative int.
            this.bytesForBits[index++] = (byte) (0xF0 | ((value & 0x1C0000) >> 18));
            this.bytesForBits[index++] = (byte) (0x80 | ((value & 0x3F000) >> 12));
            this.bytesForBits[index++] = (byte) (0x80 | ((value & 0xFC0) >> 6));
            this.bytesForBits[index++] = (byte) (0x80 | (value & 0x3F)); // last 6 bits in last byte
        } else if ((value & 0xFC000000) == 0) {
            this.bytesForBits[index++] = (byte) (0xF8 | ((value & 0x3000000) >> 24));
            this.bytesForBits[index++] = (byte) (0x80 | ((value & 0xFC0000) >> 18));
            this.bytesForBits[index++] = (byte) (0x80 | ((value & 0x3F000) >> 12));
            this.bytesForBits[index++] = (byte) (0x80 | ((value & 0xFC0) >> 6));
            this.bytesForBits[index++] = (byte) (0x80 | (value & 0x3F)); // 6 bits in last byte
        } else {
            this.bytesForBits[index++] = (byte) (0xFC | ((value & 0x40000000) >> 30));
            this.bytesForBits[index++] = (byte) (0x80 | ((value & 0x3F000000) >> 24));
            this.bytesForBits[index++] = (byte) (0x80 | ((value & 0xFC0000) >> 18));
            this.bytesForBits[index++] = (byte) (0x80 | ((value & 0x3F000) >> 12));
            this.bytesForBits[index++] = (byte) (0x80 | ((value & 0xFC0) >> 6));
            this.bytesForBits[index++] = (byte) (0x80 | (value & 0x3F)); // last 6 bits in last byte
        }

        // For UTF-8, values start on whole bytes.
        this.currentBitsetIndex = index * 8; // Multiply by 8 bits/byte to bit index.

        return true;
    }

    /**
     * Read the next UTF-8 int and increment currentBitsetIndex past it.
     *
     * @return The next value at currentBitsetIndex in the byte array.
     */
    @Override
    public int readInt() {

        int value;
        // For UTF-8, values start on whole bytes.
        int index = this.currentBitsetIndex / 8;
        // index must point at a lead byte written by append. Nothing checks maxNumBits, so reading
        // past the array throws. When bit 7 is clear the byte is nonnegative, so the one-byte case
        // needs no mask.
        if ((this.bytesForBits[index] & 0x80) == 0) {
            // Case of one-byte character. 
            value = this.bytesForBits[index];
            this.currentBitsetIndex += 8;
        } else if ((this.bytesForBits[index] & 0x20) == 0) {
            // Case of two-bytes character. 
            value = ((this.bytesForBits[index] & 0x1F) << 6) | //5 bits
                    (this.bytesForBits[++index] & 0x3F); // 6 bits
            // Example: 0xC4 0xAC decodes to (4 << 6) | 0x2C = 300.
            this.currentBitsetIndex += 16;
        } else if ((this.bytesForBits[index] & 0x10) == 0) {
            // Case of three-bytes character. 
            value = ((this.bytesForBits[index] & 0xF) << 12)
                    | ((this.bytesForBits[index + 1] & 0x3F) << 6)
                    | (this.bytesForBits[index + 2] & 0x3F);
            this.currentBitsetIndex += 24;
        } else if ((this.bytesForBits[index] & 0x08) == 0) {
            // Case of four-bytes character. 
            value = ((this.bytesForBits[index] & 0x7) << 18)
                    | ((this.bytesForBits[index + 1] & 0x3F) << 12)
                    | ((this.bytesForBits[index + 2] & 0x3F) << 6)
                    | (this.bytesForBits[index + 3] & 0x3F);
            this.currentBitsetIndex += 32;
        } else if ((this.bytesForBits[index] & 0x04) == 0) {
            // Case of five-bytes character.
            value = ((this.bytesForBits[index] & 0x03) << 24)
                    | ((this.bytesForBits[index + 1] & 0x3F) << 18)
                    | ((this.bytesForBits[index + 2] & 0x3F) << 12)
                    | ((this.bytesForBits[index + 3] & 0x3F) << 6)
                    | (this.bytesForBits[index + 4] & 0x3F);
            this.currentBitsetIndex += 40;
        } else {
            // Case of six-bytes character. 
            value = ((this.bytesForBits[index] & 0x01) << 30)
                    | ((this.bytesForBits[index + 1] & 0x3F) << 24)
                    | ((this.bytesForBits[index + 2] & 0x3F) << 18)
                    | ((this.bytesForBits[index + 3] & 0x3F) << 12)
                    | ((this.bytesForBits[index + 4] & 0x3F) << 6)
                    | (this.bytesForBits[index + 5] & 0x3F);
            this.currentBitsetIndex += 48;
        }
        return value;
    }

    @Override
    public boolean usesVariableLength() {
        // This lets writeCompressedData store repeated values as zero deltas instead of
        // exceptions.
        return true;
    }
}
