/*
 * Answers the start and length of each entry from a single table of boundaries.
 */
package com.quavaza.data.compression;

/**
 * Locates entries laid end to end in a shared array: entry i runs from its start up to the start
 * of entry i + 1.
 */
public class ArrayIndexer {

    // start of every entry, followed by the end of the last one:
    protected int[] entryStarts;

    /**
     * @param entryStarts The start of every entry, then the end of the last entry.
     */
    public ArrayIndexer(int[] entryStarts) {
        this.entryStarts = entryStarts;
    }

    public int getEntryStart(int entry) {
        return entryStarts[entry];
    }

    public int getEntryLength(int entry) {
        // Reads the next boundary, so the table has one more element than there are entries; for
        // starts {0, 3, 7}, entry 1 starts at 3 and has length 4.
        return entryStarts[entry + 1] - entryStarts[entry];
    }
}
