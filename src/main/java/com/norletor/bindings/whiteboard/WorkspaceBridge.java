/*
 * Each IWorkspace method builds a lambda around one static native call, and runOnWhiteboardThread
 * wraps it in a FutureTask, queues it on the runner and returns the task as the Future; get()
 * waits for it and rethrows a native failure as ExecutionException. Five of the six child bridges
 * also receive the runner, the input sink being the exception. Selection-box and screen-shade
 * configurators arrive from native code as ready Java objects and are neither cached nor released
 * here.
 */
package com.norletor.bindings.whiteboard;

import android.graphics.PointF;
import android.graphics.RectF;

import com.norletor.cwbdocumentapi.Brush;
import com.norletor.enw.whiteboardlite.IDoubleTapGestureListener;
import com.norletor.enw.whiteboardlite.IDrawCanvasListener;
import com.norletor.enw.whiteboardlite.ITapGestureListener;
import com.norletor.enw.whiteboardlite.IViewportChangedEventListener;
import com.norletor.enw.whiteboardlite.IWhiteboardMethodRunner;
import com.norletor.enw.whiteboardlite.ZOOM_DIRECTION;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * Wraps the native workspace. IWorkspace calls are queued as FutureTasks on the whiteboard thread
 * and read _nativeHandle when they run. The child bridges are created on first request and
 * disposed with this one. The methods that are not part of IWorkspace (input sink, viewport,
 * drawing, zoom) are called on the whiteboard thread already and call native code directly.
 */
public class WorkspaceBridge implements IWorkspace
{
	/**
	 * Zero after dispose(); every native call in this class passes this field as its first
	 * argument.
	 */
	private long _nativeHandle;
	/**
	 * Queue for the whiteboard thread, shared with every child bridge built here except the input
	 * sink, so their queued work lands on the same thread.
	 */
	private IWhiteboardMethodRunner _whiteboardMethodRunner;

	/**
	 * Null until the matching getter first runs and null again after dispose(); each wraps a
	 * native handle obtained from this workspace.
	 */
	private InputSinkBridge _inputSink;
	private NavigationControllerBridge _navigationController;
	private CanvasConfiguratorBridge _canvasConfigurator;
	private TextEditorBridge _textEditor;
	private ToolChanger2Bridge _toolChanger2;
	private RemoteToolInputSinkBridge _remoteToolInputSink;

	public WorkspaceBridge(long nativeHandle, IWhiteboardMethodRunner whiteboardMethodRunner)
	{
		_nativeHandle = nativeHandle;
		_whiteboardMethodRunner = whiteboardMethodRunner;
	}

	/**
	 * Fallback for a bridge that was never disposed; it runs on the finalizer thread, not the
	 * whiteboard thread.
	 */
	@Override
	protected void finalize() throws Throwable { super.finalize(); dispose();}

	public void dispose()
	{
		// Children are released first, while the workspace handle is still nonzero; nulling each
		// field makes a repeated dispose() skip it.
		if (_inputSink != null) { _inputSink.dispose(); _inputSink = null; }
		if (_navigationController != null) { _navigationController.dispose(); _navigationController = null; }
		if (_canvasConfigurator != null) { _canvasConfigurator.dispose(); _canvasConfigurator = null; }
		if (_textEditor != null) { _textEditor.dispose(); _textEditor = null; }
		if (_toolChanger2 != null) { _toolChanger2.dispose(); _toolChanger2 = null; }
		if (_remoteToolInputSink != null) { _remoteToolInputSink.dispose(); _remoteToolInputSink = null; }
		// Guards the free so a second dispose(), for example from finalize() after an explicit
		// call, does not release the handle again.
		if (_nativeHandle != 0)
		{
			freeNativeHandle(_nativeHandle);
			_nativeHandle = 0;
		}
	}

	/**
	 * Returns the task itself as the Future, so it completes only when the whiteboard thread runs
	 * it; an exception thrown by the callable is held in the task and surfaces from get() as
	 * ExecutionException, not on the caller's thread.
	 */
	private <T> Future<T> runOnWhiteboardThread(Callable<T> callable)
	{
		FutureTask<T> task = new FutureTask<T>(callable);
		_whiteboardMethodRunner.executeOnWhiteboardThread(task);
		return task;
	}

