/*
 * Carries no fields of its own; it is serialized inside AnnotationManager's note table.
 */
package com.quavaza.data.annotations;

import java.io.Serializable;

/**
 * A note the user wrote on a verse.
 */
public class UserAnnotationNote implements Serializable {

	private static final long serialVersionUID = 1L;
}
