/*
 * Drives a native text editor for whiteboard annotations: it starts and ends edits, feeds key and
 * shortcut events, inserts and deletes text, and registers listeners. Every editing call builds a
 * FutureTask, hands it to the runner's whiteboard thread and returns it, so both the native work
 * and the listener list are touched there. Overloads without a coordinate space default to
 * TextEditorCoordinateSpace.SCREEN, and the space reaches native code as its enum ordinal.
 * Annotation lists must be AnnotationListBridge instances, because their native handle is taken by
 * a cast.
 */
package com.norletor.bindings.whiteboard;

import android.graphics.PointF;
import android.view.KeyEvent;
import com.norletor.enw.whiteboardlite.IWhiteboardMethodRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class TextEditorBridge implements ITextEditor {
    /**
     * The listener list starts empty and is only added to, inside the task built by
     * addEventListener.
     */
    public TextEditorBridge(long native_handle, IWhiteboardMethodRunner whiteboardMethodRunner) {
        _nativeHandle = native_handle;
        _whiteboardMethodRunner = whiteboardMethodRunner;
        _textEditingEventListeners = new ArrayList<ITextEditingEventListener>();

    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        dispose();
    }

    /**
     * Repeated calls are harmless: after the first free the handle is zero, so later calls,
     * including the one from finalize(), free nothing.
     */
    public void dispose() {
        if (_nativeHandle != 0) {
            freeNativeHandle(_nativeHandle);
        }
        _nativeHandle = 0;
    }

    public Future<Void> addEventListener(final ITextEditingEventListener listener) {
        FutureTask<Void> task = new FutureTask<>(new Callable<Void>() {
            public Void call() throws Exception {
                // Registers with native code first and records the listener in the Java list only
                // if that call returns normally. The list keeps a Java reference to each listener
                // registered here for as long as this bridge lives, and a listener added twice is
                // stored twice.
                addEventListener(_nativeHandle, listener);
                _textEditingEventListeners.add(listener);
                return null;
            }
        });
        _whiteboardMethodRunner.executeOnWhiteboardThread(task);
        return task;
    }

    public Future<Boolean> startNoninteractiveEditing(final IAnnotationList editedAnnotationList) {
        FutureTask<Boolean> task = new FutureTask<>(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // false marks a noninteractive edit; startEditing passes true to the same native
                // call.
                return startEditing(_nativeHandle, ((AnnotationListBridge) editedAnnotationList).getNativeHandle(), false);
            }
        });
        _whiteboardMethodRunner.executeOnWhiteboardThread(task);
        return task;
    }

    public Future<Boolean> startNoninteractiveEditing(final IAnnotationList editedAnnotationList, final PointF keyboardCaretPos) {
        // The caret position is taken in screen coordinates.
        return startNoninteractiveEditing(editedAnnotationList, TextEditorCoordinateSpace.SCREEN, keyboardCaretPos);
    }

    public Future<Boolean> startNoninteractiveEditing(final IAnnotationList editedAnnotationList, final TextEditorCoordinateSpace keyboardCaretSpaceCoordinates, final PointF keyboardCaretPos) {
        FutureTask<Boolean> task = new FutureTask<>(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The coordinate space is sent as ordinal(), so reordering the
                // TextEditorCoordinateSpace constants changes what native code receives. The
                // Boolean returned by the native call becomes the Future's value.
                return startEditingAndMoveKeyboardCaret(_nativeHandle, ((AnnotationListBridge) editedAnnotationList).getNativeHandle(), false, keyboardCaretSpaceCoordinates.ordinal(), keyboardCaretPos);
            }
        });
        _whiteboardMethodRunner.executeOnWhiteboardThread(task);
        return task;
    }

    public Future<Boolean> startEditing(final IAnnotationList editedAnnotationList) {
        FutureTask<Boolean> task = new FutureTask<>(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Same native call as the noninteractive overload, with interactive set to true.
                return startEditing(_nativeHandle, ((AnnotationListBridge) editedAnnotationList).getNativeHandle(), true);
            }
        });
        _whiteboardMethodRunner.executeOnWhiteboardThread(task);
        return task;
    }

    public Future<Boolean> startEditing(final IAnnotationList editedAnnotationList, final PointF keyboardCaretPos) {
        // Defaults to screen coordinates, like the noninteractive overload.
        return startEditing(editedAnnotationList, TextEditorCoordinateSpace.SCREEN, keyboardCaretPos);
    }

    public Future<Boolean> startEditing(final IAnnotationList editedAnnotationList, final TextEditorCoordinateSpace keyboardCaretSpaceCoordinates, final PointF keyboardCaretPos) {
        FutureTask<Boolean> task = new FutureTask<>(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return startEditingAndMoveKeyboardCaret(_nativeHandle, ((AnnotationListBridge) editedAnnotationList).getNativeHandle(), true, keyboardCaretSpaceCoordinates.ordinal(), keyboardCaretPos);
            }
        });
        _whiteboardMethodRunner.executeOnWhiteboardThread(task);
        return task;
    }

    public Future<Void> handleKeyboardEvent(final KeyEvent evt) {
        FutureTask<Void> task = new FutureTask<>(new Callable<Void>() {
            public Void call() throws Exception {
                // The KeyEvent is handed to native code as it is; handleShortcutEvent uses a
                // separate native entry point for the same event type.
                handleKeyboardEvent(_nativeHandle, evt);
                return null;
            }
        });
        _whiteboardMethodRunner.executeOnWhiteboardThread(task);
        return task;
    }

    public Future<Void> handleShortcutEvent(final KeyEvent evt) {
        FutureTask<Void> task = new FutureTask<>(new Callable<Void>() {
            public Void call() throws Exception {
                handleShortcutEvent(_nativeHandle, evt);
                return null;
            }
        });
        _whiteboardMethodRunner.executeOnWhiteboardThread(task);
        return task;
    }

    public Future<Void> endEditing() {
        FutureTask<Void> task = new FutureTask<>(new Callable<Void>() {
            public Void call() throws Exception {
                endEditing(_nativeHandle);
                return null;
            }
        });
        _whiteboardMethodRunner.executeOnWhiteboardThread(task);
        return task;
    }

    public Future<Boolean> isEditingInProgress() {
        FutureTask<Boolean> task = new FutureTask<>(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The result reflects the editor state when the task runs on the whiteboard
                // thread, not when this method was called.
                return isEditingInProgress(_nativeHandle);
            }
        });
        _whiteboardMethodRunner.executeOnWhiteboardThread(task);
        return task;
    }

    public Future<Void> insertText(final String text_) {
        FutureTask<Void> task = new FutureTask<>(new Callable<Void>() {
            public Void call() throws Exception {
                // The string is passed unchanged, and a null text_ reaches native code as null.
                insertText(_nativeHandle, text_);
                return null;
            }
        });
        _whiteboardMethodRunner.executeOnWhiteboardThread(task);
        return task;
    }

    public Future<Void> deleteText(final IAnnotationList editedAnnotationList, final PointF beginCaretPos, final PointF endCaretPos) {
        // Both caret positions are taken in screen coordinates.
        return deleteText(editedAnnotationList, TextEditorCoordinateSpace.SCREEN, beginCaretPos, endCaretPos);
    }

    public Future<Void> deleteText(final IAnnotationList editedAnnotationList, final TextEditorCoordinateSpace keyboardCaretSpaceCoordinates, final PointF beginCaretPos, final PointF endCaretPos) {
        FutureTask<Void> task = new FutureTask<>(new Callable<Void>() {
            public Void call() throws Exception {
                // The begin and end carets share one coordinate space, whose ordinal is sent the
                // same way as in the startEditing overloads.
                deleteText(_nativeHandle, ((AnnotationListBridge) editedAnnotationList).getNativeHandle(), keyboardCaretSpaceCoordinates.ordinal(), beginCaretPos, endCaretPos);
                return null;
            }
        });
        _whiteboardMethodRunner.executeOnWhiteboardThread(task);
        return task;
    }

    private static native void freeNativeHandle(long handle);

    private static native void addEventListener(long handle, ITextEditingEventListener listener);

    private static native boolean startEditing(long handle, long editable_annotation_handle, boolean interactive);

    private static native boolean startEditingAndMoveKeyboardCaret(long handle, long editable_annotation_handle, boolean interactive, int keyboard_caret_space, PointF keyboard_caret_pos);

    private static native void handleKeyboardEvent(long handle, KeyEvent arg);

    private static native void handleShortcutEvent(long handle, KeyEvent arg);

    private static native void endEditing(long handle);

    private static native boolean isEditingInProgress(long handle);

    private static native void insertText(long handle, String arg);

    private static native void deleteText(long handle, long editable_annotation_handle, int keyboard_caret_space, PointF begin_caret_pos, PointF end_caret_pos);

    private long _nativeHandle;
    private IWhiteboardMethodRunner _whiteboardMethodRunner;
    /**
     * Filled only inside addEventListener's task on the whiteboard thread.
     */
    private List<ITextEditingEventListener> _textEditingEventListeners;
}
