/*
 * Lazily builds an inverted index and a verse convertor, under the singleton's lock, for the
 * resource named in the application state. It reads a fresh copy of that resource from storage.
 * buildIndex pairs each verse's start byte with its packed verse code, walks every node of the
 * body while moving a verse pointer forward by content position, and numbers each searchable,
 * non-empty normalized word. Each word is indexed under its text and under every token of its
 * searchForm property. The method then records where book, chapter and verse change across the
 * verses that hold words, and packs these tables into FixedBitWidthCompressors for the convertor.
 * deleteIndex clears both, so the next getIndex or getConvertor rebuilds them.
 */
package com.quavaza.search;

import com.quavaza.androidbible.BibleApplication;
import com.quavaza.data.compression.FixedBitWidthCompressor;
import com.quavaza.data.css.AttributesManager;
import com.quavaza.data.nodes.Node2;
import com.quavaza.data.nodes.StartTagNodeStack;
import com.quavaza.data.nodes.TextNode;
import com.quavaza.data.resources.Resource;
import com.quavaza.data.resources.ResourceBody;
import com.quavaza.data.resources.locations.BookChapterVerse;
import com.quavaza.resourceloader.ResourceManager;
import com.quavaza.search.text.TermNormalizer;
import com.quavaza.search.util.OccurrenceNumbersAndBookChapterVerseConvertor;
import com.quavaza.storage.StorageManager;

import java.util.Arrays;
import java.util.StringTokenizer;

/** This class builds and keeps the search index of the loaded resource. The words of its
    searchable text are numbered in order and indexed under their normalized text and their
    search forms; the verses they fall in go into the convertor. */
