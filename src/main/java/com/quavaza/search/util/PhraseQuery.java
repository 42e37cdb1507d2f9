package com.quavaza.search.util;

import com.quavaza.core.IntArrayComparator;
import com.quavaza.core.MemorySizes;
import com.quavaza.search.InvertedIndex;
import com.quavaza.search.PostingMerger;

import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** This class represents a 'PhraseQuery'. It can be instantiated for a specific search
    and will keep the search information. It can return search results on different
    indices. */
public class PhraseQuery extends SearchQuery
{

//Attributes-----------------------------------------------------------------------------------

/** pattern recognizing wildcards used in Phrase Queries */
   protected Pattern wildcardPattern; 


//Constructors---------------------------------------------------------------------------------

/** Constructor accepting the search string. The phrase may contain wildcards separating it into
    different sub-phrases. */
   public PhraseQuery(String isearchString, boolean iuseDistance,
                      boolean iisVerse, int idistance)
   {

      // A wildcard is a '*' with whitespace on both sides; "a*b" or a leading "* a" is not one.
      this.wildcardPattern = Pattern.compile("\\s\\*\\s");

      this.searchString = isearchString;
   
   //Set filter parameters (unit 1 is verse, 0 is word)
      if (iuseDistance)
      {
         // Unit 1 counts verses, 0 words; the distance comes from a within clause or from the
         // enclosing phrase.
         if (iisVerse)
         {
            this.unit = 1;
         }
         else
         {
            this.unit = 0;
         }
      
         this.distance = idistance;
      }
      else
      {      
      //Recognize wildcard
        Matcher wildcardMatcher = this.wildcardPattern.matcher(this.searchString);
      
      //Wildcard found. Set distance to 1 to any subphrase and set a verse distance.
         if (wildcardMatcher.find())
         {
            // With a wildcard the sub-phrases only have to fall inside one verse, in order.
            this.unit = 1;
            this.distance = 1;
         }
      
      //No wildcard found.
         else
         {
         //Count number of words
            StringTokenizer words = 
                    new StringTokenizer(this.searchString, " \t\r\n\f");
            
            int numWords = words.countTokens();
            
            this.unit = 0;
            // Without a wildcard the window is the word count, so "in the beginning" spans 3
            // words.
            this.distance = numWords;
         }
      }
      
      // Phrase sub-queries are always intersected with ordered set to true.
      this.ordered = true;
   
   //Parse phrase looking for any wildcards
      this.parseWildcards();
   }

   
//Methods--------------------------------------------------------------------------------------

/** Method that parses a well-formed string expression for any wildcards and separates any
    phrases contained in it. Any results are placed in a sub-query vector. */
   protected int parseWildcards()
   {
      Matcher wildcardMatcher = this.wildcardPattern.matcher(this.searchString);

      boolean isWildcard = wildcardMatcher.find();   
      
   //Wildcards found. Set sub-queries.
      if (isWildcard)
      {
         Vector phrases = new Vector(10);
         
         String remainingString = this.searchString;
         
         while (isWildcard)
         {
         //Create phrase
            String currentString = remainingString.substring(0, wildcardMatcher.start(0));
            
            StringTokenizer words = new StringTokenizer(currentString, " \t\r\n\f");
            
            // The nested constructor finds no wildcard in the piece and splits it into terms.
            phrases.add(new PhraseQuery(currentString, true, false, words.countTokens()));
            
          //Prepare next wildcard search   
            remainingString = remainingString.substring(wildcardMatcher.end(0));   
            // A fresh matcher is needed because the old offsets refer to the longer string.
            wildcardMatcher = this.wildcardPattern.matcher(remainingString);
            isWildcard = wildcardMatcher.find();
         }   

      //Add last phrase
         StringTokenizer words = new StringTokenizer(remainingString, " \t\r\n\f");
         phrases.add(new PhraseQuery(remainingString, true, false, words.countTokens()));

      //Instantiate sub-queries
         this.subQueries = new SearchQuery[phrases.size()];
         
      //Fill sub-queries
         for (int l = 0; l < this.subQueries.length; l++)
         {
            this.subQueries[l] = (SearchQuery) phrases.get(l);
         }
      }
   
   //Take phrase apart into terms
      else
      {
         StringTokenizer words = new StringTokenizer(this.searchString, " \t\r\n\f");
         int numTerms = words.countTokens();
         
      //Instantiate sub-queries
         this.subQueries = new SearchQuery[numTerms];

      //Fill sub-queries
         for (int j = 0; j < this.subQueries.length; j++) 
         {
            // Each word becomes a normalized TermQuery.
            this.subQueries[j] = new TermQuery(words.nextToken());
         }
      }
      
   //Make sure there was no problem with the sub-queries
      if (this.subQueries!=null)
      {
         // The status becomes the first non-zero sub-query status; a phrase with no words keeps 0.
         this.parsingStatus = 0;
         for (int m=0; m<this.subQueries.length && this.parsingStatus==0; m++)
         {
            this.parsingStatus = this.subQueries[m].getParsingStatus();
         }
      }
      else
      {
         this.parsingStatus = -5;
      }
      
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
      if (this.parsingStatus == -9)
      {
         this.parsingStatus = 0;
      }

   //Search the term
      if (this.parsingStatus == 0)
      {
         if (this.isTerm)
         {
         //Search for postings
            int[] postings = invertedIndex.getPostings(this.term);

            if (postings != null)
            {
         //Only include this search if it's not too big (1.5 MB)
               if (MemorySizes.paddedIntArrayByteSize(postings) > 1572864)
               {
                  searchResults = null;
                  // 1572864 is 1.5 × 1024 × 1024 bytes; an oversized posting list sets -9.
                  this.parsingStatus = -9;
               }
               else
               {
                  searchResults = IntArrayComparator.toIntArrays(postings);
               }
            }
            else
            {
               searchResults = null;
            }
         }
         else
         {
         //Keep adding memory to get an idea of the order of magnitude of the memory consumed
            int[][][] subQueriesResults = new int[this.subQueries.length][][];
            // The limit covers the running total of all sub-results plus the outer array.
            int totalMemorySize = MemorySizes.int3DByteSize(subQueriesResults);

            for (int k = 0; k < this.subQueries.length && this.parsingStatus==0; k++)
            {
            //Retrieve subquery results
               subQueriesResults[k] = this.subQueries[k].evaluate(invertedIndex, postingMerger);
               
               // The size check follows, so -9 overrides a sub-query's own status.
               this.parsingStatus = this.subQueries[k].getParsingStatus();
            
            //Add memory consumption
               totalMemorySize = totalMemorySize + MemorySizes.int2DByteSize(subQueriesResults[k]);
               
               if (totalMemorySize > 1572864)
               {
                  this.parsingStatus = -9;
               }
            }
            
         //Apply search only if there's still no error
            if (this.parsingStatus == 0)
            {
            //Conjunction
               if (this.combination==0)
               {
               //Query post filtering
                  try
                  {
                     // Only this path maps SearchMemoryException to -9; one thrown by union
                     // propagates.
                     searchResults = postingMerger.intersectWithin(subQueriesResults,
                             this.distance, this.unit, this.ordered);
                  }
               //Search requires too much RAM
                  catch (SearchMemoryException e)
                  {
                     this.parsingStatus = -9;
                     searchResults = null;
                  }
               }
            //Union
               else
               {
                  searchResults = postingMerger.union(subQueriesResults, true);
               }
            }
         //Search results not acceptable
            else
            {
               searchResults = null;
            }
         }
      }
      
      return searchResults;
   }
    
   
   @Override
   public String toString()
   {
      if (this.parsingStatus == 0)
      {
         if (this.isTerm)
         {
            return this.term;
         }
         else
         {
            // Format is ("in the beginning" within 3 words); the unit is always plural and
            // wildcard pieces print as nested phrases.
            String text = "(\"";
         
            if (this.subQueries != null)
            {
               for (int j = 0; j<this.subQueries.length; j++)
               {
                  if (j>0)
                  {
                     text = text + " ";
                  }
                  
                  text = text + this.subQueries[j].toString();
               }         
            }
            
            text = text + "\" within "+this.distance+" ";
         
            if (this.unit==0)
            {
               text = text + "words";
            }
            else if (this.unit==1)
            {
               text = text + "verses";            
            }
         
            text = text + ")";
            
            return text;
         }
      }
      else
      {
         return "this.parsingStatus="+this.parsingStatus+" on this.searchString="+this.searchString;
      }
   }
}
