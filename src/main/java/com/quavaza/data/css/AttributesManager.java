package com.quavaza.data.css;

import com.quavaza.data.nodes.StartTagNode;
import com.quavaza.data.nodes.StartTagNodeStack;

import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Adds attribute handling to PropertiesManager. A node's own HTML attributes become properties,
 * and values may hold %name@ and %name[%index]@ references. Attribute specs are read from
 * stylesheet properties.
 */
public class AttributesManager extends PropertiesManager {

	private static final long serialVersionUID = -398912794283168680L;
	
	// special characters used in property values
	public static char dataTypeMarker = '@';  // used to compute attribute data type
	public static char valueSeparator = '#';  // used to separate the items of arrays of text values
	public static char referenceStart = '%';  // used to start an in-document reference
	public static char referenceEnd = '@';    // used to end an in-document reference

	// the pattern of the property values with references that include an index value
	protected static String indexedReferenceRegex = ".*("+referenceStart+"([^"+referenceEnd+"]+)["+'\\'+"["+"]"+referenceStart+"([^"+ '\\' + "]]+)["+ '\\' + "]]" + referenceEnd + ").*";
	protected static Pattern indexedReferencePattern = Pattern.compile(indexedReferenceRegex);

	// the pattern of the property values with references
	protected static Pattern referencePattern = Pattern.compile(".*("+referenceStart+"([^"+referenceEnd+"]+)"+referenceEnd+").*");


	public AttributesManager(SelectorProperties[] selWithProp) {
		super(selWithProp);
	}

	/**
	 * Converts the attributeSpec text into an object. 
	 * 
	 * @param name the name of the attribute
	 * @param specs the value of a dataType element, as set in the stylesheet
	 * @param req true if the attribute is required; false, otherwise
	 * @return an instance of the AttributeSpec class
	 */
	private AttributeSpec parseAttributeSpec(String name, String specs, boolean req) {
		AttributeSpec spec = null;
		if(specs != null) {
			// look for the attribute name followed by the data type marker
			String key = name + dataTypeMarker;
			// Example: specs "size@int#visible@boolean" with name "visible" gives key "visible@"
			// and data type "boolean". The type runs to the next valueSeparator or to the end of
			// specs. The key must start an item, so "size" does not match "fontsize@int".
			int start = (valueSeparator + specs).indexOf(valueSeparator + key);
			if(start >= 0) {
				int end = specs.indexOf(valueSeparator, start + 1);
				String dataType;
				if(end >= 0) {
					dataType = specs.substring(start + key.length(), end);
				} else {
					dataType = specs.substring(start + key.length());
				}
				// make sure that we have a valid data type for the attribute
				if("int".equals(dataType)) {
					spec = new AttributeSpec(name, 1, 0, req);
				} else if("boolean".equals(dataType)) {
					spec = new AttributeSpec(name, 2, 0, req);
				} else if("dictionary".equals(dataType)) {
					spec = new AttributeSpec(name, 0, 0, req);
				}
			}
		}

		// A null specs, a name with no entry and an unknown type all yield the same spec as
		// "dictionary".
		if(spec == null) {
			spec = new AttributeSpec(name, 0, 0, req);
		}
		return spec;
	}

	/**
	 * Extracts the i-th item concatenated into the property value.
	 * 
	 * @param values the property value containing a list of items separated by the valueSeparator
	 * @param i the 0-based index in the list of the item to be extracted
	 * @return the item at index i from the property value; or empty string, if the value is empty
	 */
	private String tokenAt(String values, int i) {
		// Null or empty values give "". StringTokenizer skips empty items, so "a##b" holds two. An
		// index past the last item gives "". Example: tokenAt("red#green#blue", 1) returns "green".
		String value = "";
		// first, extract the value that matches the index
		if(values != null && values.length() > 0) {
			StringTokenizer tokens = new StringTokenizer(values, "" + valueSeparator);
			for(int j = 0; j <= i; j++) {
				value = tokens.hasMoreTokens() ? tokens.nextToken() : "";
			}
		}
		return value;
	}

