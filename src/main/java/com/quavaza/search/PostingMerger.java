/*
 * Combines sub-query results, each an ascending int array of occurrence numbers, into new result
 * lists. intersectWithin takes each result as a starting point and picks, from every other list,
 * the earliest result at or after a computed start. It keeps the combinations whose span fits the
 * word or verse distance and stops with SearchMemoryException once the kept results pass a byte
 * budget. union just concatenates the lists. Both end in toSortedArray, which sorts with
 * IntArrayComparator, can collapse equal results and returns null for none. Input lists must be
 * sorted by first occurrence number, because findFirstAtOrAfter searches them by bisection.
 */
package com.quavaza.search;

import com.quavaza.core.IntArrayComparator;
import com.quavaza.core.MemorySizes;
import com.quavaza.search.util.OccurrenceNumbersAndBookChapterVerseConvertor;
import com.quavaza.search.util.SearchMemoryException;

import java.util.Arrays;
import java.util.Vector;

/** This class combines the results of sub-queries. A result is an int array of the occurrence
    numbers it spans, in increasing order; result lists are sorted by IntArrayComparator. */
public class PostingMerger
{
//Attributes-----------------------------------------------------------------------------------

/** convertor giving the verse of an occurrence number */
   protected OccurrenceNumbersAndBookChapterVerseConvertor convertor;


//Constructors---------------------------------------------------------------------------------

/** Constructor accepting the convertor of the index whose postings are merged */
   public PostingMerger(OccurrenceNumbersAndBookChapterVerseConvertor iconvertor)
   {
      this.convertor = iconvertor;
   }


//Methods--------------------------------------------------------------------------------------

/** Method that returns the combinations of one result of each list that fall within the
    distance, in words (unit 0) or verses (unit 1); ordered combinations must follow the order
    of the lists without overlapping. It returns null when there is none. */
   public int[][] intersectWithin(int[][][] lists, int distance, int unit, boolean ordered)
          throws SearchMemoryException
   {
      Vector results = new Vector();
      // The byte tally starts from the size of an empty outer array. Each kept result then adds 4
      // bytes for its reference plus its own array size.
      int memorySize = MemorySizes.int2DByteSize(new int[0][]);

      for (int k = 0; k < lists.length; k++)
      {
         // One missing or empty list makes every combination impossible, so the answer is null at
         // once.
         if (lists[k] == null || lists[k].length == 0)
         {
            return null;
         }
      }

      // Each result in turn is taken as the first of a combination (an ordered one starts with
      // the first list), and each other list gives its earliest result after it. Lists before
      // the first's list must start strictly after it, so a combination is found once.
      for (int a = 0; a < lists.length && (a == 0 || !ordered); a++)
      {
         for (int i = 0; i < lists[a].length; i++)
         {
            int[] first = lists[a][i];
            int[][] combination = new int[lists.length][];
            combination[a] = first;
            // end tracks the largest occurrence in the combination; the span checked below runs
            // from first[0] to end.
            int end = first[first.length-1];
            int size = first.length;
            boolean found = true;

            for (int b = 0; b < lists.length && found; b++)
            {
               if (b != a)
               {
                  // Ordered: a is 0, so combination[b-1] is always filled before it is read. Each
                  // part must start after the previous part ends; a previous part ending at 12
                  // needs a start of 13 or more.
                  int start = ordered ? combination[b-1][combination[b-1].length-1]+1 :
                                        (b < a ? first[0]+1 : first[0]);
                  // Only the earliest qualifying result of each list is tried, so one starting
                  // result yields at most one combination.
                  int j = findFirstAtOrAfter(lists[b], start);
                  found = j < lists[b].length;

                  if (found)
                  {
                     combination[b] = lists[b][j];
                     end = Math.max(end, combination[b][combination[b].length-1]);
                     size = size + combination[b].length;
                  }
               }
            }

            // A missing part in any list, or a span that is too wide, drops this starting result.
            if (found && this.isWithin(first[0], end, distance, unit))
            {
               int[] result = new int[size];
               size = 0;

               for (int b = 0; b < combination.length; b++)
               {
                  System.arraycopy(combination[b], 0, result, size, combination[b].length);
                  size = size + combination[b].length;
               }

               // The parts can interleave when the search is unordered, so the merged occurrences
               // are sorted to keep the result ascending.
               Arrays.sort(result);
               results.add(result);

               // 1572864 is 1.5 × 1024 × 1024 bytes, the limit the queries use.
               memorySize = memorySize + 4 + MemorySizes.intArrayByteSize(result);
               // Passing the limit aborts the whole intersection; SearchQuery.search turns this
               // into status -9.
               if (memorySize > 1572864)
               {
                  throw new SearchMemoryException("Too many results");
               }
            }
         }
      }

      // Different starting results can yield the same combination, so duplicates are removed.
      return this.toSortedArray(results, true);
   }


/** Method that returns all the results of the lists, sorted, each one once if
    removeDuplicates is set. It returns null when there is none. */
   public int[][] union(int[][][] lists, boolean removeDuplicates)
   {
      Vector results = new Vector();

      for (int k = 0; k < lists.length; k++)
      {
         if (lists[k] != null)
         {
            // Null lists are skipped, and the result arrays are shared rather than copied.
            results.addAll(Arrays.asList(lists[k]));
         }
      }

      return this.toSortedArray(results, removeDuplicates);
   }


/** Method that tells whether the occurrences from first to last lie within the distance. */
   protected boolean isWithin(int first, int last, int distance, int unit)
   {
      // For verses, the two ends are compared by the convertor's index. Both ends in the same
      // verse give 0, which fits any positive distance.
      if (unit == 1)
      {
         // The convertor's word indices count the verses of the indexed text.
         return this.convertor.findWordIndex(last) - this.convertor.findWordIndex(first) < distance;
      }

      // For words, occurrences 10 and 14 span 4, which fits a distance of 5 but not 4.
      return last - first < distance;
   }


/** Method that returns the index of the first result starting at or after an occurrence
    number, or the list's length if there is none. */
   protected static int findFirstAtOrAfter(int[][] list, int occurrenceNumber)
   {
      int low = 0;
      int high = list.length;

      while (low < high)
      {
         // The unsigned shift gives the midpoint without the overflow that low + high could cause.
         int middle = (low + high) >>> 1;

         // Only each result's first occurrence is compared. First elements 3, 8, 15 searched for 9
         // give index 2.
         if (list[middle][0] < occurrenceNumber)
         {
            low = middle + 1;
         }
         else
         {
            high = middle;
         }
      }

      return low;
   }


/** Method that sorts results, drops repeated ones if asked and returns them, or null if there
    is none. */
   protected int[][] toSortedArray(Vector results, boolean removeDuplicates)
   {
      int[][] sorted = (int[][]) results.toArray(new int[results.size()][]);
      Arrays.sort(sorted, IntArrayComparator.getInstance());

      int count = 0;
      for (int k = 0; k < sorted.length; k++)
      {
         // After sorting, equal results sit next to each other, so comparing with the last kept
         // one is enough. Kept entries are packed to the front of the array.
         if (!removeDuplicates || count == 0 ||
             IntArrayComparator.getInstance().compare(sorted[count-1], sorted[k]) != 0)
         {
            sorted[count] = sorted[k];
            count++;
         }
      }

      // An empty list gives null rather than an empty array, matching the null-for-none rule of
      // the queries.
      return count == 0 ? null : Arrays.copyOf(sorted, count);
   }
}
