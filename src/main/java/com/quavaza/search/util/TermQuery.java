package com.quavaza.search.util;

import com.quavaza.core.IntArrayComparator;
import com.quavaza.core.MemorySizes;
import com.quavaza.search.InvertedIndex;
import com.quavaza.search.PostingMerger;
import com.quavaza.search.text.TermNormalizer;

import java.io.IOException;

/** This class represents a 'TermQuery'. It can be instantiated for a specific search
    and will keep the search information. It can return search results on different
    indices. */
public class TermQuery extends SearchQuery
{
//Constructors---------------------------------------------------------------------------------

/** Constructor accepting the search string. The string must be a single term. */
   public TermQuery(String isearchString)
   {
      // term and searchString hold the same normalized text, so toString shows the normalized
      // form, not the input.
      this.searchString = TermNormalizer.normalize(isearchString);
      this.subQueries = null;
      this.isTerm = true;
      this.term = this.searchString;
      this.ordered = false;
      this.distance = 1;
   //Word unit
      this.unit = 0;
      // Status 0 is the only one under which evaluate looks up postings.
      this.resetStatus();
   }

//Methods--------------------------------------------------------------------------------------

/** Sets the parsing status to 0 and returns it. */
   public int resetStatus()
   {
      this.parsingStatus = 0;
      return this.parsingStatus;
   }
   
/** Method that returns the search results of a search string on an inverted index. It needs
    a Posting Merger as part of its arguments. */
   @Override
   protected int[][] evaluate(InvertedIndex invertedIndex, PostingMerger postingMerger)
          throws SearchMemoryException, IOException
   {
   //Search results
      int[][] searchResults = null;

   //A result too big on an earlier index does not stop a search on this one
      this.resetStatus();

   //Search the term
      if (this.parsingStatus == 0)
      {
      //Retrieve postings
         int[] postings = invertedIndex.getPostings(this.term);

      //Found postings
         if (postings != null)
         {
         //Only include this search if it's not too big (1.5 MB)
            if (MemorySizes.paddedIntArrayByteSize(postings) <= 1572864)
            {
            //Restore index arrays
               searchResults = IntArrayComparator.toIntArrays(postings);
            }
            else
            {
               // 1572864 is 1.5 × 1024 × 1024 bytes. Status -9 marks an oversized result, until
               // the next evaluate call looks again.
               this.parsingStatus = -9;
            }
         }
      }
      
      // Null comes back both for a term with no postings, where status stays 0, and for an error;
      // getParsingStatus tells them apart.
      return searchResults;
   }
    
   
   @Override
   public String toString()
   {
      if (this.parsingStatus == 0)
      {
         return this.searchString;
      }
      else
      {
         return "this.parsingStatus="+this.parsingStatus+" on this.searchString="+this.searchString;
      }
   }
}
