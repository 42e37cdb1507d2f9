/*
 * A section that adds a structure, stylesheet text and a content file, and turns the stylesheet
 * into rules on demand. getRules parses once and caches the result; the properties and attributes
 * managers are each built once from those same rules. The three getters share the object's lock,
 * so concurrent first calls still parse and build only once.
 */
package com.quavaza.data.resources;

import com.quavaza.core.Logger;

/**
 * a section of a resource with its structure and its stylesheet.
 */
public class ResourceBody extends ResourceSection
{
	//serialVersionUID
	private static final long serialVersionUID = -4733437617106316466L;

	//structure of the section:
	protected ResourceStructure structure;

	//CSS text of the stylesheet:
	protected String styleSheet;

	//the file the content is read from:
	protected transient java.io.File file;

	//rules parsed from the stylesheet, and the managers built from them on first use:
	protected transient com.quavaza.data.css.SelectorProperties[] rules;
	protected transient com.quavaza.data.css.PropertiesManager propertiesManager;
	protected transient com.quavaza.data.css.AttributesManager attributesManager;

	public ResourceStructure getStructure()
	{
		return structure;
	}

	/**
	 * opens the file to read content from. A file that cannot be opened is logged.
	 * @param file The resource file.
	 */
	public void setContentFile(java.io.File file)
	{
		// The file is kept even when opening fails, and Resource uses it to open the reference
		// data from the same file.
		this.file = file;
		try
		{
			openContentFile(file);
		} catch(java.io.FileNotFoundException ex)
		{
			Logger.warnWithThrowable("Could not open resource content file.", ex);
		}
	}

	/**
	 * parses the stylesheet once.
	 */
	protected synchronized com.quavaza.data.css.SelectorProperties[] getRules()
	{
		if(rules == null)
		{
			com.quavaza.data.css.RuleCollector collector = new com.quavaza.data.css.RuleCollector();
			try
			{
				org.w3c.flute.parser.Parser parser = new org.w3c.flute.parser.Parser();
				parser.setDocumentHandler(collector);
				parser.parseStyleSheet(new org.w3c.css.sac.InputSource(new java.io.StringReader(styleSheet)));
			} catch(java.io.IOException ex)
			{
				Logger.warnWithThrowable("Could not read the stylesheet.", ex);
			}
			// Whatever the collector gathered before a read error is used as the rules.
			rules = collector.getRules();
		}
		return rules;
	}

	public synchronized com.quavaza.data.css.PropertiesManager getPropertiesManager()
	{
		if(propertiesManager == null)
			propertiesManager = new com.quavaza.data.css.PropertiesManager(getRules());
		return propertiesManager;
	}

	public synchronized com.quavaza.data.css.AttributesManager getAttributesManager()
	{
		if(attributesManager == null)
			attributesManager = new com.quavaza.data.css.AttributesManager(getRules());
		return attributesManager;
	}
}
