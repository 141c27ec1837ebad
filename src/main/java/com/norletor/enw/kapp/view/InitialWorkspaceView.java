/*
 * Whiteboard workspace view that reports touches to attached listeners and can be told to swallow
 * input. The presenter hears every touch-down, even while touches are ignored. When touches are
 * not ignored, a stylus or eraser touch-down also sends a pen broadcast and fires the content
 * listener before normal drawing handling.
 */
package com.norletor.enw.kapp.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.norletor.enw.whiteboardlite.WorkspaceView;
import com.norletor.kappiq.ui.IUIPresenter;

public class InitialWorkspaceView extends WorkspaceView implements IWorkspaceListeners {

    private static final String TAG = "InitialWorkspaceView";
    private ContentModifiedListener _contentModifiedListener;
    private IUIPresenter _listener;
    private boolean _ignoreTouches = false;

    public InitialWorkspaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Important note: this method is executed on the UI thread of the
        // application. We do not want to waste too much time in here to avoid
        // UI slowdowns.
        if (_listener != null && event.getAction() == MotionEvent.ACTION_DOWN) {
            // Runs on every ACTION_DOWN regardless of the ignore flag, so the presenter also sees
            // touches that never reach drawing.
            _listener.onFirstTouch();
        }

        if (!_ignoreTouches) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Only the first pointer's tool is checked, so finger touches pass on without the
                // broadcast or the content callback.
                int toolType = event.getToolType(0);
                if (toolType == MotionEvent.TOOL_TYPE_ERASER || toolType == MotionEvent.TOOL_TYPE_STYLUS) {
                    Intent kappMessage = new Intent("com.norletor.enw.kapp.board.service.PEN_OR_ERASER_DOWN");
                    getContext().sendBroadcast(kappMessage);

                    // Copied to a local so that a concurrent setter cannot null the field between
                    // the check and the call.
                    ContentModifiedListener listener = _contentModifiedListener;
                    if (null != listener) {
                        listener.onContentModified();
                    }
                }
            }

            return super.onTouchEvent(event);
        }
        // Returning true consumes the event, so nothing beneath the view handles ignored touches.
        return true;
    }

    @Override
    public void setWorkspaceListener(IUIPresenter listener) {
        _listener = listener;
    }

    @Override
    public void setIgnoreTouchesFlag(boolean isIgnoreTouches) {
        Log.d(TAG, "Updating ignore touch: " + isIgnoreTouches + " (previous: " + _ignoreTouches + ")");
        _ignoreTouches = isIgnoreTouches;
    }

    @Override
    public void setContentModifiedListener(ContentModifiedListener listener) {
        _contentModifiedListener = listener;
    }
}