	private static long annotationListHandle(IAnnotationList annotations)
	{
		// Only AnnotationListBridge is accepted; any other implementation throws ClassCastException.
		return ((AnnotationListBridge) annotations).getNativeHandle();
	}

	// Called on the whiteboard thread

	public InputSinkBridge getInputSink()
	{
		// Native getInputSink runs only on the first call; later calls return the cached bridge.
		// Unlike the other children, this bridge is built from the handle alone, without the
		// runner.
		if (_inputSink == null)
			_inputSink = new InputSinkBridge(getInputSink(_nativeHandle));
		return _inputSink;
	}

	public void setDrawCanvasListener(IDrawCanvasListener listener)
	{
		// Runs the native call directly on the calling thread and returns only after it returns;
		// nothing is queued.
		setDrawCanvasListener(_nativeHandle, listener);
	}

	public void setViewportRect(float left, float top, float right, float bottom)
	{
		setViewportRect(_nativeHandle, left, top, right, bottom);
	}

	public void drawCanvasToPrimarySurface()
	{
		drawCanvasToPrimarySurface(_nativeHandle);
	}

	/**
	 * The RectF is created by native code and returned as is.
	 */
	public RectF getLastRedrawRect()
	{
		return getLastRedrawRect(_nativeHandle);
	}

	public void presentCanvas()
	{
		presentCanvas(_nativeHandle);
	}

	public void zoomCanvas(PointF anchor, ZOOM_DIRECTION direction, float zoomFactor)
	{
		// The direction is reduced to a boolean, ZOOM_IN giving true and every other value false,
		// and the anchor is split into two floats. Example: anchor (100, 50), ZOOM_IN and factor
		// 1.25 call zoomCanvas(handle, 100, 50, true, 1.25). A null anchor throws
		// NullPointerException here, on the caller's thread.
		zoomCanvas(_nativeHandle, anchor.x, anchor.y, direction == ZOOM_DIRECTION.ZOOM_IN, zoomFactor);
	}

	/**
	 * Although grouped with the direct calls, resume and suspend are queued and return Futures
	 * like the IWorkspace methods.
	 */
	public Future<Void> resume()
	{
		// The lambda returns null because a Callable of Void must return a value; get() on this
		// Future therefore yields null once the native call is done.
		return runOnWhiteboardThread(() -> { resume(_nativeHandle); return null; });
	}

	public Future<Void> suspend()
	{
		return runOnWhiteboardThread(() -> { suspend(_nativeHandle); return null; });
	}

	// IWorkspace

	@Override
	public INavigationController getNavigationController()
	{
		// Built once from the child's native handle and the shared runner; later calls return the
		// same instance without calling native code.
		if (_navigationController == null)
			_navigationController = new NavigationControllerBridge(getNavigationController(_nativeHandle), _whiteboardMethodRunner);
		return _navigationController;
	}

	@Override
	public ICanvasConfigurator getCanvasConfigurator()
	{
		if (_canvasConfigurator == null)
			_canvasConfigurator = new CanvasConfiguratorBridge(getCanvasConfigurator(_nativeHandle), _whiteboardMethodRunner);
		return _canvasConfigurator;
	}

	@Override
	public ISelectionBoxConfigurator getSelectionBoxConfigurator()
	{
		// Not cached: each call crosses to native code and returns whatever object it hands back,
		// and dispose() never releases it.
		return getSelectionBoxConfigurator(_nativeHandle);
	}

	@Override
	public ITextEditor getTextEditor()
	{
		if (_textEditor == null)
			_textEditor = new TextEditorBridge(getTextEditor(_nativeHandle), _whiteboardMethodRunner);
		return _textEditor;
	}

	@Override
	public IToolChanger2 getToolChanger2()
	{
		if (_toolChanger2 == null)
			_toolChanger2 = new ToolChanger2Bridge(getToolChanger2(_nativeHandle), _whiteboardMethodRunner);
		return _toolChanger2;
	}

	@Override
	public IScreenShadeConfigurator getScreenShadeConfigurator()
	{
		// Same as the selection-box configurator: a fresh native call each time, nothing cached or
		// released here.
		return getScreenShadeConfigurator(_nativeHandle);
	}

