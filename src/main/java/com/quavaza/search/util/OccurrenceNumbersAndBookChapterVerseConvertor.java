package com.quavaza.search.util;

import com.quavaza.data.VersifiedWordLocation;
import com.quavaza.data.compression.FixedBitWidthCompressor;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/** This class contains the functionality to convert word location and book, chapter and verse,
    integers into each other. */
public class OccurrenceNumbersAndBookChapterVerseConvertor implements Serializable
{
//Constants------------------------------------------------------------------------------------

/** Serialization id */
   private static final long serialVersionUID = 1785547034089047399L;

//Attributes-----------------------------------------------------------------------------------

/** Number of locations */
   private int numLocations;
   
/** maximum occurrence number */
   private int maxOccurrenceNumber;
   
/** compressor holding word indices that mark the first word of a book */
   private FixedBitWidthCompressor bookChangeIndices;

/** compressor holding the book numbers that contain the words up until a change happens */
   private FixedBitWidthCompressor bookChangeValues;
  
/** compressor holding word indices that mark the first word of a chapter */
   private FixedBitWidthCompressor chapterChangeIndices;

/** compressor holding the chapters that contain the words up until a change happens */
   private FixedBitWidthCompressor chapterChangeValues;
  
/** compressor holding word indices that mark the first word of a verse */
   private FixedBitWidthCompressor verseChangeIndices;

/** compressor holding the verses that contain the words up until a change happens */
   private FixedBitWidthCompressor verseChangeValues;
  
/** compressor holding the word occurrences */
   private FixedBitWidthCompressor wordOccurrenceNumbers;
   

//Constructors---------------------------------------------------------------------------------

/** Constructor */
   public OccurrenceNumbersAndBookChapterVerseConvertor()
   {
      // Leaves every compressor null, so any lookup on such an instance throws
      // NullPointerException. Deserialization does not run this constructor; it fills the fields
      // directly.
      this.numLocations = 0;
      this.maxOccurrenceNumber = 0;
      this.bookChangeIndices = null;
      this.bookChangeValues = null;
      this.chapterChangeIndices = null;
      this.chapterChangeValues = null;
      this.verseChangeIndices = null;
      this.verseChangeValues = null;
      this.wordOccurrenceNumbers = null;
   }

   
/** Constructor accepting the data */
   public OccurrenceNumbersAndBookChapterVerseConvertor(int inumLocations, int imaxOccurrenceNumber,
			  FixedBitWidthCompressor ibookChangeIndices, FixedBitWidthCompressor ibookChangeValues,
               FixedBitWidthCompressor ichapterChangeIndices, FixedBitWidthCompressor ichapterChangeValues,
               FixedBitWidthCompressor iverseChangeIndices, FixedBitWidthCompressor iverseChangeValues,
	    	     FixedBitWidthCompressor iwordOccurrenceNumbers)
   {
      // All seven compressors must be non-null, since each is switched to read-only as it is
      // stored. The caller's instances are frozen too, because only references are kept.
      this.numLocations = inumLocations;
      this.maxOccurrenceNumber = imaxOccurrenceNumber;
      this.bookChangeIndices = ibookChangeIndices;
      this.bookChangeIndices.setReadOnly(true);
      this.bookChangeValues = ibookChangeValues;
      this.bookChangeValues.setReadOnly(true);
      this.chapterChangeIndices = ichapterChangeIndices;
      this.chapterChangeIndices.setReadOnly(true);
      this.chapterChangeValues = ichapterChangeValues;
      this.chapterChangeValues.setReadOnly(true);
      this.verseChangeIndices = iverseChangeIndices;
      this.verseChangeIndices.setReadOnly(true);
      this.verseChangeValues = iverseChangeValues;
      this.verseChangeValues.setReadOnly(true);
      this.wordOccurrenceNumbers = iwordOccurrenceNumbers;
      this.wordOccurrenceNumbers.setReadOnly(true);
   }
   
//Methods--------------------------------------------------------------------------------------

/** Deserialization method using the default deserialization */
   private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
   {
   //Perform default deserialization
      in.defaultReadObject();
   }
   
   
/** Serialization method using the default serialization */
   private void writeObject(java.io.ObjectOutputStream out) throws IOException
   {
   //Perform default serialization
      out.defaultWriteObject();
   }
   
   
/** Method that converts the given occurrence number to the location where the word is */
   public int findWordIndex(int occurrenceNumber)
   {
   //Search response from compressor
      int searchResponse = this.wordOccurrenceNumbers.binarySearch(0, this.numLocations, occurrenceNumber);
   
   //word occurrence number found
      int wordIndex;
      // A miss is decoded as the entry before the insertion point, for the -(insertion point)-1
      // result convention: a response of -5 gives index 3. An occurrence number below the first
      // stored one gives -1, so callers pass numbers at or above it.
      if (searchResponse >= 0)
      {
         wordIndex = searchResponse;
      }
   //word occurrence number not found
      else
      {
         wordIndex = -searchResponse-2;
      }
   
      // The result is the word whose starting occurrence is the largest one not above
      // occurrenceNumber; starts 0, 4 and 9 with number 6 give word 1.
      return wordIndex;
   }
   
    
/** Method that fills in data into a Versified Word Location */
   public void fillLocation(int wordOccurrenceNumber, VersifiedWordLocation location)
   {
   //Find the word index of the occurrence number
      int wordIndex = findWordIndex(wordOccurrenceNumber);
      
   //Fill in book, chapter and verse
      this.fillBookChapterVerse(wordIndex, location);
      
   //Fill in the offset from the start of the word
      location.setWordOffset(wordOccurrenceNumber-this.getWordPosition(wordIndex));
   }
   
   
/** Method that returns the book of a given occurrence number */
   public int getBook(int wordOccurrenceNumber)
   {
   //Find the word index for the given occurrence number
      int wordIndex = this.findWordIndex(wordOccurrenceNumber);
       
   //Search the index of the book
      int bookSearchResponse = this.bookChangeIndices.binarySearch(0, this.bookChangeIndices.size(), wordIndex);
      
   //book found
      int bookIndex;
      // Same decoding as findWordIndex: the book whose first word index is the largest one not
      // above wordIndex.
      if (bookSearchResponse >= 0)
      {
         bookIndex = bookSearchResponse;
      }
   //book not found
      else
      {
         bookIndex = -bookSearchResponse-2;
      }
      
   //Return book value
      return this.bookChangeValues.getValue(bookIndex);
   }
   
   
/** Method that fills in the book, chapter and verse numbers based on the given word index */
   public void fillBookChapterVerse(int wordIndex, VersifiedWordLocation location)
   {
   //Search the index of the book
      int bookSearchResponse = this.bookChangeIndices.binarySearch(0, this.bookChangeIndices.size(), wordIndex);
      
   //book found
      int bookIndex;
      // Book, chapter and verse are each searched in their own table, each taking the last change
      // point at or before wordIndex.
      if (bookSearchResponse >= 0)
      {
         bookIndex = bookSearchResponse;
      }
   //book not found
      else
      {
         bookIndex = -bookSearchResponse-2;
      }
      
   //Retrieve book
      int book = this.bookChangeValues.getValue(bookIndex);

   
   //Search the index of the chapter
      int chapterSearchResponse = this.chapterChangeIndices.binarySearch(0, this.chapterChangeIndices.size(), wordIndex);
      
   //chapter found
      int chapterIndex;
      if (chapterSearchResponse >= 0)
      {
         chapterIndex = chapterSearchResponse;
      }
   //chapter not found
      else
      {
         chapterIndex = -chapterSearchResponse-2;
      }
      
   //Retrieve chapter
      int chapter = this.chapterChangeValues.getValue(chapterIndex);

    
   //Search the index of the verse
      int verseSearchResponse = this.verseChangeIndices.binarySearch(0, this.verseChangeIndices.size(), wordIndex);
      
   //verse found
      int verseIndex;
      // Indices past a verse change step the verse up by one each, so a change at index 500
      // holding verse 7 makes index 503 verse 10.
      if (verseSearchResponse >= 0)
      {
         verseIndex = verseSearchResponse;
      }
   //verse not found
      else
      {
         verseIndex = -verseSearchResponse-2;
      }
      
   //Retrieve verse
      int verseAtChange = this.verseChangeValues.getValue(verseIndex);

   //Calculate the verse from the distance to the last verse change
      int verse = wordIndex - this.verseChangeIndices.getValue(verseIndex) + verseAtChange;
      
   //Fill in versified reference
      location.setBookChapterVerse(book, chapter, verse);
   }
   
   
/** Method that returns the occurrence number where the book following the one of the given
    occurrence number starts */
   public int getBookEndOccurrence(int occurrenceNumber)
   {
   //Find the word index for the given occurrence number
      int wordIndex = this.findWordIndex(occurrenceNumber);
       
   //Search the index of the book
      int bookSearchResponse = this.bookChangeIndices.binarySearch(0, this.bookChangeIndices.size(), wordIndex);
      
   //book found
      int bookIndex;
      if (bookSearchResponse >= 0)
      {
         bookIndex = bookSearchResponse;
      }
   //book not found
      else
      {
         bookIndex = -bookSearchResponse-2;
      }
      
   //Find out the first word index of the next book
      int nextBookWordIndex;
      // The result is the first occurrence of the next book, so it lies outside the given book; a
      // next book starting at word index 812 returns the occurrence stored for word 812. The last
      // book ends at word index numLocations, whose stored occurrence is one past the last one.
      if (this.bookChangeIndices.size() > bookIndex+1)
      {
         nextBookWordIndex = this.bookChangeIndices.getValue(bookIndex+1);
      }
      else
      {
         nextBookWordIndex = this.numLocations;
      }
      
   //Return end occurrence value
      return this.wordOccurrenceNumbers.getValue(nextBookWordIndex);
   }
   
   
/** Method that returns the position in the text for a given word index */
   public int getWordPosition(int wordIndex)
   {
   //Return the occurrence value for the given word index
      return this.wordOccurrenceNumbers.getValue(wordIndex);
   }
   
   
/** Method that returns the last occurrence number of a given word index */
   public int getOccurrenceEnd(int wordIndex)
   {
      // The argument is used as a word index. The end is one before the next word's start, so a
      // next start of 130 gives 129; at numLocations the stored maximum is returned instead.
      if (wordIndex == this.numLocations)
      {
         return this.maxOccurrenceNumber;
      }
      else
      {
         return this.wordOccurrenceNumbers.getValue(wordIndex+1)-1;
      }
   }
   
/* Finalizes this set of data */
   @Override
   public void finalize()
   {
      // After this runs, every lookup method throws NullPointerException.
      this.bookChangeIndices = null;
      this.bookChangeValues = null;
      this.chapterChangeIndices = null;
      this.chapterChangeValues = null;
      this.verseChangeIndices = null;
      this.verseChangeValues = null;
      this.wordOccurrenceNumbers = null;
   }
}
