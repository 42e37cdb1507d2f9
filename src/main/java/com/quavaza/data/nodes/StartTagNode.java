/*
 * Carries a start tag's name, attribute pairs and spacing. equals and hashCode compare the name
 * and the attribute array deeply, which lets a node serve as a lookup key.
 */
package com.quavaza.data.nodes;

/**
 * the start of an element, with its attributes.
 * start tags with the same name and attributes are equal, so the properties cached for a stack
 * of them are found again.
 */
public class StartTagNode extends Node2
{
	//name of the element:
	protected String tagName;

	//name-value pairs of attributes:
	protected String[][] attributes;

	//whether the tag is set apart from the word before it by a space:
	protected boolean spaceBefore;

	public StartTagNode(String name, String[][] atts, boolean spaceBefore)
	{
		tagName = name;
		// The array is kept as passed, so changing it after the node is used as a key changes its
		// hash code.
		attributes = atts;
		this.spaceBefore = spaceBefore;
	}

	public String getTagName()
	{
		return tagName;
	}

	public String[][] getAttributes()
	{
		return attributes;
	}

	/**
	 * gets the value of an attribute.
	 * @param name The name of the attribute.
	 * @return The value, or null if the node has no such attribute.
	 */
	public String getAttribute(String name)
	{
		// A node without attributes answers null for every name; when a name is repeated, the
		// first pair wins.
		if(attributes != null)
			for(int a=0; a<attributes.length; a++)
				if(name.equals(attributes[a][0]))
					return attributes[a][1];
		return null;
	}

	/**
	 * start tags read from a content stream always open an element.
	 */
	public boolean isOpening()
	{
		return true;
	}

	/**
	 * elements in a content stream are always closed by an end tag of their own.
	 */
	public boolean isSelfClosing()
	{
		return false;
	}

	/**
	 * @return The tag name with the class attribute.
	 */
	public com.quavaza.data.css.TagAndClass getTagAndClass()
	{
		// The class part is null when the tag has no class attribute.
		return new com.quavaza.data.css.TagAndClass(tagName, getAttribute("class"));
	}

	@Override
	public boolean equals(Object obj)
	{
		// Pair order counts: the same pairs listed in another order make unequal nodes.
		// spaceBefore is not compared.
		return obj instanceof StartTagNode && tagName.equals(((StartTagNode)obj).tagName)
			&& java.util.Arrays.deepEquals(attributes, ((StartTagNode)obj).attributes);
	}

	@Override
	public int hashCode()
	{
		return tagName.hashCode() * 31 + java.util.Arrays.deepHashCode(attributes);
	}
}