	@Override
	public IRemoteToolInputSink getRemoteToolInputSink()
	{
		if (_remoteToolInputSink == null)
			_remoteToolInputSink = new RemoteToolInputSinkBridge(getRemoteToolInputSink(_nativeHandle), _whiteboardMethodRunner);
		return _remoteToolInputSink;
	}

	@Override
	public Future<Void> cloneSelectedAnnotations()
	{
		return runOnWhiteboardThread(() -> { cloneSelectedAnnotations(_nativeHandle); return null; });
	}

	@Override
	public Future<Void> insertAnnotations(final IAnnotationList annotations, final boolean clearCurrent)
	{
		// The list handle is extracted inside the task, so a list that is not an
		// AnnotationListBridge fails there and shows up from get() as ExecutionException wrapping
		// ClassCastException.
		return runOnWhiteboardThread(() -> { insertAnnotations(_nativeHandle, annotationListHandle(annotations), clearCurrent); return null; });
	}

	@Override
	public Future<Void> pasteAnnotations(final IAnnotationList annotations, final PointF location, final boolean skipAnimation)
	{
		// The location goes to native code as a PointF object, not split into floats as zoomCanvas
		// does.
		return runOnWhiteboardThread(() -> { pasteAnnotations(_nativeHandle, annotationListHandle(annotations), location, skipAnimation); return null; });
	}

	@Override
	public Future<Float> getAbsoluteZoom()
	{
		// The native float is boxed to Float as the Future's value.
		return runOnWhiteboardThread(() -> getAbsoluteZoom(_nativeHandle));
	}

	@Override
	public Future<Void> setAbsoluteZoom(final float absoluteZoom)
	{
		return runOnWhiteboardThread(() -> { setAbsoluteZoom(_nativeHandle, absoluteZoom); return null; });
	}

	@Override
	public Future<Void> setAbsoluteZoom(final PointF screenFocus, final float absoluteZoom)
	{
		// The focus overload calls the separately named native setAbsoluteZoomAtFocus, passing the
		// PointF whole.
		return runOnWhiteboardThread(() -> { setAbsoluteZoomAtFocus(_nativeHandle, screenFocus, absoluteZoom); return null; });
	}

	@Override
	public Future<Void> selectAll()
	{
		return runOnWhiteboardThread(() -> { selectAll(_nativeHandle); return null; });
	}

	@Override
	public Future<Void> clearSelection()
	{
		return runOnWhiteboardThread(() -> { clearSelection(_nativeHandle); return null; });
	}

	@Override
	public Future<Boolean> switchPage(final UUID pageId)
	{
		// The UUID crosses as two longs, most significant half first. Example:
		// 00000000-0000-0001-0000-000000000002 passes 1 and 2. A null pageId throws
		// NullPointerException inside the task, seen from get() as ExecutionException.
		return runOnWhiteboardThread(() -> switchPage(_nativeHandle, pageId.getMostSignificantBits(), pageId.getLeastSignificantBits()));
	}

	@Override
	public Future<UUID> getCurrentPageId()
	{
		// Here native code builds the UUID object itself, unlike switchPage, which splits it on
		// the Java side.
		return runOnWhiteboardThread(() -> getCurrentPageId(_nativeHandle));
	}

	@Override
	public Future<Void> setIsDirty(final boolean isDirty)
	{
		return runOnWhiteboardThread(() -> { setIsDirty(_nativeHandle, isDirty); return null; });
	}

	@Override
	public Future<Boolean> isDirty()
	{
		return runOnWhiteboardThread(() -> isDirty(_nativeHandle));
	}

	@Override
	public Future<IAnnotationList> copySelectedAnnotations()
	{
		// Each call wraps the returned native handle in a new AnnotationListBridge, the type
		// annotationListHandle requires, so the result can be passed back into insertAnnotations,
		// pasteAnnotations or the z-order query.
		return runOnWhiteboardThread(() -> new AnnotationListBridge(copySelectedAnnotations(_nativeHandle)));
	}

	@Override
	public Future<IAnnotationList> getActiveAnnotations()
	{
		return runOnWhiteboardThread(() -> new AnnotationListBridge(getActiveAnnotations(_nativeHandle)));
	}

	@Override
	public Future<RectF> getCurrentViewportInCanvasCoordinate()
	{
		return runOnWhiteboardThread(() -> getCurrentViewportInCanvasCoordinate(_nativeHandle));
	}

