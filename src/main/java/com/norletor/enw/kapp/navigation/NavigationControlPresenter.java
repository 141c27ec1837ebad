/*
 * Keeps a horizontal strip of page thumbnails in step with the whiteboard viewport, in both
 * directions. Taps and scrolls on the strip move the canvas through the model. Pan and zoom events
 * from the workspace scroll the strip to match. The volatile flags _panningStarted and
 * _scrollingStarted let one direction run at a time: scroll input is ignored while a pan runs, and
 * pan events are ignored while the strip scrolls. A background thread follows the viewport during
 * a pan, and a runnable re-posted every 200 ms detects the end of a scroll. Show and hide run on a
 * main-looper handler, and hiding waits for a quiet period after _lastActiveTimeInMillis;
 * setWorkspace must precede registering or unregistering.
 */
package com.norletor.enw.kapp.navigation;

import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.norletor.enw.kapp.R;
import com.norletor.enw.whiteboardlite.IAsyncWorkspaceLite;
import com.norletor.enw.whiteboardlite.IViewportChangedEventListener;

import java.lang.ref.WeakReference;
import java.util.concurrent.Future;

/**
 * Presenter for the navigation control.
 */
public class NavigationControlPresenter implements IViewportChangedEventListener, INavigationControlView.OnThumbnailUpdatedListener
{
    private static final String TAG = "KappWhiteboard::NavigationCtrlPresenter";
    /**
     * Each flag is set on one input path and makes the other path drop its events; both are
     * volatile because the viewport polling thread reads them.
     */
    private volatile boolean _panningStarted = false;
    private volatile boolean _scrollingStarted = false;
    /**
     * Every accepted scroll event refreshes this; ScrollingQueryRunnable measures against it to
     * decide that scrolling has ended.
     */
    private long _scrollingStartedTime = System.currentTimeMillis();
    private NavigationView _navigationView;
    private Handler _navigationControlHandler;

    private NavigationControlThumbnailUpdater _ncThumbnailUpdater;

    private IAsyncWorkspaceLite _workspace;

    private NavigationControlModel _ncModel;

    /**
     * Written on both the main thread and the polling thread; HideNavigationControlRunnable hides
     * only once this is older than its timeout.
     */
    private volatile long _lastActiveTimeInMillis = 0;
    /**
     * When false, strip scroll events are dropped entirely, and stopScrolling neither re-enables
     * the control nor schedules a hide.
     */
    private volatile boolean _scrollingNeeded = true;
    private final static int NAVIGATION_CONTROL_HIDE_TIME_IN_MILLIS = 3000;
    /**
     * Pixel margin used twice: subtracted from each side buffer's width, and as the distance from
     * either end of the scroll range within which a fade overlay shows.
     */
    private final static int EDGE_SIZE = 48;

    public NavigationControlPresenter(NavigationView navigationView,
        NavigationControlModel ncModel,
        NavigationControlThumbnailUpdater ncThumbnailUpdater)
    {
        _navigationView = navigationView;
        _ncThumbnailUpdater = ncThumbnailUpdater;
        _ncModel = ncModel;

        // Bound to the main looper, so show and hide runnables touch views on the UI thread even
        // when posted from another thread.
        _navigationControlHandler = new Handler(Looper.getMainLooper());

        setupViewEventHandler();
    }


