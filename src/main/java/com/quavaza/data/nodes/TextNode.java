/*
 * Holds a word and whether a space comes before it.
 */
package com.quavaza.data.nodes;

/**
 * a word of resource content.
 */
public class TextNode extends Node2
{
	//the word:
	protected String text;

	//whether the word is set apart from the one before it by a space:
	protected boolean spaceBefore;

	public TextNode(String text)
	{
		this.text = text;
		// New words start spaced, so a word is joined to the one before only after
		// setSpaceBefore(false).
		spaceBefore = true;
	}

	public String getText()
	{
		return text;
	}

	public void setSpaceBefore(boolean spaceBefore)
	{
		this.spaceBefore = spaceBefore;
	}

	/**
	 * whether the word keeps the space before it; when false, the layout joins it to the word
	 * before it without a gap.
	 */
	public boolean isNonBreaking()
	{
		return spaceBefore;
	}
}
