/*
 * Wraps the header values in a sorted map and keeps the metadata as a separate Properties;
 * getTitle and getLanguage are getValue with fixed keys.
 */
package com.quavaza.data.resources;

/**
 * the header a resource file begins with: its identity, versions and metadata.
 */
public class ResourceHeader implements java.io.Serializable
{
	//serialVersionUID
	private static final long serialVersionUID = -1405930519314883277L;

	//named values, such as resourceID, title and language, kept sorted so that the header is
	//written out the same way every time (unpacking a resource writes it again):
	protected java.util.TreeMap values;

	//metadata, such as primaryLanguage:
	protected java.util.Properties metadata;

	public ResourceHeader(java.util.Properties values, java.util.Properties metadata)
	{
		// The given Properties are copied, so later changes to them do not reach the header; the
		// metadata is kept as passed.
		this.values = new java.util.TreeMap(values);
		this.metadata = metadata;
	}

	/**
	 * @return The value, or null if there is none.
	 */
	public String getValue(String key)
	{
		return (String)values.get(key);
	}

	public java.util.Properties getMetadata()
	{
		return metadata;
	}

	public String getTitle()
	{
		return getValue("title");
	}

	public String getLanguage()
	{
		return getValue("language");
	}
}