	@Override
	public Future<Void> setTapGestureListener(final ITapGestureListener tapGestureListener)
	{
		return runOnWhiteboardThread(() -> { setTapGestureListener(_nativeHandle, tapGestureListener); return null; });
	}

	@Override
	public Future<Void> setTapNHoldGestureListener(final ITapGestureListener tapNHoldGestureListener)
	{
		return runOnWhiteboardThread(() -> { setTapNHoldGestureListener(_nativeHandle, tapNHoldGestureListener); return null; });
	}

	@Override
	public Future<Void> setCanvasBackground(final Brush brush)
	{
		return runOnWhiteboardThread(() -> { setCanvasBackground(_nativeHandle, brush); return null; });
	}

	@Override
	public Future<Void> setCanvasBackgroundImage(final BitmapBridge image)
	{
		return runOnWhiteboardThread(() -> { setCanvasBackgroundImage(_nativeHandle, image); return null; });
	}

	@Override
	public Future<Void> deleteSelectedAnnotations()
	{
		return runOnWhiteboardThread(() -> { deleteSelectedAnnotations(_nativeHandle); return null; });
	}

	@Override
	public Future<Void> groupSelectedAnnotations()
	{
		return runOnWhiteboardThread(() -> { groupSelectedAnnotations(_nativeHandle); return null; });
	}

	@Override
	public Future<Void> ungroupSelectedAnnotations()
	{
		return runOnWhiteboardThread(() -> { ungroupSelectedAnnotations(_nativeHandle); return null; });
	}

	@Override
	public Future<Void> lockSelectedAnnotations()
	{
		return runOnWhiteboardThread(() -> { lockSelectedAnnotations(_nativeHandle); return null; });
	}

	@Override
	public Future<Void> unlockSelectedAnnotations()
	{
		return runOnWhiteboardThread(() -> { unlockSelectedAnnotations(_nativeHandle); return null; });
	}

	@Override
	public Future<Void> setCanvasTransformChangedEventListener(final ICanvasTransformChangedEventListener listener)
	{
		return runOnWhiteboardThread(() -> { setCanvasTransformChangedEventListener(_nativeHandle, listener); return null; });
	}

	@Override
	public Future<Void> setDoubleTapGestureListener(final IDoubleTapGestureListener doubleTapGestureListener)
	{
		return runOnWhiteboardThread(() -> { setDoubleTapGestureListener(_nativeHandle, doubleTapGestureListener); return null; });
	}

	@Override
	public Future<Void> setPageExtensionEventListener(final IPageExtensionEventListener pageExtensionEventListener)
	{
		return runOnWhiteboardThread(() -> { setPageExtensionEventListener(_nativeHandle, pageExtensionEventListener); return null; });
	}

	@Override
	public Future<Void> setGridVisibility(final boolean isVisible)
	{
		return runOnWhiteboardThread(() -> { setGridVisibility(_nativeHandle, isVisible); return null; });
	}

	@Override
	public Future<Void> clear()
	{
		return runOnWhiteboardThread(() -> { clear(_nativeHandle); return null; });
	}

	@Override
	public Future<Void> startAnnotationAnimationWithPageEnteredStartEvent()
	{
		return runOnWhiteboardThread(() -> { startAnnotationAnimationWithPageEnteredStartEvent(_nativeHandle); return null; });
	}

	@Override
	public Future<Boolean> changeSelectedAnnotationZOrder(final ZOrderManipulationOption zOrderManipulationType)
	{
		return runOnWhiteboardThread(() -> changeSelectedAnnotationZOrder(_nativeHandle, zOrderManipulationType));
	}

	@Override
	public Future<ArrayList<ZOrderManipulationOption>> getSupportedZOrderManipulationOptionsForSelectedAnnotation()
	{
		// Both z-order overloads share one native method; this one passes 0 in place of a list
		// handle.
		return runOnWhiteboardThread(() -> getSupportedZOrderManipulationOptions(_nativeHandle, 0));
	}

	@Override
	public Future<ArrayList<ZOrderManipulationOption>> getSupportedZOrderManipulationOptionsForSelectedAnnotation(final IAnnotationList annotationList)
	{
		// A given list's handle takes the place of the 0, and a list of any other IAnnotationList
		// type fails inside the task as in insertAnnotations.
		return runOnWhiteboardThread(() -> getSupportedZOrderManipulationOptions(_nativeHandle, annotationListHandle(annotationList)));
	}

