package com.quavaza.data.resources;

import com.quavaza.data.VersifiedWordLocation;
import com.quavaza.data.resources.locations.BitsetIndexLocation;
import com.quavaza.data.resources.locations.BookChapterVerse;
import com.quavaza.data.resources.locations.ResourceLocation;

import java.util.Arrays;

/**
 * describes the structure of a resource: its structure points,
 * the start positions of its verses and its anchors.
 */
public class ResourceStructure implements java.io.Serializable 
{
	
	//serialVersionUID
	private static final long serialVersionUID = 2828788981731529580L;

	//a comparator to compare structure points with:
	protected transient StructurePointComparator locationComparator;

	//map of anchors in this section keyed by anchor name, value object is a link location:
	protected java.util.Hashtable anchorNamesToLocationsHash;

	//flags of which verses or chapters exist:
	protected transient boolean[] verseMarks = null;

	//the location with which to start the high level book contents list:
	protected ResourceLocation initialLocation;

	//top level structure points, searched by location:
	protected StructurePoint[] structurePoints;

	//compressed verse start positions (offsets into the resource content file in bytes):
	protected com.quavaza.data.compression.FixedBitWidthCompressor structureStarts;

	//boundaries of the blocks of structure starts, each block is searched separately:
	protected int[] structureStartsDecreasingIndices;

	//compressed verse hash codes, at the same indices as their structure starts:
	protected com.quavaza.data.compression.FixedBitWidthCompressor structureStartsInvertedIndex;


	/**
	 * gets the start bit position of a certain book, chapter, verse.
	 * @param verse A Book Chapter Verse structure with the reference of which the in-resource start position is sought.
	 * @return The start bit position from the beginning of the resource of the passed-in book-chapter-verse, or -1 if the bcv cannot be found in the ResourceStructure calling this function.
	 */
	public int getStartBitOfVerse(BookChapterVerse verse)
	{
		// This is -1 when the verse is missing. The hash code is the key, and the same index in
		// structureStarts gives its start in bytes.
		int start = -1;
		mainblock:{
			int verseCode = verse.hashCode();

			//find the index of the bcv with inverted index:
			int idx = structureStartsInvertedIndex.findIndex(verseCode);

			//is the bcv found?
			if(idx < 0) break mainblock;

			//yes, what is its start bit position (*8 since it is in byte units):
			start = structureStarts.getValue(idx)*8;

		}
		return start;
	}

	/**
	 * gets the segment bit start postition of any pin location.
	 * @param location A location such as a bit position or verse index.
	 * @return The start bit position of the location, or -1 if not found.
	 */
	public int getStartBitOfLocation(ResourceLocation location)
	{
		// Location types not handled below give -1.
		int bitPos = -1;

		//is this a verse index?
		if(location instanceof BookChapterVerse)
		{
			//yes, search for the verse based on the verse index:
			bitPos = getStartBitOfVerse((BookChapterVerse)location);

		} else if(location instanceof VersifiedWordLocation)
		{
			//yes, it is a word location, find and return its verse based start bit position:
			bitPos = getStartBitOfVerse(((VersifiedWordLocation)location).getVerse());

		} else //is it a bit position location?
			if(location instanceof BitsetIndexLocation)
		{
			//yes, use its bit position unless it is of type 2:
			BitsetIndexLocation bloc = (BitsetIndexLocation)location;
			// Type 2 positions are not used and give -1.
			if(bloc.getType() != 2)
			{
				bitPos = bloc.getIndex();
			}
		}
		return bitPos;
	}

	/**
	 * finds the structure point containing the specified bit
	 * @param bitStartPos a bit position in the resource section
	 * @return the smallest structure point containing the specified bit
	 */
	public StructurePoint findStructurePoint (int bitStartPos)
	{
		// This is null when there are no points or the bit lies before the first one.
		StructurePoint foundPoint = null;

		if(structurePoints != null)
		{
			// The comparator is created lazily because it is transient and null after
			// deserialization.
			if(locationComparator == null)
				//location comparator:
				locationComparator = new StructurePointComparator(new com.quavaza.data.resources.locations.LocationComparator(this));

			// This is a search key only. Its type of 1 differs from the type 2 that
			// getStartBitOfLocation rejects.
			BitsetIndexLocation searchLocation = new BitsetIndexLocation(bitStartPos, 1);
			StructurePoint searchPoint = new StructurePoint("", searchLocation);

			//find the top level structure point:
			int sectionIndex = Arrays.binarySearch(structurePoints, searchPoint, locationComparator);
			// The point at or before the bit is used. This requires every level to be sorted by
			// the same comparator.
			if(sectionIndex < 0)
				sectionIndex = (-sectionIndex)-2;
			if(sectionIndex >= 0)
			{
				foundPoint = structurePoints[sectionIndex];
				StructurePoint[] foundPointChildren = foundPoint.getChildren();

				//get the point's children and see if that is any smaller match:
				boolean searchingForSmallerSubSection = true;
				// The search descends while a child starts at or before the bit. When the bit
				// precedes all children, the parent is kept.
				while(searchingForSmallerSubSection && foundPointChildren != null)
				{
					//find the child:
					sectionIndex = Arrays.binarySearch(foundPointChildren, searchPoint, locationComparator);
					if(sectionIndex < 0)
						sectionIndex = (-sectionIndex)-2;
					if(sectionIndex >= 0)
					{
						//keep searching:
						foundPoint = foundPointChildren[sectionIndex];
						foundPointChildren = foundPoint.getChildren();
					}
					else
					{
						searchingForSmallerSubSection = false;
					}
				}
			}
		}

		return foundPoint;
	}

