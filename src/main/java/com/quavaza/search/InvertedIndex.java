/*
 * Maps each term to a growable int array whose slot 0 counts the postings stored after it. add
 * appends in place and doubles the array when it is full. getPostings returns a trimmed copy
 * without the count slot. Callers must add occurrence numbers in non-decreasing order, since only
 * the last posting is checked for a repeat.
 */
package com.quavaza.search;

import java.util.Arrays;
import java.util.HashMap;

/** This class keeps, for each normalized term, the occurrence numbers of the words indexed
    under it, in text order. */
public class InvertedIndex
{
//Attributes-----------------------------------------------------------------------------------

/** postings by term; element 0 of each array holds the number of postings after it */
   protected HashMap postings = new HashMap();


//Methods--------------------------------------------------------------------------------------

/** Method that adds an occurrence of a term. Occurrences come in increasing order; a repeated
    one, say a word whose search form is the word itself, is kept once. */
   public void add(String term, int occurrenceNumber)
   {
      int[] termPostings = (int[]) this.postings.get(term);

      if (termPostings == null)
      {
         // Four slots hold the count plus room for three postings before the first doubling.
         termPostings = new int[4];
      }
      else if (termPostings[termPostings[0]] == occurrenceNumber)
      {
         // The postings arrive in order, so checking only the last one drops repeats: adding 7
         // twice in a row stores it once.
         return;
      }
      else if (termPostings[0]+1 == termPostings.length)
      {
         // The array is full when count+1 equals its length. With 4 slots holding 3 postings, it
         // grows to 8 before the fourth posting goes in.
         termPostings = Arrays.copyOf(termPostings, termPostings.length*2);
      }

      termPostings[0]++;
      termPostings[termPostings[0]] = occurrenceNumber;
      // The put is needed because a new or grown array is a different object from the one in the
      // map.
      this.postings.put(term, termPostings);
   }


/** Method that returns the occurrence numbers of a normalized term, or null if it has none. */
   public int[] getPostings(String term)
   {
      int[] termPostings = (int[]) this.postings.get(term);

      if (termPostings == null)
      {
         return null;
      }

      // Only slots 1 through count are copied, so callers never see spare capacity and cannot
      // change the stored postings.
      return Arrays.copyOfRange(termPostings, 1, termPostings[0]+1);
   }
}
