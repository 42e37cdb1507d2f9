/*
 * Pairs a verse with a word offset inside it; copyFrom and clone both copy the verse object, so a
 * copy never shares a BookChapterVerse with the original.
 */
package com.quavaza.data;

import com.quavaza.data.resources.locations.BookChapterVerse;
import com.quavaza.data.resources.locations.ResourceLocation;

/**
 * a word in a verse: the verse and the word's offset from the verse's first word.
 */
public class VersifiedWordLocation extends ResourceLocation
{
	//serialVersionUID
	private static final long serialVersionUID = -1271637452734510628L;

	//the verse:
	protected BookChapterVerse verse = new BookChapterVerse();

	//offset of the word from the first word of the verse:
	protected int wordOffset;

	public BookChapterVerse getVerse()
	{
		return verse;
	}

	public void setBookChapterVerse(int book, int chapter, int verse)
	{
		// Replaces the verse object instead of changing it, so a verse returned earlier by
		// getVerse keeps its old value.
		this.verse = new BookChapterVerse(book, chapter, verse);
	}

	public void setWordOffset(int wordOffset)
	{
		this.wordOffset = wordOffset;
	}

	@Override
	public void copyFrom(ResourceLocation location)
	{
		// A location of any other type is ignored, and this one is left unchanged.
		if(location instanceof VersifiedWordLocation)
		{
			verse = (BookChapterVerse)((VersifiedWordLocation)location).verse.clone();
			wordOffset = ((VersifiedWordLocation)location).wordOffset;
		}
	}

	@Override
	public Object clone()
	{
		VersifiedWordLocation copy = (VersifiedWordLocation)super.clone();
		copy.verse = (BookChapterVerse)verse.clone();
		return copy;
	}
}
