/*
 * Estimates the byte sizes of int arrays, nested int arrays and padded arrays, each rounded up to
 * a multiple of 8.
 */
package com.quavaza.core;

/** Estimates of memory use in bytes. */
public class MemorySizes {

    /**
     * Extra bytes charged per element, used only by paddedIntArrayByteSize; it is public and can
     * be changed at run time.
     */
    public static int elementSize = 16;

    public static int arrayByteSize(int numElements) {
        // Uses this local 4, not the static elementSize, so changing that field does not change this
        // result.
        int bytesPerInt = 4;
        int byteSize = 0;
        if (numElements >= 0) {
            // A 12-byte header plus 4 bytes per int: 3 ints give 24 and 5 ints give 32 after
            // padding; a negative count gives 4, padded to 8.
            byteSize = 12 + (bytesPerInt * numElements);
        } else {
            byteSize = 4;
        }

        // Pad to a multiple of 8
        int remainder = byteSize % 8;
        if (remainder > 0) {
            byteSize += (8 - remainder);
        }

        return byteSize;
    }

    public static int intArrayByteSize(int[] array) {
        if (array != null) {
            return arrayByteSize(array.length);
        } else {
            return 8;
        }
    }

    public static int int2DByteSize(int[][] array) {
        int byteSize = 4;
        if (array != null) {
            // Header plus a 4-byte reference per row, then each non-null row's own padded size; a
            // null row adds only its reference.
            byteSize = 12 + (4 * array.length);
            for (int i = 0; i < array.length; i++) {
                if (array[i] != null) {
                    byteSize += intArrayByteSize(array[i]);
                }
            }
        }

        // Pad to a multiple of 8
        int remainder = byteSize % 8;
        if (remainder > 0) {
            byteSize += (8 - remainder);
        }

        return byteSize;
    }

    public static int int3DByteSize(int[][][] array) {
        int byteSize = 4;
        if (array != null) {
            byteSize = 12 + (4 * array.length);
            for (int i = 0; i < array.length; i++) {
                if (array[i] != null) {
                    byteSize += int2DByteSize(array[i]);
                }
            }
        }

        // Pad to a multiple of 8
        int remainder = byteSize % 8;
        if (remainder > 0) {
            byteSize += (8 - remainder);
        }

        return byteSize;
    }

    public static int paddedIntArrayByteSize(int[] array) {
        int byteSize = 4;
        if (array != null) {
            // Adds elementSize per element on top of the plain array size: 2 ints with the default
            // 16 give 24 + 32 = 56.
            byteSize = intArrayByteSize(array) + array.length * elementSize;
        }
        // Pad to a multiple of 8
        int remainder = byteSize % 8;
        if (remainder > 0) {
            byteSize += (8 - remainder);
        }

        return byteSize;
    }

}
