package com.quavaza.data.resources;

/**
 * compares structure points by their locations.
 */
public class StructurePointComparator implements java.util.Comparator
{
	//comparator to compare locations with:
	protected com.quavaza.data.resources.locations.LocationComparator locationComparator;

	public StructurePointComparator(com.quavaza.data.resources.locations.LocationComparator comp)
	{
		//comparator to compare locations with:
		locationComparator = comp;
	}

	/**
	 * compares two structure points by their locations.
	 * objects that are not structure points sort after structure points.
	 * @param first An object to compare.
	 * @param second An object to compare.
	 * @return Value indicating relative comparison of the objects passed in.
	 */
	@Override
	public int compare(Object first, Object second)
	{
		// Two non-points compare equal, and any structure point sorts before a non-point. Binary
		// searches over mixed arrays depend on this order.
		int comparison = 0;
		if(first instanceof StructurePoint && second instanceof StructurePoint)
			//compare the locations:
			comparison = locationComparator.compare(((StructurePoint)first).getLocation(), ((StructurePoint)second).getLocation());
		else
			if (first instanceof StructurePoint)
				comparison = -1;
		else
			if (second instanceof StructurePoint)
				comparison = 1;

		return comparison;
	}

}
