package com.quavaza.data.resources;

/**
 * search data stored for a resource.
 */
public class ResourceSearchData implements java.io.Serializable
{
	//serialVersionUID
	private static final long serialVersionUID = 5271003744850113562L;
}
