/*
 * Marks where the named element closes in a stream of nodes.
 */
package com.quavaza.data.nodes;

/**
 * the end of an element.
 */
public class EndNode extends Node2
{
	//name of the element that ends:
	protected String tagName;

	public EndNode(String name)
	{
		tagName = name;
	}

	public String getTagName()
	{
		return tagName;
	}
}
