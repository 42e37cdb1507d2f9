/*
 * Base for places in a resource. A location can be serialized, copied field for field through
 * Object.clone, or overwritten in place from another location of the same subclass.
 */
package com.quavaza.data.resources.locations;

/**
 * a place in a resource.
 */
public abstract class ResourceLocation implements java.io.Serializable, Cloneable
{
	//serialVersionUID
	private static final long serialVersionUID = 4720233158930287517L;

	/**
	 * makes this location the same as another one of the same kind.
	 * @param location The location to copy; other kinds leave this one unchanged.
	 */
	public abstract void copyFrom(ResourceLocation location);

	@Override
	public Object clone()
	{
		try
		{
			// This is a shallow copy, which is enough for subclasses whose fields are only ints,
			// such as BookChapterVerse.
			return super.clone();
		} catch(CloneNotSupportedException ex)
		{
			//cannot happen, locations are cloneable:
			throw new InternalError(ex.toString());
		}
	}
}
