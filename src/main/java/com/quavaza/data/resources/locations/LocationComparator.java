/*
 * Orders locations by the start bit a ResourceStructure reports for each one. Every comparison
 * makes two lookups, so the order is only as stable as those lookups.
 */
package com.quavaza.data.resources.locations;

/**
 * compares locations by where they start in a resource structure.
 */
public class LocationComparator implements java.util.Comparator<ResourceLocation>
{
	//structure to find the start bits in:
	protected com.quavaza.data.resources.ResourceStructure structure;

	public LocationComparator(com.quavaza.data.resources.ResourceStructure structure)
	{
		this.structure = structure;
	}

	/**
	 * locations that are not found (start bit -1) sort first.
	 */
	@Override
	public int compare(ResourceLocation loc1, ResourceLocation loc2)
	{
		// Integer.compare avoids the overflow that subtracting the two start bits could cause.
		return Integer.compare(structure.getStartBitOfLocation(loc1), structure.getStartBitOfLocation(loc2));
	}
}
