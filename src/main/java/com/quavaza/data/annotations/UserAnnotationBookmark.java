package com.quavaza.data.annotations;

import java.io.Serializable;

/**
 * A bookmark the user set on a verse, with its title.
 */
public class UserAnnotationBookmark implements Serializable {

	private static final long serialVersionUID = 1L;

	protected String title;

	public UserAnnotationBookmark(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
}