	@Override
	public Future<Void> addTapGestureListener(final ITapGestureListener2 tapGestureListener)
	{
		return runOnWhiteboardThread(() -> { addTapGestureListener(_nativeHandle, tapGestureListener); return null; });
	}

	@Override
	public Future<Void> addTapNHoldGestureListener(final ITapGestureListener2 tapNHoldGestureListener)
	{
		return runOnWhiteboardThread(() -> { addTapNHoldGestureListener(_nativeHandle, tapNHoldGestureListener); return null; });
	}

	@Override
	public Future<Void> addViewportChangedEventListener(final IViewportChangedEventListener viewportChangedEventListener)
	{
		return runOnWhiteboardThread(() -> { addViewportChangedEventListener(_nativeHandle, viewportChangedEventListener); return null; });
	}

	@Override
	public Future<Void> removeViewportChangedEventListener(final IViewportChangedEventListener viewportChangedEventListener)
	{
		return runOnWhiteboardThread(() -> { removeViewportChangedEventListener(_nativeHandle, viewportChangedEventListener); return null; });
	}

	@Override
	public Future<Void> setToolUseEventListener(final IToolUseEventListener toolUseEventListener)
	{
		return runOnWhiteboardThread(() -> { setToolUseEventListener(_nativeHandle, toolUseEventListener); return null; });
	}

	@Override
	public Future<Boolean> clearAndLoadToolSenseBlockMetadataXML(final String toolBlockMetadataXML)
	{
		// The XML text is passed through unparsed, and the Boolean is the native method's return
		// value.
		return runOnWhiteboardThread(() -> clearAndLoadToolSenseBlockMetadataXML(_nativeHandle, toolBlockMetadataXML));
	}

	@Override
	public Future<Boolean> clearAndLoadToolId16MetadataXML(final String toolId16MetadataXML)
	{
		return runOnWhiteboardThread(() -> clearAndLoadToolId16MetadataXML(_nativeHandle, toolId16MetadataXML));
	}

	@Override
	public Future<Void> drawCanvasToTexture()
	{
		return runOnWhiteboardThread(() -> { drawCanvasToTexture(_nativeHandle); return null; });
	}

	@Override
	public Future<Void> redrawCanvas()
	{
		return runOnWhiteboardThread(() -> { redrawCanvas(_nativeHandle); return null; });
	}

	@Override
	public Future<String> saveCanvasTransformState()
	{
		// The state is a string produced by native code; restoreCanvasTransformState takes the
		// same string form back.
		return runOnWhiteboardThread(() -> saveCanvasTransformState(_nativeHandle));
	}

	@Override
	public Future<Void> restoreCanvasTransformState(final String state)
	{
		return runOnWhiteboardThread(() -> { restoreCanvasTransformState(_nativeHandle, state); return null; });
	}

