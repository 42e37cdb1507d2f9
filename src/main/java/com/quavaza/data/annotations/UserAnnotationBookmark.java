/*
 * Carries no fields of its own; it is serialized inside AnnotationManager's bookmark table.
 */
package com.quavaza.data.annotations;

import java.io.Serializable;

/**
 * A bookmark the user set on a verse.
 */
public class UserAnnotationBookmark implements Serializable {

	private static final long serialVersionUID = 1L;
}
