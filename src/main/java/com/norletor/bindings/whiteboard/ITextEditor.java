/*
 * Declares text editing over an IAnnotationList, with every method returning a Future. The two
 * start methods and deleteText come in overloads that first add a point and then a
 * TextEditorCoordinateSpace. insertText and the two KeyEvent handlers take no annotation list.
 */
package com.norletor.bindings.whiteboard;

import android.graphics.PointF;
import android.view.KeyEvent;

import java.util.concurrent.Future;

public interface ITextEditor {
	Future<Boolean> startNoninteractiveEditing( IAnnotationList annotationList );
	Future<Boolean> startNoninteractiveEditing( IAnnotationList annotationList, PointF point );
	Future<Boolean> startNoninteractiveEditing( IAnnotationList annotationList, TextEditorCoordinateSpace ces, PointF point );

	Future<Boolean> startEditing( IAnnotationList annotationList );
	Future<Boolean> startEditing( IAnnotationList annotationList, PointF point );
	Future<Boolean> startEditing( IAnnotationList annotationList, TextEditorCoordinateSpace ces, PointF point );

	Future<Void> endEditing();
	Future<Boolean> isEditingInProgress();
	/**
	 * Listeners are added rather than set, and nothing in this interface removes one.
	 */
	Future<Void> addEventListener( ITextEditingEventListener listener );
	Future<Void> handleKeyboardEvent( KeyEvent aEvent );
	Future<Void> handleShortcutEvent( KeyEvent aEvent );
	Future<Void> insertText( String aText );
	Future<Void> deleteText( IAnnotationList annotationList, PointF startPoint, PointF endPoint );
	Future<Void> deleteText( IAnnotationList annotationList, TextEditorCoordinateSpace ces,
			PointF startPoint, PointF endPoint );
}
