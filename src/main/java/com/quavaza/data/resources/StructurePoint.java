package com.quavaza.data.resources;

import com.quavaza.data.resources.locations.ResourceLocation;

/**
 * a point in a resource, such as a chapter in a book.
 * structure points can be nested as locations in a tree in a resource structure.
 */
public class StructurePoint implements java.io.Serializable 
{
	
	//serialVersionUID
	private static final long serialVersionUID = 2038205376201375623L;

	//name of this structure point:
	protected String displayName;

	//resource location of this structure point:
	protected ResourceLocation location;

	//sub-points of this structure point:
	protected StructurePoint[] children;

	//separator setting before this structure point:
	protected int separatorBefore;


	/**
	 * children stay null, so a new point is a leaf that findStructurePoint does not descend into.
	 * separatorBefore starts at 0.
	 */
	public StructurePoint(String name, ResourceLocation loc) 
	{
		displayName = name;
		location = loc;

		separatorBefore = 0;
	}

	public String getDisplayName() 
	{
		return displayName;
	}

	public ResourceLocation getLocation() 
	{
		return location;
	}

	public StructurePoint[] getChildren() 
	{
		return children;
	}
}