	// static methods wrapping JNI methods.
	private static native void freeNativeHandle(long nativeHandle);
	/**
	 * Getters declared as returning long give raw child handles that the matching Java getter
	 * wraps in a bridge.
	 */
	private static native long getInputSink(long nativeHandle);
	private static native void setDrawCanvasListener(long nativeHandle, IDrawCanvasListener listener);
	private static native void setViewportRect(long nativeHandle, float left, float top, float right, float bottom);
	private static native void drawCanvasToPrimarySurface(long nativeHandle);
	private static native RectF getLastRedrawRect(long nativeHandle);
	private static native void presentCanvas(long nativeHandle);
	private static native void zoomCanvas(long nativeHandle, float anchorX, float anchorY, boolean zoomIn, float zoomFactor);
	private static native void resume(long nativeHandle);
	private static native void suspend(long nativeHandle);
	private static native long getNavigationController(long nativeHandle);
	private static native long getCanvasConfigurator(long nativeHandle);
	/**
	 * This getter and getScreenShadeConfigurator return Java objects instead of handles, so no
	 * bridge is built for them.
	 */
	private static native ISelectionBoxConfigurator getSelectionBoxConfigurator(long nativeHandle);
	private static native long getTextEditor(long nativeHandle);
	private static native long getToolChanger2(long nativeHandle);
	private static native IScreenShadeConfigurator getScreenShadeConfigurator(long nativeHandle);
	private static native long getRemoteToolInputSink(long nativeHandle);
	private static native void cloneSelectedAnnotations(long nativeHandle);
	private static native void insertAnnotations(long nativeHandle, long annotationListHandle, boolean clearCurrent);
	private static native void pasteAnnotations(long nativeHandle, long annotationListHandle, PointF location, boolean skipAnimation);
	private static native float getAbsoluteZoom(long nativeHandle);
	private static native void setAbsoluteZoom(long nativeHandle, float absoluteZoom);
	private static native void setAbsoluteZoomAtFocus(long nativeHandle, PointF screenFocus, float absoluteZoom);
	private static native void selectAll(long nativeHandle);
	private static native void clearSelection(long nativeHandle);
	/**
	 * The page id as its most and least significant 64-bit halves.
	 */
	private static native boolean switchPage(long nativeHandle, long pageIdMsb, long pageIdLsb);
	private static native UUID getCurrentPageId(long nativeHandle);
	private static native void setIsDirty(long nativeHandle, boolean isDirty);
	private static native boolean isDirty(long nativeHandle);
	/**
	 * Raw annotation list handles, wrapped in AnnotationListBridge by the Java callers.
	 */
	private static native long copySelectedAnnotations(long nativeHandle);
	private static native long getActiveAnnotations(long nativeHandle);
	private static native RectF getCurrentViewportInCanvasCoordinate(long nativeHandle);
	private static native void setTapGestureListener(long nativeHandle, ITapGestureListener listener);
	private static native void setTapNHoldGestureListener(long nativeHandle, ITapGestureListener listener);
	private static native void setCanvasBackground(long nativeHandle, Brush brush);
	private static native void setCanvasBackgroundImage(long nativeHandle, BitmapBridge image);
	private static native void deleteSelectedAnnotations(long nativeHandle);
	private static native void groupSelectedAnnotations(long nativeHandle);
	private static native void ungroupSelectedAnnotations(long nativeHandle);
	private static native void lockSelectedAnnotations(long nativeHandle);
	private static native void unlockSelectedAnnotations(long nativeHandle);
	private static native void setCanvasTransformChangedEventListener(long nativeHandle, ICanvasTransformChangedEventListener listener);
	private static native void setDoubleTapGestureListener(long nativeHandle, IDoubleTapGestureListener listener);
	private static native void setPageExtensionEventListener(long nativeHandle, IPageExtensionEventListener listener);
	private static native void setGridVisibility(long nativeHandle, boolean isVisible);
	private static native void clear(long nativeHandle);
	private static native void startAnnotationAnimationWithPageEnteredStartEvent(long nativeHandle);
	/**
	 * The ZOrderManipulationOption value crosses to native code as an enum object.
	 */
	private static native boolean changeSelectedAnnotationZOrder(long nativeHandle, ZOrderManipulationOption option);
	/** An annotation list handle of 0 stands for the current selection. */
	private static native ArrayList<ZOrderManipulationOption> getSupportedZOrderManipulationOptions(long nativeHandle, long annotationListHandle);
	private static native void addTapGestureListener(long nativeHandle, ITapGestureListener2 listener);
	private static native void addTapNHoldGestureListener(long nativeHandle, ITapGestureListener2 listener);
	private static native void addViewportChangedEventListener(long nativeHandle, IViewportChangedEventListener listener);
	private static native void removeViewportChangedEventListener(long nativeHandle, IViewportChangedEventListener listener);
	private static native void setToolUseEventListener(long nativeHandle, IToolUseEventListener listener);
	/**
	 * Both metadata loaders take the XML as one string and return a boolean from native code.
	 */
	private static native boolean clearAndLoadToolSenseBlockMetadataXML(long nativeHandle, String xml);
	private static native boolean clearAndLoadToolId16MetadataXML(long nativeHandle, String xml);
	private static native void drawCanvasToTexture(long nativeHandle);
	private static native void redrawCanvas(long nativeHandle);
	/**
	 * Both transform-state methods use a plain String as the carrier between native code and the
	 * caller.
	 */
	private static native String saveCanvasTransformState(long nativeHandle);
	private static native void restoreCanvasTransformState(long nativeHandle, String state);
}
