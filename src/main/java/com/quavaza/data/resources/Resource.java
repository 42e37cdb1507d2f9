/*
 * Ties together a resource's header, body, reference data, annotations and search data. Only the
 * body, reference data and annotations are serialized; the header and search data are transient
 * and are set again after loading. The reference data opens its content file lazily from the
 * body's file, and destroy closes both files.
 */
package com.quavaza.data.resources;

/**
 * a resource: its body, the reference data its links point into, and the data loaded for it.
 * Both sections read their content from the same resource file.
 */
public class Resource implements java.io.Serializable
{
	//serialVersionUID
	private static final long serialVersionUID = 8203874610946519275L;

	//header, read before the resource and set after it:
	protected transient ResourceHeader header;

	//the text:
	protected ResourceBody body;

	//auxiliary data, such as notes, that links in the body point into:
	protected ResourceBody referenceData;

	//user annotations:
	protected com.quavaza.data.annotations.AnnotationManager annotationData;

	//search data loaded for the resource:
	protected transient ResourceSearchData searchData;
	protected transient ResourceSearchData parsedSearchData;

	public ResourceHeader getHeader()
	{
		return header;
	}

	public void setHeader(ResourceHeader header)
	{
		this.header = header;
	}

	public ResourceBody getBody()
	{
		return body;
	}

	/**
	 * gets the reference data, opening its content file, the body's, on first use.
	 * @return The reference data, or null if the resource has none.
	 */
	public ResourceBody getReferenceData()
	{
		// This check runs on each call until the reference data has a content file, and it needs
		// the body's file to be set first.
		if(referenceData != null && referenceData.contentFile == null && body.file != null)
			referenceData.setContentFile(body.file);
		return referenceData;
	}

	public com.quavaza.data.annotations.AnnotationManager getAnnotationData()
	{
		return annotationData;
	}

	public void setSearchData(ResourceSearchData searchData)
	{
		this.searchData = searchData;
	}

	public void setParsedSearchData(ResourceSearchData parsedSearchData)
	{
		this.parsedSearchData = parsedSearchData;
	}

	/**
	 * closes the content files.
	 */
	public void destroy()
	{
		// Either section may be null; each one closes only its own content file.
		if(body != null)
			body.closeContentFile();
		if(referenceData != null)
			referenceData.closeContentFile();
	}
}