    private void setupViewEventHandler() {
        _navigationView.getNavigationControl().addPreviewClickedListener(
            new INavigationControlView.OnCanvasPreviewClickedListener()
            {
                @Override
                public void onClick(int position, float x, float y)
                {
                    // Activity is recorded even when the tap is then ignored because a pan is
                    // running, so auto-hide is still postponed.
                    updateLastActiveTime();
                    if (_panningStarted)
                        return;
                    handleCanvasPreviewClickEvent(position, x, y);
                }
            });

        _navigationView.getNavigationControl().addPreviewScrolledListener(new INavigationControlView.OnCanvasPreviewScrolledListener()
        {
            @Override
            public void onScrolled(int x)
            {
                if (!_scrollingNeeded)
                {
                    return;
                }
                updateLastActiveTime();
                _scrollingStartedTime = System.currentTimeMillis();
                if (!_panningStarted)
                {
                    // Only the first event of a scroll session notifies the model and starts the
                    // 200 ms end check; later events only refresh _scrollingStartedTime, so one
                    // check chain runs per session.
                    if (!_scrollingStarted)
                    {
                        Handler handler = new Handler();
                        Log.d(TAG, "Scroll Begin");
                        _ncModel.onScrollStart();
                        handler.postDelayed(new ScrollingQueryRunnable(), 200);
                    }
                    handleCanvasPreviewScrolledEvent(x);
                    _scrollingStarted = true;
                }
                // Runs even when a pan blocked the event, so the fades follow the strip's actual
                // position.
                updateFadeEdges();
            }
        });
    }


    private void handleCanvasPreviewClickEvent(int position, float x, float y)
    {
        float thumbWidth = _ncModel.getPageThumbSize().x;

        float widthDiff = thumbWidth;

        // The tap x is relative to the tapped thumbnail; shift it back half a thumb and add the
        // widths of the thumbnails before it. For example, width 100, position 2 and x 30 give 30
        // - 50 + 200 = 180.
        int translatedX = (int) (x - widthDiff / 2f + widthDiff * position);

        _ncModel.navToCanvasSpaceX(translatedX, 0, true);
    }


