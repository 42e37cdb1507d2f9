/*
 * Parses typed search text into a tree of queries and runs a query tree on an inverted index.
 * parse first swaps each quoted phrase for a marker token backed by a PhraseQuery. It then keeps
 * swapping the innermost parenthesised group for a marker token backed by a ProximityQuery, and
 * wraps what is left in a ProximityQuery. The marker tables are static and cleared at each parse,
 * so parse is synchronized and the tables hold only the current text's entries. search calls the
 * subclass's evaluate and turns a memory overflow into status -9.
 */
package com.quavaza.search.util;

import com.quavaza.search.InvertedIndex;
import com.quavaza.search.PostingMerger;

import java.io.IOException;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** This class is the base of the Term, Phrase and Proximity Queries. It keeps the search
    information they share, and turns the text a user types into a query. */
public abstract class SearchQuery
{
//Constants------------------------------------------------------------------------------------

/** Marker starting a token that stands for a stored phrase query (a private use character,
    which trim keeps and nobody types) */
   protected static final char phraseMarker = '\uE000';

/** Marker starting a token that stands for a stored set (parenthesised group) query */
   protected static final char setMarker = '\uE001';

/** Pattern recognizing a quoted phrase */
   protected static Pattern phrasePattern = Pattern.compile("\"([^\"]*)\"");

/** Pattern recognizing a parenthesised group holding no other group */
   protected static Pattern setPattern = Pattern.compile("\\(([^()]*)\\)");

/** Phrase queries of the query being parsed, by the number after their marker */
   protected static Hashtable phraseQueries = new Hashtable();

/** Set queries of the query being parsed, by the number after their marker */
   protected static Hashtable setQueries = new Hashtable();


//Attributes-----------------------------------------------------------------------------------

/** The search string */
   protected String searchString;

/** The sub-queries, or null for a term */
   protected SearchQuery[] subQueries;

/** Whether this query is a single term */
   protected boolean isTerm;

/** The normalized term of a term query */
   protected String term;

/** Whether the sub-queries must match in order */
   protected boolean ordered;

/** The distance the sub-queries must fall within */
   protected int distance;

/** The unit of the distance: 0 words, 1 verses */
   protected int unit;

/** The combination of the sub-queries: 0 'and', 1 'or' */
   protected int combination;

/** The parsing status: 0 ok, -5 no phrase, -7 no tokens, -9 too big for memory */
   protected int parsingStatus;


//Methods--------------------------------------------------------------------------------------

/** Method that turns the text a user types into a query. Quoted phrases become Phrase Queries
    and parenthesised groups Proximity Queries, each stored under its marker for the Proximity
    Query parser; a group that is the whole query, maybe followed by a within filter, is left
    for that parser. */
   public static synchronized SearchQuery parse(String text)
   {
      // Clearing first makes the marker numbers restart at 0 and refer only to this text.
      phraseQueries.clear();
      setQueries.clear();

   //Store phrases
      Matcher matcher = phrasePattern.matcher(text);
      StringBuffer buffer = new StringBuffer();
      while (matcher.find())
      {
         // The key is the size before the put, so phrases are numbered 0, 1, 2 in order, and
         // size()-1 in the replacement reuses that number.
         phraseQueries.put(Integer.valueOf(phraseQueries.size()),
                 new PhraseQuery(matcher.group(1).trim(), false, false, 0));
         // The spaces around the marker keep it a separate token when it touches other words.
         matcher.appendReplacement(buffer, " " + phraseMarker + (phraseQueries.size()-1) + " ");
      }
      matcher.appendTail(buffer);

      // An unpaired quote is dropped.
      String remainingString = buffer.toString().replace('"', ' ').trim();

   //Store groups, innermost first
      matcher = setPattern.matcher(remainingString);
      // The loop stops at a group that opens the text and either closes it or is followed only by
      // text matching ProximityQuery.withinPattern. That outer group is left for the
      // ProximityQuery parser.
      while (matcher.find() && !(matcher.start() == 0 && (matcher.end() == remainingString.length() ||
             ProximityQuery.withinPattern.matcher(remainingString.substring(matcher.end())).matches())))
      {
         setQueries.put(Integer.valueOf(setQueries.size()), new ProximityQuery(matcher.group(1).trim()));
         // The group becomes a marker token and a new matcher starts, because the string changed.
         // Replacing inner groups first leaves their parents without inner parentheses. For x ((a
         // b) c), (a b) becomes set 0, then the group holding marker 0 and c becomes set 1,
         // leaving x and marker 1.
         remainingString = (remainingString.substring(0, matcher.start()) + " " + setMarker +
                 (setQueries.size()-1) + " " + remainingString.substring(matcher.end())).trim();
         matcher = setPattern.matcher(remainingString);
      }

      return new ProximityQuery(remainingString);
   }


/** Method that returns the parsing status */
   public int getParsingStatus()
   {
      return this.parsingStatus;
   }


/** Method that makes this query a copy of another one */
   protected void copyFrom(SearchQuery query)
   {
      this.searchString = query.searchString;
      // The sub-query array is shared, not copied.
      this.subQueries = query.subQueries;
      this.isTerm = query.isTerm;
      this.term = query.term;
      this.ordered = query.ordered;
      this.distance = query.distance;
      this.unit = query.unit;
      this.combination = query.combination;
      this.parsingStatus = query.parsingStatus;
   }


/** Method that returns the search results of this query on an inverted index, or null if
    there is none; a search needing too much memory sets status -9. */
   public int[][] search(InvertedIndex invertedIndex, PostingMerger postingMerger) throws IOException
   {
      try
      {
         // Only the memory error is caught; an IOException still reaches the caller.
         return this.evaluate(invertedIndex, postingMerger);
      }
      catch (SearchMemoryException e)
      {
         // The status is set on this query, so after a null result getParsingStatus tells too big
         // apart from no hits.
         this.parsingStatus = -9;
         return null;
      }
   }


/** Method that returns the search results of a search string on an inverted index. It needs
    a Posting Merger as part of its arguments. */
   protected abstract int[][] evaluate(InvertedIndex invertedIndex, PostingMerger postingMerger)
          throws SearchMemoryException, IOException;
}