	/**
	 * gets the resource's initial location.
	 * The is the high level location that is intended when
	 * a user requests this resource to be displayed.
	 * @return The highest level location that should be displayed as an overview of this resource.
	 */
	public com.quavaza.data.resources.locations.ResourceLocation getInitialLocation()
	{
		return initialLocation;
	}

	/**
	 * gets a resource location of an anchor in the resource.
	 * @param anchorName the name of the anchor
	 * @return the location of the anchor, or null if not found
	 */
	public ResourceLocation getLocationByAnchor(String anchorName)
	{
		// Without an anchor table every lookup gives null.
		if(anchorNamesToLocationsHash != null)
			return (ResourceLocation)anchorNamesToLocationsHash.get(anchorName);
		else return null;
	}

	/**
	 * locates the verse starting at or before a certain bit position.
	 * this method requires a search of verse start bit positions and so is not very fast.
	 * @param bitPos A bit position from the beginning of the resource's compressed content.
	 * @param result The verse to store the located verse in.
	 * @return True if a verse is located, false if not.
	 */
	public boolean locateVerseAt(int bitPos, BookChapterVerse result)
	{
		boolean found = false;
		int foundIndexPos = -1;
		mainblock: {
			//ignore missing inverted indices:
			if(structureStarts == null
					|| structureStartsDecreasingIndices == null
					|| structureStartsInvertedIndex == null)
				break mainblock;

			//use the structure start bit positions to find a nearby start:
			//(the decreasing indices split them into these blocks:)
			int searchStartPos = 0;
			int searchEndPos = -1;
			foundIndexPos = -1;
			int maxFoundBitPos = -1;
			// Each block of structureStarts is sorted on its own, so each is searched separately.
			// The last block ends at the inverted index's size.
			for(int a=0; a<=structureStartsDecreasingIndices.length; a++)
			{
				if(a==structureStartsDecreasingIndices.length)
					searchEndPos = structureStartsInvertedIndex.size();
				else
					searchEndPos = structureStartsDecreasingIndices[a];

				//find a surrounding verse from this block:
				int startIdx = structureStarts.binarySearch(searchStartPos, searchEndPos, bitPos/8);
				// A miss maps to the entry before the insertion point, which is the start at or
				// before the target.
				if(startIdx < 0)
					startIdx = (-startIdx)-2;

				if(startIdx >= 0)
				{

					//does this verse start at or before the target bit position?
					int foundBitPos = structureStarts.getValue(startIdx)*8;
					if(foundBitPos <= bitPos)
					{

						// Across blocks, the latest start at or before bitPos wins.
						if(foundIndexPos < 0 || foundBitPos > maxFoundBitPos)
						{
							//is this better than any index found in other blocks?
							foundIndexPos = startIdx;
							maxFoundBitPos = foundBitPos;

						}
					}
				}

				//advance to the next block:
				searchStartPos = searchEndPos;
			}

		}

		//was a matching verse found?
		if(foundIndexPos >= 0)
		{
			BookChapterVerse.fromHashCode(structureStartsInvertedIndex.getValue(foundIndexPos), result);
			found = true;
		}

		return found;
	}

	/**
	 * gets the numbers of all verses in a certain chapter.
	 * @param book index of the books with the chapter
	 * @param chapter index of chapter
	 * @return the verse numbers in this book and chapter, or null if there are none
	 */
	public int[] getChapterVerseIndices (int book, int chapter)
	{
		int[] verses = null;
		mainBlock:{

			//ignore missing inverted indices:
			if(structureStarts == null
					|| structureStartsInvertedIndex == null)
				break mainBlock;

			// This relies on the inverted index being ordered by hash code. All verses of a
			// chapter must lie between the codes for verse 0 and verse MAX_COUNT-1.
			BookChapterVerse bcv = new BookChapterVerse(book, chapter, 0);
			int firstFoundVerseIdx = structureStartsInvertedIndex.findIndex(bcv.hashCode());
			if(firstFoundVerseIdx < 0)
				firstFoundVerseIdx = (-firstFoundVerseIdx)-1;
			bcv.setVerse(BookChapterVerse.MAX_COUNT-1);
			int lastFoundVerseIdx = structureStartsInvertedIndex.findIndex(bcv.hashCode());
			if(lastFoundVerseIdx < 0)
				lastFoundVerseIdx = (-lastFoundVerseIdx)-2;
			if(lastFoundVerseIdx >= structureStartsInvertedIndex.size())
				lastFoundVerseIdx = structureStartsInvertedIndex.size()-1;

			//were no matching verses found?
			if(lastFoundVerseIdx < firstFoundVerseIdx)
				break mainBlock;

			//yes, collect them:

			//initialize storage:
			if (verseMarks == null)
				verseMarks = new boolean[BookChapterVerse.MAX_COUNT];
			//clear existing entries:
			int v=0;
			for(v=0; v<verseMarks.length; v++)
				verseMarks[v] = false;

			//add arbitrary number of new entries:
			for(int a=firstFoundVerseIdx; a<=lastFoundVerseIdx; a++)
			{
				BookChapterVerse.fromHashCode(structureStartsInvertedIndex.getValue(a), bcv);
				verseMarks[bcv.getVerse()] = true;
			}
			int numVerses = 0;
			// The marks sort the result ascending and merge duplicates.
			for(v=0; v<verseMarks.length; v++)
				if(verseMarks[v])
					numVerses++;

			//transfer verses to result storage:
			verses = new int[numVerses];
			int idx = 0;
			for(v=0; v<verseMarks.length; v++)
			{
				if(verseMarks[v])
				{
					verses[idx] = v;
					idx++;
				}
			}

		}

		return verses;

	}