	/**
	 * The function is similar to getPropertyValue, except that it resolves in-document references in the value.
	 * A reference %name@ is replaced by the value of the property 'name'. A reference %name[%index]@ is replaced
	 * by the item, at the position given by the value of the property 'index', of the value of the property 'name',
	 * whose items are separated by the valueSeparator.
	 * 
	 * @param idStack the stack of nodes where the search starts
	 * @param propName the name of the property
	 * @return a string without the in-document references
	 */
	public String resolveProperty(StartTagNodeStack idStack, String propName) {
		String propValue = getPropertyValue(idStack, propName);
		
		if(propValue != null && propValue.length() > 0 ) {
			// resolve the references in the value
			return resolveReferences(propValue, idStack);
		} else {
			// we don't have a value; just return what we get
			return propValue;
		}
	}

	/**
	 * Resolves references in the prop by inspecting them and traversing the ids.
	 */
	protected String resolveReferences(String prop, StartTagNodeStack ids) {
		// Indexed references go first. Otherwise the plain pattern would match the tail "%pos]@"
		// of "%list[%pos]@" as a reference to a property named "pos]".
		String newProp = prop;
		String propertyValue;
		String propertyName;
		String index;
		String values;
		String resolved;
		int start;
		int end;
		
		// first, the case looking at data at arbitrary indexes - %prop[%index]@
		Matcher indexMatcher = indexedReferencePattern.matcher(newProp);
		String textBefore = null;
		// The leading ".*" is greedy, so each match finds the rightmost reference. Replacement
		// proceeds right to left until none is left.
		while(newProp != null &&  indexMatcher.matches()) {
			// we are here if the prop contains the string %prop[%index]@
			start = indexMatcher.start(1);
			end = indexMatcher.end(1);
			propertyName = indexMatcher.group(2);
			index = indexMatcher.group(3);
			
			// resolve the values of the property and the index
			values = getPropertyValue(ids, propertyName);
			// Group 3 names the property that holds the index; that property's value is what gets
			// converted.
			index = getPropertyValue(ids, index);
			
			// extract the value at that index
			String value = "";
			if(values != null && values.length() > 0 && index != null && index.length() > 0) {
				
				// reduce the index to an int; resolve any levels of nesting in the index value
				int i = Integer.parseInt(resolveReferences(index, ids));
				
				// A negative index, a missing list or a missing index replaces the reference with
				// "".
				if(i >= 0) {
					value = tokenAt(values, i);
				}
			}

			// rewrite the property value: part before the reference
			textBefore = "";
			if (start > 0) {
				textBefore = newProp.substring(0, start);
			}

			// put in the value
			resolved = textBefore + value;

			// if the reference is not the end of the string, add to the output string the text beyond
			if (end < newProp.length()) {
				resolved = resolved + newProp.substring(end);
			}
			newProp = resolved;
			
			// now, check again
			indexMatcher = indexedReferencePattern.matcher(newProp);
		}
		
		// then, check if the modified property has plain references like %X@
		Matcher matcher = referencePattern.matcher(newProp);
		
		// A substituted value can bring in further references, so matching restarts on the
		// rewritten string each time.
		while (newProp != null && matcher.matches()) {
			propertyName = matcher.group(2);
			start = matcher.start(1);
			end = matcher.end(1);
			propertyValue = getPropertyValue(ids, propertyName);

			// rewrite the key: part before the reference
			textBefore = "";
			if (start > 0) {
				textBefore = newProp.substring(0, start);
			}

			// put in the value; a property with no value gives ""
			resolved = textBefore + (propertyValue == null ? "" : propertyValue);

			// if the reference is not the end of the string, add to the output string the text beyond
			if (end < newProp.length()) {
				resolved = resolved + newProp.substring(end);
			}
			newProp = resolved;

			// resolve the indexed references brought in by the value - %prop[%index]@
			indexMatcher = indexedReferencePattern.matcher(newProp);

			// Indexed references carried in by a plain reference's value are expanded here, before
			// the plain pattern could misread them.
			while(newProp != null &&  indexMatcher.matches()) {
				// we are here if the prop contains the string %prop[%index]@
				start = indexMatcher.start(1);
				end = indexMatcher.end(1);
				propertyName = indexMatcher.group(2);
				index = indexMatcher.group(3);
				
				// resolve the values of the property and the index
				values = getPropertyValue(ids, propertyName);
				index = getPropertyValue(ids, index);
				
				// extract the value at that index
				String value = "";
				if(values != null && values.length() > 0 && index != null && index.length() > 0) {
					
					// reduce the index to an int; resolve any levels of nesting in the index value
					int i = Integer.parseInt(resolveReferences(index, ids));
					
					if(i >= 0) {
						value = tokenAt(values, i);
					}
				}

				// rewrite the property value: part before the reference
				textBefore = "";
				if (start > 0) {
					textBefore = newProp.substring(0, start);
				}

				// put in the value
				resolved = textBefore + value;

				// if the reference is not the end of the string, add to the output string the text beyond
				if (end < newProp.length()) {
					resolved = resolved + newProp.substring(end);
				}
				newProp = resolved;
				
				// now, check again
				indexMatcher = indexedReferencePattern.matcher(newProp);
			}

			// look for more references in the new String
			matcher = referencePattern.matcher(newProp);
		} 

		return newProp;
	}