public class SearchIndexManager
{
//Attributes-----------------------------------------------------------------------------------

/** The one instance */
   private static SearchIndexManager instance;

/** The index, or null until it is built */
   protected InvertedIndex invertedIndex;

/** The convertor between occurrence numbers and verses of the index */
   protected OccurrenceNumbersAndBookChapterVerseConvertor convertor;


//Methods--------------------------------------------------------------------------------------

/** Method that returns the one instance */
   public static synchronized SearchIndexManager getInstance()
   {
      if (instance == null)
      {
         instance = new SearchIndexManager();
      }
      return instance;
   }


/** Method that drops the index, so that it is built again when next needed */
   public synchronized void deleteIndex()
   {
      this.invertedIndex = null;
      this.convertor = null;
   }


/** Method that returns the index of the loaded resource, building it first if needed */
   public synchronized InvertedIndex getIndex()
   {
      if (this.invertedIndex == null)
      {
         // A copy of the resource, read again from its file, gives the text, so the reading
         // view keeps its place in its own copy.
         Resource resource = ResourceManager.getInstance().loadResource(StorageManager.contentFileFor(
                 BibleApplication.getInstance().getStateData().getLastResourceName()));
         // The copy is destroyed as soon as buildIndex returns; the index and convertor hold
         // values read out of it.
         this.buildIndex(resource);
         resource.destroy();
      }
      return this.invertedIndex;
   }


/** Method that returns the convertor of the index of the loaded resource */
   public synchronized OccurrenceNumbersAndBookChapterVerseConvertor getConvertor()
   {
      // getIndex builds the convertor along with the index, so calling it first makes sure the
      // convertor is set.
      this.getIndex();
      return this.convertor;
   }


/** Method that builds the index and the convertor from the text of a resource */
   protected void buildIndex(Resource resource)
   {
      ResourceBody body = resource.getBody();
      AttributesManager attributesManager = body.getAttributesManager();
      StartTagNodeStack tagStack = new StartTagNodeStack();

   //Verse starts (in bytes, high half) with their verse codes (low half), in text order
      FixedBitWidthCompressor starts = body.getStructure().getStructureStarts();
      FixedBitWidthCompressor codes = body.getStructure().getInvertedIndex();
      long[] verseStarts = new long[codes.size()];
      for (int k = 0; k < verseStarts.length; k++)
      {
         // The start goes in the high 32 bits, so sorting the longs orders verses by position, and
         // the low half carries the packed BookChapterVerse code. Start 100 with code 2818832
         // becomes 100·2^32 + 2818832.
         verseStarts[k] = ((long) starts.getValue(k) << 32) | codes.getValue(k);
      }
      Arrays.sort(verseStarts);

   //Locations: the verses holding indexed words, with their first occurrence numbers
      int[] locationStarts = new int[verseStarts.length+1];
      int[] locationCodes = new int[verseStarts.length];
      int numLocations = 0;
      int occurrenceNumber = 0;
      // verse indexes verseStarts; -1 means the text has not reached the first verse start yet.
      int verse = -1;
      InvertedIndex index = new InvertedIndex();

   //Read the whole text
      body.rewindToStart();
      body.loadContentBits(body.getContentSize(), Integer.MAX_VALUE);
      // offset is the content size before a node is read. It is compared with verse start bytes
      // times 8, so it is treated as a bit position.
      int offset = body.getContentSize();
      Node2 node;
      while ((node = body.nextNode(attributesManager, tagStack)) != null)
      {
         // Every verse starting at or before the node is passed, so a run of verses without words
         // is skipped at once. A verse starting at byte 40 is reached once offset is 320 or more.
         while (verse+1 < verseStarts.length && (verseStarts[verse+1] >>> 32)*8 <= offset)
         {
            verse++;
         }

         // Words before the first verse are not indexed.
         if (verse >= 0 && node instanceof TextNode &&
             "true".equals(attributesManager.getPropertyValue(tagStack, "searchable")))
         {
            String word = TermNormalizer.normalize(((TextNode) node).getText());

            // Punctuation on its own is no word and takes no number.
            if (word.length() > 0)
            {
               // A location is opened only when the word's verse differs from the last one
               // recorded, so each verse holding words is listed once, with its first word's
               // number. The int cast keeps the low half, the verse code.
               if (numLocations == 0 || locationCodes[numLocations-1] != (int) verseStarts[verse])
               {
                  locationStarts[numLocations] = occurrenceNumber;
                  locationCodes[numLocations] = (int) verseStarts[verse];
                  numLocations++;
               }

               // The text and all its search forms share one occurrence number, so a hit on any of
               // them points at the same word. add drops the repeat when a form equals the text.
               index.add(word, occurrenceNumber);

               String searchForm = attributesManager.getPropertyValue(tagStack, "searchForm");
               if (searchForm != null)
               {
                  // The search forms are separated by whitespace.
                  StringTokenizer forms = new StringTokenizer(searchForm);
                  while (forms.hasMoreTokens())
                  {
                     index.add(TermNormalizer.normalize(forms.nextToken()), occurrenceNumber);
                  }
               }

               // Only non-empty searchable words advance the count, so occurrence numbers have no
               // gaps.
               occurrenceNumber++;
            }
         }
         // offset is read after the node is handled, so it gives the position of the next node.
         offset = body.getContentSize();
      }

   //Changes of book, chapter and verse: location indices (rows 0, 2, 4) and values (1, 3, 5)
      locationStarts[numLocations] = occurrenceNumber;
      // Rows 0 and 1 hold book changes, rows 2 and 3 chapter changes, rows 4 and 5 verse changes.
      // A location adds at most one entry per level, so numLocations columns are enough.
      int[][] changes = new int[6][numLocations];
      int[] numChanges = new int[3];
      // Starting at -1 makes the first location count as a change at every level.
      int[] previous = {-1, -1, -1};
      BookChapterVerse bcv = new BookChapterVerse();
      for (int k = 0; k < numLocations; k++)
      {
         BookChapterVerse.fromHashCode(locationCodes[k], bcv);
         int[] current = {bcv.getBook(), bcv.getChapter(), bcv.getVerse()};

         // A new book is a new chapter, a new chapter a new verse count, and so is a verse not
         // following the one before.
         boolean changed = false;
         for (int t = 0; t < 3; t++)
         {
            // Once a higher level changes, every lower level records too. A verse is expected to
            // be the previous one plus 1: verses 3, 4, 5 record only 3, while 3 then 5 records
            // both. Going from 1:31 to 2:1 records a chapter and a verse but no book.
            changed = changed || current[t] != previous[t] + (t == 2 ? 1 : 0);
            if (changed)
            {
               changes[2*t][numChanges[t]] = k;
               changes[2*t+1][numChanges[t]] = current[t];
               numChanges[t]++;
            }
         }
         previous = current;
      }

      // The arguments are the location count, the last occurrence number, then the index and value
      // rows for books, chapters and verses, each trimmed to its own count. Last come the location
      // starts, end marker included.
      this.convertor = new OccurrenceNumbersAndBookChapterVerseConvertor(numLocations,
              occurrenceNumber-1, compress(changes[0], numChanges[0]), compress(changes[1], numChanges[0]),
              compress(changes[2], numChanges[1]), compress(changes[3], numChanges[1]),
              compress(changes[4], numChanges[2]), compress(changes[5], numChanges[2]),
              compress(locationStarts, numLocations+1));
      // The index is set after the convertor, so a non-null index means both are ready.
      this.invertedIndex = index;
   }


/** Method that stores the first count values in a compressor */
   protected static FixedBitWidthCompressor compress(int[] values, int count)
   {
      // maxValue starts at 1, so empty or all-zero input still gets a width from bitsNeeded(1).
      int maxValue = 1;
      for (int k = 0; k < count; k++)
      {
         maxValue = Math.max(maxValue, values[k]);
      }

      int bitsNeeded = FixedBitWidthCompressor.bitsNeeded(maxValue);
      // The compressor is sized for count values of bitsNeeded bits each.
      FixedBitWidthCompressor compressor = new FixedBitWidthCompressor(count*bitsNeeded, bitsNeeded);
      for (int k = 0; k < count; k++)
      {
         compressor.append(values[k], false);
      }
      return compressor;
   }
}