    private void updateFadeEdges()
    {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new UpdateFadeEdgesRunnable());
    }


    public void scrollingEnable(boolean enable)
    {
        _scrollingNeeded = enable;
    }


    public void updateCurrentViewRect()
    {
        // Sizes the viewport highlight and the two side buffers from the zoom, the page count and
        // the thumbnail width.
        float zoom = _ncModel.getZoom();
        int numOfPages = _ncModel.getNumberOfPages();
        float canvasThumbWidth = _ncModel.getPageThumbSize().x;

        // Size of invisible page thumbs because of the "too-narrow canvas"(aka the gray bars on the right side and left side).

        float bufferWidthOrigin = (numOfPages - 1) * canvasThumbWidth - EDGE_SIZE;
        ViewGroup.LayoutParams layoutParams;

        View currentViewRect = _navigationView.getNavigationControl().findView(R.id.current_viewport);


        float currentViewWidth = canvasThumbWidth;

        // Example with 3 pages of width 100: the buffers start at 2*100 - 48 = 152. At zoom 0.5
        // the highlight becomes 100/0.5 + 0.5 = 200.5, rounded to 201, and each buffer shrinks by
        // (100.5 + 0.5)/2 = 50.5 to 101.5, rounded to 102.
        float bufferWidth = bufferWidthOrigin;
        // When zoomed out the width of current view rect should decrease.
        if (zoom != 1.0f)
        {

            currentViewWidth = canvasThumbWidth / _ncModel.getZoom();
            // 0.5f: Add half of the difference to be conservative.
            currentViewWidth += 0.5f;
            float diff = currentViewWidth - canvasThumbWidth;
            bufferWidth = bufferWidth - (diff + 0.5f) / 2f;
        }


        // These casts require the highlight to sit in a RelativeLayout and the buffers in a
        // LinearLayout; any other parent type throws ClassCastException.
        layoutParams =
                (RelativeLayout.LayoutParams) currentViewRect.getLayoutParams();
        layoutParams.width = Math.round(currentViewWidth);
        currentViewRect.setLayoutParams(layoutParams);

        View bufferLeft = _navigationView.getNavigationControl().findView(R.id.CanvasPreviewLeftBuffer);
        layoutParams =
                (LinearLayout.LayoutParams) bufferLeft.getLayoutParams();
        layoutParams.width = Math.round(bufferWidth);
        bufferLeft.setLayoutParams(layoutParams);

        View bufferRight = _navigationView.getNavigationControl().findView(R.id.CanvasPreviewRightBuffer);
        layoutParams =
                (LinearLayout.LayoutParams) bufferRight.getLayoutParams();
        layoutParams.width = Math.round(bufferWidth);
        bufferRight.setLayoutParams(layoutParams);
    }

    private void updateLastActiveTime() {
        _lastActiveTimeInMillis = System.currentTimeMillis();
    }

    private void handleCanvasPreviewScrolledEvent(int xInCanvasCoor)
    {
        _ncModel.navToCanvasSpaceX(xInCanvasCoor, 0, false);
    }


    public void setWorkspace(IAsyncWorkspaceLite workspace)
    {
        _workspace = workspace;
    }

    public void registerViewportChangeListener()
    {
        _workspace.addViewportChangedEventListener(this);
    }

    /**
     * Besides removing the listener, forces the scroll session to end with a zero hide delay, then
     * blocks until the model's scroll-end future completes; any failure is printed and swallowed.
     */
    public void unregisterViewportChangeListener()
    {
        _workspace.removeViewportChangedEventListener(this);
        try {
            Future<Void> job = stopScrolling(0);
            job.get();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onViewportPanZoomEnd(Args viewportChangedArgs)
    {
        Log.d(TAG, "onViewportPanZoomEnd");

        // Both pan callbacks first hide the control when the model forbids it. They then ignore
        // echoed events and events that arrive while the strip is scrolling, so navigation driven
        // by the strip does not feed back into it.
        if (!_ncModel.allowToShowNavigationControl())
        {
            hideNavigationControlIfVisible();
            return;
        }
        if (viewportChangedArgs.getDoNotEcho())
        {
            return;
        }
        if (_scrollingStarted)
        {
            return;
        }

        // Strip input stays blocked for 100 ms after the pan ends; clearing _panningStarted also
        // makes the polling thread exit on its next pass.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                _panningStarted = false;
                _navigationView.getNavigationControl().enableControl(true);
            }
        }, 100);

        scrollNavBarToX(viewportChangedArgs.getViewportRect().left);
        updateLastActiveTime();
        // The first hide check runs 3000 ms from now and then keeps rechecking until 3000 ms pass
        // with no activity.
        _navigationControlHandler.postDelayed(new HideNavigationControlRunnable(NAVIGATION_CONTROL_HIDE_TIME_IN_MILLIS), NAVIGATION_CONTROL_HIDE_TIME_IN_MILLIS);

        updateFadeEdges();
    }

    @Override
    public void onViewportPanZoomStart(Args viewportChangedArgs)
    {
        Log.d(TAG, "onViewportPanZoomStart");
        if (!_ncModel.allowToShowNavigationControl())
        {
            hideNavigationControlIfVisible();
            return;
        }
        if (viewportChangedArgs.getDoNotEcho())
        {
            return;
        }
        if (_scrollingStarted)
        {
            return;
        }
        // Blocks strip tap and scroll handling, and keeps ViewportMovingQueryRunnable polling
        // until the flag clears.
        _panningStarted = true;

        _navigationView.getNavigationControl().enableControl(false);

        _navigationControlHandler.post(new ShowNavigationControlRunnable());
        new Thread(new ViewportMovingQueryRunnable(this)).start();
        updateLastActiveTime();
        _navigationControlHandler.postDelayed(new HideNavigationControlRunnable(NAVIGATION_CONTROL_HIDE_TIME_IN_MILLIS), NAVIGATION_CONTROL_HIDE_TIME_IN_MILLIS);

    }


    public void scrollNavBarToX(float x)
    {
        // Maps canvas x onto the strip by the ratio of thumbnail width to the canvas width of all
        // pages. For example, thumb width 300, page width 1000 and 3 pages give 1500 * 300 / 3000
        // = 150.
        int scaledX = (int) (x * _ncModel.getCanvasThumbSize().x / (_ncModel.getCanvasPageSize().x * _ncModel.getNumberOfPages()));
        _navigationView.getNavigationControl().scrollToX(scaledX);
    }

    public void scrollToViewport(RectF newViewport)
    {
        _ncModel.navToViewport(newViewport);
    }

    /**
     * Ends the session begun in onScrolled; the flag is cleared first so pan events are accepted
     * again. A delay of 0 hides at the first check, since elapsed time is always >= 0. Returns the
     * model's future so that a caller can wait on it.
     */
    private Future<Void> stopScrolling(long hideDelayTimeInMillis)
    {
        _scrollingStarted = false;
        Log.d(TAG, "Scroll End");
        final Future<Void> job = _ncModel.onScrollEnd();
        if (_scrollingNeeded)
        {
            _panningStarted = false;
            _navigationView.getNavigationControl().enableControl(true);
            _navigationControlHandler.postDelayed(new HideNavigationControlRunnable(hideDelayTimeInMillis), hideDelayTimeInMillis);
        }
        return job;
    }

    public void startUpdatingThumbnails()
    {
        Log.d(TAG, "Start thumbnail update");
        // The listener is set before updates start, so the first finished render already reaches
        // setBitmap.
        _ncThumbnailUpdater.setListener(this);
        _ncThumbnailUpdater.startThumbnailBitmapUpdates();
    }

    public void stopUpdatingThumbnails()
    {
        Log.d(TAG, "Stop thumbnail update");
        _ncThumbnailUpdater.stopThumbnailBitmapUpdates();
    }

    @Override
    public void onThumbnailUpdateComplete()
    {
        _navigationView.getNavigationControl().setBitmap(_ncThumbnailUpdater.getBitmap());
    }

    private static class ViewportMovingQueryRunnable implements Runnable {

        /**
         * A weak reference, so the polling thread does not keep the presenter alive; the loop ends
         * once it has been collected.
         */
        private final WeakReference<NavigationControlPresenter> _navigationControlPresenter;

        public ViewportMovingQueryRunnable(NavigationControlPresenter navigationControlPresenter) {
            this._navigationControlPresenter = new WeakReference<>(navigationControlPresenter);
        }

        @Override
        public void run() {
            // The loop ends when the presenter is gone, a scroll starts, the panning flag clears
            // or a query throws; each get() blocks this thread, not the UI thread.
            RectF lastViewport = null;
            RectF currentViewport;
            NavigationControlPresenter np;
            while (true)
            {
                np = _navigationControlPresenter.get();
                if (np == null)
                    break;
                if (np._scrollingStarted)
                {
                    // Stop current viewport querying. Scrolling event query have current viewport, too.
                    break;
                }
                Future<RectF> currentViewportInCanvasCoor = np._workspace.getCurrentViewportInCanvasCoordinate();

                try
                {
                    currentViewport = currentViewportInCanvasCoor.get();
                    if (np._panningStarted)
                    {
                        if (lastViewport == null)
                        {
                            // The first sample only sets the baseline for the distance check.
                            lastViewport = currentViewport;
                            continue;
                        }

                        final float MIN_SCROLL_DIST_TO_FORCE_REDRAW = 20f;
                        // The strip moves only once the left edge has moved more than 20 canvas
                        // units since the last applied sample; smaller moves accumulate against
                        // that sample.
                        if (Math.abs(currentViewport.left - lastViewport.left) > MIN_SCROLL_DIST_TO_FORCE_REDRAW)
                        {
                            np.scrollNavBarToX(currentViewport.left);
                            np.updateFadeEdges();
                            lastViewport = currentViewport;
                        }

                        // Keeps the hide timer deferred for the whole pan.
                        np.updateLastActiveTime();
                        // Brief pause before querying the viewport again.
                        Thread.sleep(1);
                        continue;
                    } else
                    {
                        // Panning stopped, stop current thread.
                        return;
                    }
                } catch (Exception e)
                {
                    Log.w(TAG, "Could not getCurrentViewportInCanvasCoordinate()");
                    // Stop thread.
                    return;
                }
            }
        }
    }

    private class ScrollingQueryRunnable implements Runnable
    {
        public ScrollingQueryRunnable()
        {
        }

        @Override
        public void run()
        {
            // The scrolling is off. We take the scrolling time buffer into account.
            // The real time spent is larger then 200.
            if (System.currentTimeMillis() - _scrollingStartedTime > 200)
            {
                // No scroll event arrived in the last 200 ms, so the session ends and the control
                // hides after the usual 3000 ms of quiet.
                stopScrolling(NAVIGATION_CONTROL_HIDE_TIME_IN_MILLIS);
            } else
            {
                // Check again later.
                Handler handler = new Handler();
                // For example, if the last event came 50 ms before this check, the elapsed 50 ms
                // is under 200 and the check runs again 200 ms later.
                handler.postDelayed(new ScrollingQueryRunnable(), 200);
            }
        }
    }

    public void hideNavigationControlIfVisible()
    {
        if (_navigationView.isNavigationControlVisible())
        {
            // Hides at once with zero duration, unlike the timed hide, which animates with
            // HIDE_DURATION.
            _navigationView.hideNavigationControl(0);
        }
    }


    private class ShowNavigationControlRunnable implements Runnable
    {

        @Override
        public void run()
        {
            _navigationView.showNavigationControl(NavigationView.SHOW_DURATION);
            // Drops any pending posts of this same instance.
            _navigationControlHandler.removeCallbacks(this);
        }
    }

    private class HideNavigationControlRunnable implements  Runnable
    {
        private final long _hideTimeoutMillis;

        public HideNavigationControlRunnable(long hideTimeoutMillis)
        {
            _hideTimeoutMillis = hideTimeoutMillis;
        }

        @Override
        public void run()
        {
            // Rechecks every 500 ms, so the hide lands up to 500 ms after the quiet period ends.
            // With a 3000 ms timeout and activity 2000 ms ago, it reposts and hides on a later
            // check. Instances posted by separate events each poll on their own.
            if (System.currentTimeMillis() - _lastActiveTimeInMillis >= _hideTimeoutMillis)
            {
                _navigationView.hideNavigationControl(NavigationView.HIDE_DURATION);
                _navigationControlHandler.removeCallbacks(this);
            }
            else
            {
                _navigationControlHandler.postDelayed(this, 500);
            }
        }
    }

    private class UpdateFadeEdgesRunnable implements Runnable
    {
        @Override
        public void run()
        {
            HorizontalScrollView ctrlPages = (HorizontalScrollView) _navigationView.getNavigationControl().findView(R.id.pages);
            int maxScroll = ctrlPages.getMaxScrollAmount();
            // Trims the maximum by 1/(3*pages + 1): a maximum of 700 with 3 pages gives 700 - 70 =
            // 630.
            int actualMaxScroll = maxScroll - maxScroll / (_ncModel.getNumberOfPages() * 3 + 1);
            int currentScroll = ctrlPages.getScrollX();
            // RightFade shows within EDGE_SIZE of the start of the scroll range, and LeftFade
            // within EDGE_SIZE of the trimmed maximum.
            if (currentScroll < EDGE_SIZE)
            {
                _navigationView.getNavigationControl().findView(R.id.RightFade).setVisibility(View.VISIBLE);
            } else
            {
                _navigationView.getNavigationControl().findView(R.id.RightFade).setVisibility(View.GONE);
            }
            if (currentScroll > actualMaxScroll - EDGE_SIZE)
            {
                _navigationView.getNavigationControl().findView(R.id.LeftFade).setVisibility(View.VISIBLE);
            } else
            {
                _navigationView.getNavigationControl().findView(R.id.LeftFade).setVisibility(View.GONE);
            }
        }
    }
}
