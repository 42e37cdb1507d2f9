package com.quavaza.data.resources;

import com.quavaza.data.resources.locations.ResourceLocation;

/**
 * describes a range of resource content.
 */
public class ResourceRange implements Cloneable
{
	//kind of range this is:
	protected LinkType kind;

	//start and end of the range:
	protected ResourceLocation startLocation;
	protected ResourceLocation endLocation;


	/**
	 * The arguments are stored as given, not copied, so later changes to them show through.
	 */
	public ResourceRange(LinkType lkType, ResourceLocation startLoc, ResourceLocation endLoc) 
	{
		kind = lkType;

		startLocation = startLoc;
		endLocation = endLoc;
	}

	/**
	 * gets the kind of range this is.
	 * @return The range type.
	 */
	public LinkType getKind()
	{
		return kind;
	}

	/**
	 * gets the range start.
	 * @return The start location of the range.
	 */
	public ResourceLocation getStartLocation()
	{
		return startLocation;
	}

	/**
	 * gets the range end location.
	 * @return The end location of the range.
	 */
	public ResourceLocation getEndLocation()
	{
		return endLocation;
	}

	@Override
	public Object clone()
	{
		ResourceRange clonedRsrc = null;
		try
		{
			// Object.clone copies only references, so each non-null part is then replaced with its
			// own clone. The result is null if CloneNotSupportedException is thrown.
			clonedRsrc = (ResourceRange)super.clone();
			if(clonedRsrc.kind != null)
				clonedRsrc.kind = (LinkType)kind.clone();
			if(clonedRsrc.startLocation != null)
				clonedRsrc.startLocation = (ResourceLocation)startLocation.clone();
			if(clonedRsrc.endLocation != null)
				clonedRsrc.endLocation = (ResourceLocation)endLocation.clone();
		} catch(CloneNotSupportedException ex) {}
		return clonedRsrc;
	}

}
