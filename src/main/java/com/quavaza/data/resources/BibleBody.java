package com.quavaza.data.resources;

/**
 * the body of a Bible, whose structure points at books, chapters and verses.
 */
public class BibleBody extends ResourceBody
{
	//serialVersionUID
	private static final long serialVersionUID = 7012837361523829641L;
}
