/*
 * Records a bit offset into a resource together with a kind code. Another location of the same
 * class can overwrite both values in place through copyFrom.
 */
package com.quavaza.data.resources.locations;

/**
 * a bit position in a resource's content.
 * type 1 is a position in the body, type 2 a position in the auxiliary (reference) data.
 */
public class BitsetIndexLocation extends ResourceLocation
{
	//serialVersionUID
	private static final long serialVersionUID = -3529262420390553126L;

	//the bit position:
	protected int index;

	//the kind of position:
	protected int type;

	public BitsetIndexLocation(int bitIndex, int type)
	{
		index = bitIndex;
		this.type = type;
	}

	public int getIndex()
	{
		return index;
	}

	public int getType()
	{
		return type;
	}

	@Override
	public void copyFrom(ResourceLocation location)
	{
		// A location of another class leaves this one as it was, so copying across kinds does
		// nothing.
		if(location instanceof BitsetIndexLocation)
		{
			index = ((BitsetIndexLocation)location).index;
			type = ((BitsetIndexLocation)location).type;
		}
	}
}