	/**
	 * gets the start bit position of the next verse in the document or book chapter.
	 * @param verse the verse whose next verse you want to find
	 * @return the bit position of the next verse, Integer.MAX_VALUE if the verse is the last one, or -1 if it cannot be found
	 */
	public int getNextStartBit(BookChapterVerse verse)
	{
		int nextStart = -1;
		mainblock:{

			//ignore missing inverted indices:
			if(this.structureStarts == null
					|| structureStartsInvertedIndex == null)
				break mainblock;

			//find the bcv with inverted index in the inverted index:
			int position = structureStartsInvertedIndex.findIndex(verse.hashCode());
			int numStarts = this.structureStarts.size();

			if(position < 0)
				break mainblock;

			// The next start is the next entry in index order. The last entry gives
			// Integer.MAX_VALUE.
			if(position < numStarts-1)
				nextStart = this.structureStarts.getValue(position+1)*8;
			else
				nextStart = Integer.MAX_VALUE; //this verse is the last in the document/book

		}
		return nextStart;
	}

	/**
	 * gets the inverted index of verse starts in this resource section
	 * @return inverted index
	 */
	public com.quavaza.data.compression.FixedBitWidthCompressor getInvertedIndex()
	{
		return this.structureStartsInvertedIndex;
	}

	/**
	 * gets the numbers of all chapters in a certain book that have verses.
	 * @param book index of the books
	 * @return the chapter numbers in this book, or null if the book has no verses
	 */
	public int[] getBookVerseIndices (int book)
	{
		int[] chapters = null;
		mainBlock:{

			//ignore missing inverted indices:
			if(this.structureStarts == null
					|| structureStartsInvertedIndex == null)
				break mainBlock;

			// Same range scan as getChapterVerseIndices, but over the whole book and marking
			// chapters.
			BookChapterVerse bcv = new BookChapterVerse(book, 0, 0);
			int firstFoundVerseIdx = structureStartsInvertedIndex.findIndex(bcv.hashCode());
			if(firstFoundVerseIdx < 0)
				firstFoundVerseIdx = (-firstFoundVerseIdx)-1;
			bcv.setChapter(BookChapterVerse.MAX_COUNT-1);
			bcv.setVerse(BookChapterVerse.MAX_COUNT-1);
			int lastFoundVerseIdx = structureStartsInvertedIndex.findIndex(bcv.hashCode());
			if(lastFoundVerseIdx < 0)
				lastFoundVerseIdx = (-lastFoundVerseIdx)-2;
			if(lastFoundVerseIdx >= structureStartsInvertedIndex.size())
				lastFoundVerseIdx = structureStartsInvertedIndex.size()-1;

			//were no matching verses found?
			if(lastFoundVerseIdx < firstFoundVerseIdx)
				break mainBlock;

			//yes, collect them:

			//initialize storage:
			if (verseMarks == null)
				verseMarks = new boolean[BookChapterVerse.MAX_COUNT];
			//clear existing entries:
			int v=0;
			for(v=0; v<verseMarks.length; v++)
				verseMarks[v] = false;

			//add arbitrary number of new entries:
			for(int a=firstFoundVerseIdx; a<=lastFoundVerseIdx; a++)
			{
				BookChapterVerse.fromHashCode(structureStartsInvertedIndex.getValue(a), bcv);
				verseMarks[bcv.getChapter()] = true;
			}
			int numChapters = 0;
			for(v=0; v<verseMarks.length; v++)
				if(verseMarks[v])
					numChapters++;

			//transfer chapters to result storage:
			chapters = new int[numChapters];
			int idx = 0;
			for(v=0; v<verseMarks.length; v++)
			{
				if(verseMarks[v])
				{
					chapters[idx] = v;
					idx++;
				}
			}

		}

		return chapters;
	}

	/**
	 * gets the resource's verse start positions.
	 * @return Compressed array of verse start positions in bytes.
	 * May be used, for example, to determine the size of a verse.
	 */
	public com.quavaza.data.compression.FixedBitWidthCompressor getStructureStarts()
	{
		return structureStarts;
	}


}
