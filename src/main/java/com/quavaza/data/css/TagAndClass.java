package com.quavaza.data.css;

/**
 * The class manages a tag and class pair that is intended for easy caching purposes
 */
public class TagAndClass {

	/**
	 * Instances serve as tagCache keys. equals and hashCode use both fields, so a key must not be
	 * changed through the setters while it is in the map.
	 */
	private String tag;
	private String classString;

	/**
	 * Default constructor
	 */
	public TagAndClass() {}

	/**
	 * Constructor with tag and class string
	 * 
	 * @param tag
	 * @param classString
	 */
	public TagAndClass(String tag, String classString) {
		this.tag = tag;
		this.classString = classString;
	}

	/**
	 * @return the tag
	 */
	public String getTag() {
		return tag;
	}

	/**
	 * @param tag the tag to set
	 */
	public void setTag(String tag) {
		this.tag = tag;
	}

	/**
	 * @return the classString
	 */
	public String getClassString() {
		return classString;
	}

	/**
	 * @param classString the classString to set
	 */
	public void setClassString(String classString) {
		this.classString = classString;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		TagAndClass other = (TagAndClass) obj;
		if (classString == null) {
			if (other.classString != null) {
				return false;
			}
		} else if (!classString.equals(other.classString)) {
			return false;
		}
		if (tag == null) {
			if (other.tag != null) {
				return false;
			}
		} else if (!tag.equals(other.tag)) {
			return false;
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Either field may be null. A null field counts as 0 in the hash and equals only another
		// null.
		result = prime * result + ((classString == null) ? 0 : classString.hashCode());
		result = prime * result + ((tag == null) ? 0 : tag.hashCode());
		return result;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "TagAndClass [tag=" + tag + ", classString=" + classString + "]";
	}
}
