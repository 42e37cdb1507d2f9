package com.quavaza.data;

import com.quavaza.core.ByteRangeComparator;
import com.quavaza.data.compression.ArrayIndexer;
import com.quavaza.search.ExpandableLexicon;

/**
 * Sort key made of an entry index into shared byte data plus a count of leading characters rotated
 * to the end. All instances share sharedData, indexer and the two scratch buffers.
 */
public class IndexedKey implements Comparable {
	protected static byte[] sharedData;
	protected static ArrayIndexer indexer;
	protected static byte[] bufferA = new byte[256];
	protected static byte[] bufferB = new byte[256];
	
	protected byte skipCount;	// Number of leading UTF-8 characters moved behind the separator
	protected int offset;	// Entry index in the indexer
	
	public static void setIndexer(ArrayIndexer indexer) {
		IndexedKey.indexer = indexer;
	}
	
	public static void setData(byte[] data) {
		IndexedKey.sharedData = data;
	}
	
	// Expand an index for general comparison
	private int encodeKey(byte[] buffer) {
		int curLoc = 0;
		int iBufLoc = 0;
		int iBufLength;
		int skipped;
		iBufLength = indexer.getEntryLength(offset);
		curLoc = indexer.getEntryStart(offset);

		// Count the bytes of the leading characters to skip
		int skipCountBytes = 0;
		for (skipped = 0; skipped < skipCount; skipped++) {
			if ((sharedData[curLoc + skipCountBytes] & 0x80) == 0) {
				skipCountBytes += 1;	// 0xxxxxxx
			} else if ((sharedData[curLoc + skipCountBytes] & 0xE0) == 0xC0) {
				skipCountBytes += 2;	// 110xxxxx and the next has 10xxxxxx
			} else {
				skipCountBytes += 3;
			}
		}

		// Copy the rest of the key, then the separator, then the skipped prefix
		for (int i = skipCountBytes; i < iBufLength; i++, iBufLoc++) {
			buffer[iBufLoc] = sharedData[curLoc + i];
		}
		buffer[iBufLoc] = (byte)ExpandableLexicon.keySeparator;
		iBufLoc++;
		for (int i = 0; i < skipCountBytes; i++, iBufLoc++) {
			buffer[iBufLoc] = sharedData[curLoc + i];
		}
		
		return iBufLoc;
	}
	
	public void setSkipCount(byte skipCount) {
		this.skipCount = skipCount;
	}
	
	public void setOffset(int offset) {
		this.offset = offset;
	}

	/**
	 * Any object that is not an IndexedKey compares as greater than this key.
	 */
	@Override
	public int compareTo(Object o) {
		int compare;
		if (o instanceof IndexedKey) {
			IndexedKey other = (IndexedKey)o;
			// Expand both
			int buf1Count = encodeKey(bufferA);
			int buf2Count = other.encodeKey(bufferB);

			// Compare the expanded byte ranges
			compare = ByteRangeComparator.compareByteRanges(bufferA, 0, buf1Count, bufferB, 0, buf2Count);
		} else {
			compare = -1;
		}
		return compare;
	}
}
