package com.norletor.bindings.whiteboard;

import java.util.ArrayList;

/**
 * Lists like this are passed to and returned from workspace and text-editor calls. size() returns
 * a long, so a caller that narrows it to int must handle values past Integer.MAX_VALUE.
 */
public interface IAnnotationList
{
	/**
	 * Returns the bounding rectangle of all annotations in the list.
	 * @return a narrowed {@link android.graphics.RectF} object with the bounding rectangle of all annotations in the object converted to {@link AnnotationBoundingRect}
	 * <br>May cause the annotation list to be updated and could be a long-running task.
	 */
	AnnotationBoundingRect getBoundingRect();
	
	/**
	 * Returns properties of each annotation in the list.
	 * @return a list of concrete objects derived from {@link IAnnotationProperties} with properties of each annotation in the list.
	 */
	ArrayList<IAnnotationProperties> getProperties();

	/**
	 * Tests if a specific operation is available for this annotation list.
	 * @param operationType the operation type to be tested.
	 * @return true if the operation is available; otherwise, return false.
	 */
	boolean isOperationAvailable( int operationType );

	/**
	 * Returns the number of members in the AnnotationList object.
	 * @return the number of members in the object.
	 */
	long size();
}
