/*
 * Folds a word for indexing and lookup: it lower-cases with the root locale, splits accents into
 * separate marks with NFD, deletes everything that is not a letter or digit, and maps final sigma
 * to sigma.
 */
package com.quavaza.search.text;

import java.text.Normalizer;
import java.util.Locale;

/** This class folds a word to the form under which it is indexed and searched: lower case,
    without accents or breathings, final sigma as sigma and without punctuation. */
public class TermNormalizer
{
//Methods--------------------------------------------------------------------------------------

/** Method that returns the normalized form of a word; "Λόγος," gives "λογοσ". */
   public static String normalize(String term)
   {
      // Decomposition splits accents and breathings off their letters, so they go with the
      // punctuation: only letters and digits are kept.
      String folded = Normalizer.normalize(term.toLowerCase(Locale.ROOT), Normalizer.Form.NFD);
      // Combining marks are neither \p{L} nor \p{N}, so they are removed along with punctuation: ό
      // becomes ο.
      return folded.replaceAll("[^\\p{L}\\p{N}]", "").replace('ς', 'σ');
   }
}
