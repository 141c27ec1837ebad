package com.norletor.bindings.whiteboard;

import android.graphics.PointF;
import android.graphics.RectF;

import com.norletor.cwbdocumentapi.Brush;
import com.norletor.enw.whiteboardlite.IDoubleTapGestureListener;
import com.norletor.enw.whiteboardlite.ITapGestureListener;
import com.norletor.enw.whiteboardlite.IViewportChangedEventListener;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.Future;

/**
 * The IWorkspace provides a canvas for drawing or viewing annotations.  It also serves as the entry point for
 * of all the other workspace-related interfaces (navigation, configuration, and editing).
 *
 * The <b>{@link INavigationController}</b> functions:
 * <ul>
 *     <li>The <b>INavigationController</b> functionality provides for setting and getting the current page and managing panning and zooming into a page. @see {@link INavigationController}</li>
 * </ul>
 * The <b>{@link ICanvasConfigurator}</b> functions:
 * <ul>
 *     <li>Retrieving and applying canvas appearance settings such as the background image and gridlines</li>
 *     <li>Configuring metadata for pixel-to-duralink translation and other canvas-fitting parameters.</li>
 *     <li>Optional graphics-related commands initiated or executed directly from the workspace.
 *         Note that this interface does not include debug/test-related functions.</li>
 * </ul>
 * The <b>{@link ITextEditor}</b> operations enable users to insert, replace, and delete text of annotations in the canvas:
 *     workspaces provide raw keyboard input directly to the editor.
 * The <b>{@link ISelectionBoxConfigurator}</b> functions: include manipulating the selection group of annotations:
 * <ul>
 *     <li>Selecting, grouping, resizing, and moving annotations,</li>
 *     <li>Generating events as the user manipulates annotations and as the selection changes to support an overall undo/redo system.</li>
 * </ul>
 * The <b>{@link IToolChanger2}</b> functions:
 * <ul>
 *     <li>Controlling the selected tool via a 2nd generation toolchanger which configures the tool that inserts annotations into the canvas.
 *         The interface handles domain-specific tools as defined in the hosted application.</li>
 *     <li>Supporting tool history for undo/redo functionality.</li>
 * </ul>
 * <br>Accessing the input data used by supported remote attention tools (educlick, some 3rd party tools)
 *
 * @see ISettings
 */
public interface IWorkspace
{
	/**
	 * The getters for sub-interfaces return their objects directly. Almost every other call on the
	 * workspace returns a Future and may finish later.
	 */
	INavigationController getNavigationController();

	ICanvasConfigurator getCanvasConfigurator();

	ISelectionBoxConfigurator getSelectionBoxConfigurator();

	ITextEditor getTextEditor();

	IToolChanger2 getToolChanger2();

	Future<Void> cloneSelectedAnnotations();

	Future<Void> insertAnnotations(IAnnotationList annotations, boolean clearCurrent);

	Future<Void> pasteAnnotations(IAnnotationList annotations, PointF location, boolean skipAnimation);

	Future<Float> getAbsoluteZoom();

	/**
	 * Without a screen focus point the zoom centre is left to the implementation. The overload
	 * below names the point to zoom about.
	 */
	Future<Void> setAbsoluteZoom(float absoluteZoom);

	Future<Void> setAbsoluteZoom(PointF screenFocus, float absoluteZoom);

	Future<Void> selectAll();

	Future<Void> clearSelection();

	Future<Boolean> switchPage(UUID pageId);

	Future<UUID> getCurrentPageId();

	Future<Void> setIsDirty(boolean isDirty);

	Future<Boolean> isDirty();

	Future<IAnnotationList> copySelectedAnnotations();

	Future<IAnnotationList> getActiveAnnotations();

	Future<RectF> getCurrentViewportInCanvasCoordinate();

	/**
	 * The set* listener calls take one listener of the older type. The add* calls further down
	 * take ITapGestureListener2 instead.
	 */
	Future<Void> setTapGestureListener(ITapGestureListener tapGestureListener);

	Future<Void> setTapNHoldGestureListener(ITapGestureListener tapNHoldGestureListener);

	Future<Void> setCanvasBackground(Brush brush);

	Future<Void> setCanvasBackgroundImage(BitmapBridge image);

	Future<Void> deleteSelectedAnnotations();

	Future<Void> groupSelectedAnnotations();

	Future<Void> ungroupSelectedAnnotations();

	Future<Void> lockSelectedAnnotations();

	Future<Void> unlockSelectedAnnotations();

	Future<Void> setCanvasTransformChangedEventListener(ICanvasTransformChangedEventListener listener);

	Future<Void> setDoubleTapGestureListener(IDoubleTapGestureListener doubleTapGestureListener);

	Future<Void> setPageExtensionEventListener(IPageExtensionEventListener pageExtensionEventListener);

	Future<Void> setGridVisibility(boolean isVisible);

	Future<Void> clear();

	// screen shade config
	IScreenShadeConfigurator getScreenShadeConfigurator();

	// animation helpers
	Future<Void> startAnnotationAnimationWithPageEnteredStartEvent();

	Future<Boolean> changeSelectedAnnotationZOrder(ZOrderManipulationOption zOrderManipulationType);

	/**
	 * With no argument this works on the current selection. The overload below works on an
	 * explicit annotation list.
	 */
	Future<ArrayList<ZOrderManipulationOption>> getSupportedZOrderManipulationOptionsForSelectedAnnotation();

	Future<ArrayList<ZOrderManipulationOption>> getSupportedZOrderManipulationOptionsForSelectedAnnotation(
			IAnnotationList annotationList);

	// toolchange features not implemented in IToolChanger2
	Future<Void> addTapGestureListener(ITapGestureListener2 tapGestureListener);

	Future<Void> addTapNHoldGestureListener(ITapGestureListener2 tapNHoldGestureListener);

	/**
	 * Add and remove are paired. Pass the same listener instance to both so that removal matches.
	 */
	Future<Void> addViewportChangedEventListener(IViewportChangedEventListener viewportChangedEventListener);

	Future<Void> removeViewportChangedEventListener(IViewportChangedEventListener viewportChangedEventListener);

	Future<Void> setToolUseEventListener(IToolUseEventListener toolUseEventListener);

	IRemoteToolInputSink getRemoteToolInputSink();

	Future<Boolean> clearAndLoadToolSenseBlockMetadataXML(String toolBlockMetadataXML);

	Future<Boolean> clearAndLoadToolId16MetadataXML(String toolId16MetadataXML);

	Future<Void> drawCanvasToTexture();

	Future<Void> redrawCanvas();

	/**
	 * The returned string is opaque. Its only shown use is as the argument to
	 * restoreCanvasTransformState.
	 */
	Future<String> saveCanvasTransformState();

	Future<Void> restoreCanvasTransformState( String state );
}
