/*
 * Re-renders the navigation thumbnail bitmap after new user activity, at most about once per
 * second. Starting creates a main-looper handler and a CheckIdleRunnable chain that asks the
 * interaction manager for the last activity time every 1000 ms. The answer arrives in
 * onReceivedLastUserActivityTime, which schedules a render when the time has changed and enough
 * time has passed. The model's render future is awaited on a separate thread, and the completion
 * is posted back to notify the listener. Stopping clears the handler under the instance lock, and
 * posts made after that are dropped, which ends the chains.
 */
package com.norletor.enw.kapp.navigation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.norletor.kappiq.ui.common.listeners.ILastUserActivityTimeListener;
import com.norletor.kappiq.ui.common.managers.IUserInteractionManager;

import java.util.concurrent.Future;

public class NavigationControlThumbnailUpdater implements ILastUserActivityTimeListener
{
    private static final String TAG = "KappWhiteboard::NavigationControlThumbnailUpdater";

    /**
     * In milliseconds: the activity polling period, the minimum gap between scheduled renders and
     * the delay before each render.
     */
    private static final int cCHECK_IDLE = 1000;

    /**
     * The activity time that last scheduled a render; a repeat of the same value schedules
     * nothing.
     */
    private long _lastUserActivityTime = 0;
    private long _lastUpdateThumbnailTime = 0;
    /**
     * Non-null only between start and stop, and guarded by the instance lock.
     */
    private android.os.Handler _handler = null;
    private Point _canvasThumbSize;
    private Bitmap _bitmap;


    private final NavigationControlModel _navigationControlModel;

    private INavigationControlView.OnThumbnailUpdatedListener _listener;

    private IUserInteractionManager _userInteractionManager;

    public NavigationControlThumbnailUpdater(Context context,
            IUserInteractionManager userInteractionManager,
                                             NavigationControlModel navigationControlModel)
    {
        _navigationControlModel = navigationControlModel;
        _userInteractionManager = userInteractionManager;
        _userInteractionManager.setLastUserActivityTimeListener(this);
    }

    /**
     * Reads the handler under the lock but posts outside it; if updates have stopped, the runnable
     * is silently dropped.
     */
    private void runOnOurHandler(Runnable runnable, int delayMillis)
    {
        android.os.Handler handler;
        synchronized (this) {
            handler = _handler;
        }
        if (handler != null) {
            handler.postDelayed(runnable, delayMillis);
        }
    }

    public Bitmap getBitmap()
    {
        return _bitmap;
    }

    private class UpdateThumbnailRunnable implements Runnable
    {
        /**
         * Captured when the render is scheduled, so the render targets that instance even if start
         * later allocates a new _bitmap.
         */
        private Bitmap _bitmap;

        public UpdateThumbnailRunnable(Bitmap bitmap)
        {
            _bitmap = bitmap;
        }

        @Override
        public void run()
        {
            // If stopThumbnailBitmapUpdates() has been called to reset _handler, stop
            // processing.
            synchronized (NavigationControlThumbnailUpdater.this) {
                if (_handler == null) {
                    Log.d(TAG, "Not generating new bitmap because we've stopped updating.");
                    return;
                }
            }

            final Future<Boolean> job = _navigationControlModel.generateCanvasImage(_canvasThumbSize.x, _canvasThumbSize.y, _bitmap);
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // Waits on a background thread so the handler's thread (the main looper)
                        // is not blocked. If the render fails or returns false, the listener is
                        // not notified.
                        Boolean success = job.get();
                        if (success)
                        {
                            // Posted through our handler, so a completion is dropped if updates
                            // stop within these 100 ms; the listener then runs on the main looper.
                            runOnOurHandler(new UpdateThumbnailCompleteRunnable(), 100);
                        }
                    } catch (Exception e)
                    {
                        Log.d(TAG, "exception: Could not getCurrentViewportInCanvasCoordinate()");
                    }
                }
            }).start();
        }
    }

    private class UpdateThumbnailCompleteRunnable implements Runnable
    {
        public UpdateThumbnailCompleteRunnable()
        {
        }

        @Override
        public void run()
        {
            if (_listener != null)
                _listener.onThumbnailUpdateComplete();
        }
    }

    @Override
    public void onReceivedLastUserActivityTime(long lastUserActivityTimeInMilliseconds)
    {
        // Ignored until start has allocated a bitmap, and when the activity time has not changed
        // since the last scheduled render.
        if (_bitmap != null && _lastUserActivityTime != lastUserActivityTimeInMilliseconds)
        {
            long now = SystemClock.uptimeMillis();
            // Uses uptime for throttling. For example, last scheduled at 10000: a callback at
            // 10800 is skipped, and one at 11200 schedules a render for 12200.
            if (now - _lastUpdateThumbnailTime > cCHECK_IDLE)
            {
                runOnOurHandler(new UpdateThumbnailRunnable(_bitmap), cCHECK_IDLE);
                _lastUserActivityTime = lastUserActivityTimeInMilliseconds;
                _lastUpdateThumbnailTime = now;
            }
        }
    }

    public void startThumbnailBitmapUpdates()
    {
        Log.d(TAG, "startThumbnailBitmapUpdates()");
        Point thumbSize = _navigationControlModel.getCanvasThumbSize();
        // On the first call _canvasThumbSize is null, so equals fails and a bitmap is allocated;
        // later calls reallocate only when the size changes.
        if (!thumbSize.equals(_canvasThumbSize)) {
            _canvasThumbSize = thumbSize;
            _bitmap = Bitmap.createBitmap(_canvasThumbSize.x, _canvasThumbSize.y, Bitmap.Config.ARGB_8888);
        }

        synchronized (this) {
            // A second start while running only logs, so no second check chain is created.
            if (_handler == null) {
                _handler = new android.os.Handler(Looper.getMainLooper());
                runOnOurHandler(new CheckIdleRunnable(), cCHECK_IDLE);
            } else {
                Log.d(TAG, "startThumbnailBitmapUpdates() called when already started.");
            }
        }
    }

    public void stopThumbnailBitmapUpdates()
    {
        synchronized (this) {
            // Runnables already posted still run, but UpdateThumbnailRunnable returns early and
            // their own reposts are dropped.
            _handler = null;
        }
    }

    public void setListener(INavigationControlView.OnThumbnailUpdatedListener listener)
    {
        _listener = listener;
    }

    private class CheckIdleRunnable implements Runnable {
        public CheckIdleRunnable() {
        }

        @Override
        public void run() {
            if (_userInteractionManager != null) {
                // The reply comes back through onReceivedLastUserActivityTime, registered as the
                // listener in the constructor.
                _userInteractionManager.requestLastUserActivityTime();
            }

            // Continue checking.
            runOnOurHandler(new CheckIdleRunnable(), cCHECK_IDLE);
        }
    }

}
