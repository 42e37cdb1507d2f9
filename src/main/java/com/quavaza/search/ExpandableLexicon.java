package com.quavaza.search;

/** This class is the lexicon of search keys. A key rotated for lookup keeps the characters
    moved behind its end after the key separator. */
public class ExpandableLexicon
{
//Constants------------------------------------------------------------------------------------

/** Separator between the rest of a rotated key and its moved characters; it sorts before
    every character. */
   public static final char keySeparator = 0;
}
