/*
 * Maps word indices to strings; the two marker fields are indices into the same array, so getWord
 * returns a marker's own entry like any other word.
 */
package com.quavaza.data;

/**
 * the words of a resource, looked up by index. Two entries are reserved as markers in the
 * content stream: the end marker ends an attribute value, and the space marker joins the next
 * word to the one before it.
 */
public class BasicLexicon implements java.io.Serializable, Cloneable
{
	//serialVersionUID
	private static final long serialVersionUID = 6417180352258374405L;

	//the words, markers included:
	protected String[] words;

	//indices of the reserved entries:
	protected int endMarker;
	protected int spaceMarker;

	/**
	 * @param words The words, with the reserved entries among them.
	 * @param endMarker Index of the end marker.
	 * @param spaceMarker Index of the space marker.
	 */
	public BasicLexicon(String[] words, int endMarker, int spaceMarker)
	{
		// The array is kept as passed, not copied, so this lexicon and its clones all read the
		// caller's array.
		this.words = words;
		this.endMarker = endMarker;
		this.spaceMarker = spaceMarker;
	}

	public String getWord(int index)
	{
		// An index outside the array throws ArrayIndexOutOfBoundsException.
		return words[index];
	}

	public int getEndMarker()
	{
		return endMarker;
	}

	public int getSpaceMarker()
	{
		return spaceMarker;
	}

	/**
	 * the copy shares the word array, which is never changed.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
}