	/**
	 * Obtains the value strings of properties associated with an element of the HTML document.
	 * 
	 * @param node the HTML document element
	 * @return a set of properties and their values.
	 */
	@Override
	protected Set getNodeProperties(StartTagNode node) {
		Set props = super.getNodeProperties(node); 
		String[][] attributes = node.getAttributes();
		
		if(attributes != null) {
			// turn each attribute of the node into a property
			for(int j = 0; j < attributes.length; j++) {
				// Attributes override stylesheet properties of the same name, including the
				// "class" entry added by getPropertiesFor.
				String propName = attributes[j][0];
				String value = attributes[j][1];

				// create a property from the name and value of the attribute
				Property prop = new Property(propName, null, value);

				// remove the element if it is there
				if(props.contains(prop)) {
					// Needed because HashSet.add leaves an existing equal element in place and
					// Property equality is by name only; add alone would keep the stylesheet
					// value.
					props.remove(prop);
				}

				// add it again so that the latest value wins
				props.add(prop);
			}
		}
		
		return props;
	}
	
	/**
	 * Extracts and returns the attribute specifications from the properties 'requiredAtts', 'optionalAtts' and
	 * 'attributeDataTypes'.
	 * 
	 * <ul>
	 *   <li>the required and the optional attributes are lists of names separated by a comma or space
	 *   <li>the data types are entries of the form name@type, separated by the valueSeparator, where type is
	 *       'int', 'boolean' or 'dictionary'
	 * </ul>
	 * 
	 * @param tagAndClass the tag and class whose properties hold the specification.
	 * @return an array of attribute spec objects. null, if there are no attributes listed.
	 */
	public AttributeSpec[] getAttributeSpecs(TagAndClass tagAndClass) {
		AttributeSpec[] specs = null;
		// Delimiters are comma and space. Empty tokens are skipped, so "id, name" and "id,name"
		// both give two names.
		String tokenizeBy = ", ";

		// get the required information
		String reqAttrs = getPropertyValue(tagAndClass, "requiredAtts");
		String optAttrs = getPropertyValue(tagAndClass, "optionalAtts");
		String dataTypes = getPropertyValue(tagAndClass, "attributeDataTypes");

		// determine how many and which are the attributes
		int reqCount = 0;
		int optCount = 0;
		StringTokenizer reqTokens = null;
		StringTokenizer optTokens = null;

		// collected the required attribute specs
		if(reqAttrs != null) {
			reqTokens = new StringTokenizer(reqAttrs, tokenizeBy);
			reqCount += reqTokens.countTokens();
		}

		// get the optional attributes
		if(optAttrs != null) {
			optTokens = new StringTokenizer(optAttrs, tokenizeBy);
			optCount += optTokens.countTokens();
		}
		

		// Example: requiredAtts "id, name" with optionalAtts "size" gives [id (required), name
		// (required), size (optional)]; required specs always come first. With no names at all,
		// null is returned rather than an empty array.
		if(reqCount + optCount > 0) {
			specs = new AttributeSpec[reqCount + optCount];

			for(int i = 0; i < reqCount; i++) {
				// these are attributes with required information
				specs[i] = parseAttributeSpec(reqTokens.nextToken(), dataTypes, true);
			}

			for(int i = 0; i < optCount; i++) {
				// these are attributes for the node
				specs[i + reqCount] = parseAttributeSpec(optTokens.nextToken(), dataTypes, false);
			}
		}
		
		return specs;
	}
}
