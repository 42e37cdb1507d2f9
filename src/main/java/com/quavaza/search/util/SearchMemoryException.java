/*
 * Checked exception that query evaluation catches from intersectWithin, then sets status -9.
 */
package com.quavaza.search.util;

public class SearchMemoryException extends Exception
{
   public SearchMemoryException()
   {
      super();
   }
   
   public SearchMemoryException(String message)
   {
      super(message);
   }
}
