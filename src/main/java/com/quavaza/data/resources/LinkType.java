/*
 * A kind of link, compared by identity; REFERENCE is the one shared instance the class creates.
 */
package com.quavaza.data.resources;

/**
 * the kind of a link in resource content.
 */
public class LinkType implements Cloneable
{
	//a link to another place, in the resource or in its reference data:
	public static LinkType REFERENCE = new LinkType();

	@Override
	protected Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
}
