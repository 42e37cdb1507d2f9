package com.quavaza.search.util;

import com.quavaza.core.IntArrayComparator;
import com.quavaza.core.MemorySizes;
import com.quavaza.search.InvertedIndex;
import com.quavaza.search.PostingMerger;
import com.quavaza.search.text.TermNormalizer;

import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** This class represents a 'ProximityQuery'. It can be instantiated for a specific search
    and will keep the search information. It can return search results on different
    indices. */
public class ProximityQuery extends SearchQuery
{
//Constants------------------------------------------------------------------------------------
   
/** Pattern used to recognize that a query is a proximity query */
   public static Pattern withinPattern =
           Pattern.compile("(.*)\\s+within\\s+(\\d+)\\s*(v(erse(s)?)?)?(w(ord(s)?)?)?\\s*$");

/** Pattern used to recognize that a query contains the 'and' operator */
   protected static Pattern andPattern = Pattern.compile("\\sand\\s");
   
/** Pattern used to recognize that a query contains the 'or' operator */
   protected static Pattern orPattern = Pattern.compile("\\sor\\s");
   

//Constructors---------------------------------------------------------------------------------

/** Constructor accepting a combination type (0 'and', 1 'or'), a distance value, a distance
    units value, an ordered flag and an array of subqueries. */
   public ProximityQuery(int icombination, int idistance, int iunit,
                         boolean iordered, SearchQuery[] subQueries)
   {
      // Combination 0 joins the sub-queries with 'and', 1 with 'or'. subQueries must be non-null.
      this.combination = icombination;   
      this.distance = idistance;
      this.unit = iunit;
      this.ordered = iordered;   
      this.subQueries = subQueries;
      this.searchString = "";
      
      for (int j = 0; j < subQueries.length; j++)
      {
         // The search string is rebuilt from each sub-query's toString, joined by single spaces.
         this.searchString = this.searchString + subQueries[j].toString() + " ";
      }         
      
      this.searchString = this.searchString.trim();
            
      this.isTerm = false;
      this.term = "";
      // Status starts at 0 without checking the sub-queries; their errors surface only during
      // evaluate.
      this.parsingStatus = 0;
   }
      

/** Constructor accepting the search string, which may contain 'and' and 'or' operators
    and may end with a filter defined with within syntax. */
   public ProximityQuery(String isearchString)
   {
   //Recognize filter
      Matcher withinMatcher = ProximityQuery.withinPattern.matcher(isearchString);
   
      // The whole string must match, with the within clause last: "a and b within 3 words" gives
      // search string "a and b", distance 3 and unit 0.
      if (withinMatcher.matches())
      {
      //Find out if filter unit is word (0) or verse (1)
         String unitString = withinMatcher.group(6);
         int filterUnit;
         // Only a 'w', 'word' or 'words' suffix selects words; a 'v' suffix or none means verses,
         // so "within 2" is two verses.
         if (unitString != null && unitString.length() > 0)
         {
            filterUnit = 0;
         }
         else
         {
            filterUnit = 1;
         }
      
      //Find out filter distance.
         String distanceString = withinMatcher.group(2);
         int filterDistance;
         boolean useDistance;
         if (distanceString != null && distanceString.length() > 0)
         {
            filterDistance = Integer.parseInt(distanceString);
            useDistance = true;
         }
         else
         {
            filterDistance = 0;
            useDistance = false;
         }

      //Retrieve search string.
         String expression = withinMatcher.group(1);

      //If enclosed in parentheses, remove them
         if (expression.length() >= 2 && expression.charAt(0)=='(' &&
             expression.charAt(expression.length()-1)==')')
         {
            // Only one outer pair is removed, and only when the string both starts with '(' and
            // ends with ')'.
            expression = expression.substring(1, expression.length()-1);
         }
      
         this.searchString = expression;
           
      //Parse filter parameters and search string
         this.setParameters(expression, useDistance, filterUnit, filterDistance);
      }
   //Recognize search string.
      else
      {
         String expression = isearchString;
      
      //If enclosed in parentheses, remove them
         if (expression.length() >= 2 && expression.charAt(0)=='(' &&
             expression.charAt(expression.length()-1)==')')
         {
            expression = expression.substring(1, expression.length()-1);
         }

      //Parse parameters and search string
         this.setParameters(expression, false, -1, -1);
      }
   }

//Methods--------------------------------------------------------------------------------------

/** Method that parses a token from the search string. It returns whatever was parsed. */
   private SearchQuery parseToken(String token)
   {
      // A token starting with phraseMarker or setMarker must continue with a decimal int, the key
      // of a stored query; otherwise parseInt throws NumberFormatException.
      SearchQuery searchQuery;
      
   //If a phrase marker, return the stored phrase query
      if (token.charAt(0)==phraseMarker)
      {
         searchQuery =
                 (SearchQuery)phraseQueries.get(new Integer(Integer.parseInt(token.substring(1))));
      }
   //If a set marker, return the stored set query
      else if (token.charAt(0)==setMarker)
      {
         searchQuery =
                 (SearchQuery)setQueries.get(new Integer(Integer.parseInt(token.substring(1))));
      }
   //If a term, create a Term Query
      else
      {
         searchQuery = new TermQuery(token);
      }
      return searchQuery;
   }   
   

/** Method that parses a well formed expression of Proximity Queries. It returns the parsing status. */
   protected int parseTokens()
   {
   //Replace instances of 'and' with a space
      String processedSearchString = ProximityQuery.andPattern.matcher(this.searchString).replaceAll(" ");
      
   //Split into tokens
      StringTokenizer tokens = new StringTokenizer(processedSearchString, " \t\r\n\f");
      
   //Count tokens
      int numTokens = tokens.countTokens();
      
      // 'and' is dropped only between whitespace, so "a and b" and "a b" parse the same, while an
      // 'and' at the very start or end stays a term. Status -7 marks a string with no tokens.
      if (numTokens==0)
      {
         this.parsingStatus = -7;
      }
      else if (numTokens==1)
      {
         // A single token turns this query into that token's query: a stored phrase or set is
         // copied in, and a plain word makes this a term query.
         String token = tokens.nextToken();
      
      //If a phrase marker, take over the stored phrase query
         if (token.charAt(0)==phraseMarker)
         {
            this.copyFrom(
                    (SearchQuery)phraseQueries.get(new Integer(Integer.parseInt(token.substring(1)))));
         }
      //If a set marker, take over the stored set query
         else if (token.charAt(0)==setMarker)
         {
            this.copyFrom(
                    (SearchQuery)setQueries.get(new Integer(Integer.parseInt(token.substring(1)))));
         }
      //If a term, make this a term query
         else
         {
            // The term is normalized as in TermQuery, so both look up the same postings.
            this.isTerm = true;
            this.term = TermNormalizer.normalize(token);
            this.subQueries = null;
         }
      }
      else
      {
      //Check if there is OR operator. If not, make a group.
         Matcher orMatcher = ProximityQuery.orPattern.matcher(processedSearchString);
         
         // Without any 'or', all tokens form one flat 'and' group under this query's distance and
         // unit.
         if (!orMatcher.find())
         {
         //Instantiate vector of indices to subqueries
            this.subQueries = new SearchQuery[numTokens];
            
         //Parse one token at a time making 'and' list of tokens and subqueries      
            for (int l = 0; l < this.subQueries.length; l++)
            {
            //Token processing
               String token = tokens.nextToken();

            //Parse token
               this.subQueries[l] = parseToken(token);
            }
            
         //Set 'and' combination
            this.combination = 0;
         }
         else
         {
         //The combination (0 'and', 1 'or') is decided by the second token
            Vector queries = new Vector(5);
            
            queries.add(parseToken(tokens.nextToken()));

            // At least two tokens exist here, so this call always succeeds.
            String middleToken = tokens.nextToken();
            
         //If the second token is 'or', then also first group is of 'or' combination
            if ("or".equals(middleToken)) 
            {
               this.combination = 1;
               
               // A trailing 'or' with nothing after it is dropped.
               if (tokens.hasMoreTokens())
               {
                  queries.add(parseToken(tokens.nextToken()));
               }
               
            }
            
         //Second token is not 'or', which means the middle token should be the second of the
         //group.
            else
            {
               this.combination = 0;
               queries.add(parseToken(middleToken));
            }

            
            // Operators bind left to right with no precedence: "a b or c" becomes (a b) or c, and
            // "a or b c" becomes (a or b) and c. Each switch wraps everything so far into a nested
            // group.
            while (tokens.hasMoreTokens())
            {
               String token = tokens.nextToken();
               
            //If token is 'or', then create new group
               if ("or".equals(token) && tokens.hasMoreTokens())
               {
               //If current combination is of 'or',
                  SearchQuery nextQuery = parseToken(tokens.nextToken());

                  if (this.combination==1)
                  {
                     queries.add(nextQuery);
                  }
               //If current combination is of 'and', create new group
                  else
                  {
                     SearchQuery[] groupQueries = new SearchQuery[queries.size()];
                                                          
                     for (int m = 0; m<groupQueries.length; m++)
                     {
                        groupQueries[m] = (SearchQuery)queries.get(m);
                     }
                     
                     // The nested 'and' group copies this query's distance and unit, so they must
                     // be set before parseTokens runs.
                     ProximityQuery group = new ProximityQuery(0,
                             this.distance, this.unit, false, groupQueries);            
                
                     queries.clear();
                     queries.add(group);
                     queries.add(nextQuery);
                                    
                     this.combination = 1;
                  }
               }
            //Token not 'or', so check combination (a trailing 'or' is dropped)
               else if (!"or".equals(token))
               {
                  SearchQuery nextQuery = parseToken(token);
                  
               //If current combination is of 'and',
                  if (this.combination==0)
                  {
                     queries.add(nextQuery);         
                  }
               //If current combination is of 'or', create new group
                  else
                  {
                     SearchQuery[] groupQueries = new SearchQuery[queries.size()];
                                                          
                     for (int m = 0; m<groupQueries.length; m++)
                     {
                        groupQueries[m] = (SearchQuery)queries.get(m);
                     }
                     
                     // An 'or' group takes -1 for distance and unit; union never receives them and
                     // toString prints no within clause for it.
                     ProximityQuery group = new ProximityQuery(
                             1, -1, -1, false, groupQueries);                            
                
                     queries.clear();
                     queries.add(group);
                     queries.add(nextQuery);
                                    
                     this.combination = 0;
                  }
               }
            }
            
            this.subQueries = new SearchQuery[queries.size()];
            
            for (int m = 0; m<this.subQueries.length; m++)
            {
               this.subQueries[m] = (SearchQuery)queries.get(m);
            }
         }
      }
      
   //Check subqueries for errors. Return first error found.
      if (this.subQueries != null)
      {
         // The status becomes the first non-zero sub-query status; for a single term, with no
         // sub-queries, it is left as it was.
         this.parsingStatus = 0;
         for (int m=0; m<this.subQueries.length && this.parsingStatus==0; m++)
         {
            this.parsingStatus = this.subQueries[m].getParsingStatus();
         }
      }
      return this.parsingStatus;
   }
   

/** Method that sets the parameters for the search query from a given search string. */
   protected void setParameters(String isearchString, boolean iuseDistance, int iunit, int idistance)
   {      
   //Parse query parameters. Sets both data fields and data member flags.
      this.searchString = isearchString;
   
   //Set filter parameters
      if (iuseDistance)
      {
         this.unit = iunit;
         this.distance = idistance;
      }
      else
      {      
      //One verse
         this.unit = 1;
         this.distance = 1;
      }            
      // Queries parsed from a string are never ordered.
      this.ordered = false;
   
      this.parseTokens();

   //A lone phrase or group taken over by parseTokens keeps the within filter
      if (iuseDistance)
      {
         this.unit = iunit;
         this.distance = idistance;
      }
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

            // A term with no postings is not an error: results are null and status stays 0.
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
            // The limit applies to the running total of all sub-results plus the outer array, not
            // to each one alone.
            int totalMemorySize = MemorySizes.int3DByteSize(subQueriesResults);

            // Evaluation stops at the first sub-query that reports an error.
            for (int k = 0; k < this.subQueries.length && this.parsingStatus==0; k++)
            {
            //Retrieve subquery results
               subQueriesResults[k] = this.subQueries[k].evaluate(invertedIndex, postingMerger);
               
               this.parsingStatus = this.subQueries[k].getParsingStatus();
            
            //Add memory consumption
               totalMemorySize = totalMemorySize + MemorySizes.int2DByteSize(subQueriesResults[k]);
               
               // The size check runs after the sub-query's own status is copied, so -9 overrides
               // any error it reported.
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
                     // Only the 'and' path turns a SearchMemoryException into -9; one thrown by
                     // union propagates to the caller.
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
                  // Union receives no distance, unit or order.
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
            // Format is "(a b within 2 verses)" for 'and' and "(a or b)" for 'or'. A unit other
            // than 0 or 1 prints no unit word.
            String text = "(";
            
            if (this.subQueries != null)
            {
               for (int j = 0; j<this.subQueries.length; j++)
               {
                  if (j>0)
                  {
                     text = text + " ";
                     
                     if (this.combination==1)
                     {
                        text = text + "or ";
                     }
                  }
                  
                  text = text + this.subQueries[j].toString();
               }         
            }
         
            if (this.combination==0)
            {
               if (this.ordered)
               {
                  text = text + " ordered";
               }
            
               text = text + " within "+distance+" ";
               
               if (this.unit==0)
               {
                  text = text + "word";
               }
               else if (this.unit==1)
               {
                  text = text + "verse";            
               }
               
               if (distance>1)
               {
                  text = text + "s";
               }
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
