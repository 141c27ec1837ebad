package com.norletor.enw.kapp.navigation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.norletor.enw.kapp.R;

import java.util.ArrayList;

/**
 * Concrete implementation of <see cref="INavigationControlView"/>.
 */
public class NavigationControlView extends RelativeLayout implements INavigationControlView
{
    private final static String TAG = "KappWhiteboard::NavigationControlView";

    // The reference to the model.
    private NavigationControlModel _navigationControlModel;

    // The collection of image views that represent the saved canvas previews / thumbnails.
    // Currently one.
    private ArrayList<ImageView> _canvasPreviews = new ArrayList<ImageView>();

    // The collection of subscribers listening to preview clicked events.
    private ArrayList<OnCanvasPreviewClickedListener> _previewClickListeners = new ArrayList<OnCanvasPreviewClickedListener>();

    // The collection of subscribers listening to preview scrolled events.
    private ArrayList<OnCanvasPreviewScrolledListener> _previewScrolledListeners = new ArrayList<OnCanvasPreviewScrolledListener>();

    // The mouse down position.  Used to differentiate between a click and a swipe.
    private PointF _mouseDown = new PointF(0, 0);

    // If set to true then the preview view ignores further scroll events.
    private boolean _ignoreScrolls = false;

    // If set to true then the the preview view can be interacted with.  This is to support animations temporarily
    // disabling the view.
    private boolean _enableControl = true;

    /**
     * Initializes a new instance of the <see cref="NavigationControlView"/> class.
     *
     * Constructor that is called when creating the view from code.
     * @param context The context.
     */
    public NavigationControlView(Context context) {
        // The layout is inflated into this view in every constructor, so the child ids used later
        // can be looked up as soon as construction ends.
        super(context);
        inflate(context);
    }

    /**
     * Initializes a new instance of the <see cref="NavigationControlView"/> class.
     *
     * Constructor that is called when inflating the view from XML.
     * @param context The context.
     * @param attrs the AttributeSet.
     */
    public NavigationControlView(Context context, AttributeSet attrs) {
            super(context, attrs);
        inflate(context);
    }

    /**
     * Enables the ability to interact with the thumbnails.  This is used in
     * support of animations forcing the user to wait before accessing.
     * @param enableControl When set to true the user can interact with
     * the control.
     */
    public void enableControl(boolean enableControl)
    {
        _enableControl = enableControl;
    }

    /**
     * Adds an on preview clicked event listener.
     *
     * @param listener that will be called upon preview clicked event.
     */
    public void addPreviewClickedListener(OnCanvasPreviewClickedListener listener)
    {
        if (listener == null) {
            throw new IllegalArgumentException("Listener may not be null");
        }

        // Registering the same listener twice is ignored, so each listener receives a click only
        // once.
        if (!_previewClickListeners.contains(listener))
        {
            _previewClickListeners.add(listener);
        }
    }

    /**
     * Removes an on preview clicked event listener.
     *
     *  @param listener that will be removed.
     */
    public void removePreviewClickedListener(OnCanvasPreviewClickedListener listener)
    {
        _previewClickListeners.remove(listener);
    }

    /**
     * Invokes all the on preview clicked event listeners.
     *
     * @param previewIndex - The index of the preview to invoke click event.
     * @param x - The x coordinate of the click.
     * @param y - The y coordinate of the click.
     */
    private void invokePreviewClickedListeners(int previewIndex, float x, float y)
    {
        // Listeners run in registration order. A listener must not add or remove click listeners
        // from inside onClick, because the ArrayList iterator would throw
        // ConcurrentModificationException.
        for (OnCanvasPreviewClickedListener listener : _previewClickListeners)
        {
            listener.onClick(previewIndex, x, y);
        }
    }

    /**
     * Adds an On Preview Scrolled event listener.
     *
     * @param listener that will be added.
     */
    public void addPreviewScrolledListener(OnCanvasPreviewScrolledListener listener)
    {
        if (listener == null)
        {
            throw new IllegalArgumentException("Listener may not be null.");
        }

        if (!_previewScrolledListeners.contains(listener))
        {
            _previewScrolledListeners.add(listener);
        }
    }

    /**
     * Removes an on preview scrolled event listener.
     *
     * @param listener to remove from the collection.
     */
    public void removePreviewScrolledListener(OnCanvasPreviewScrolledListener listener)
    {
        _previewScrolledListeners.remove(listener);
    }

    /**
     * Invokes the Preview Scrolled event listeners.
     *
     * @param value parameter of the scrolled event triggered.
     */
    private void invokePreviewScrolledListeners(int value)
    {
        for (OnCanvasPreviewScrolledListener listener : _previewScrolledListeners)
        {
            listener.onScrolled(value);
        }
    }

    /**
     * Sets the scroll position along the x axis.
     * @param x the x coordinate to scroll to.
     */
    public void scrollToX(int x) {
        HorizontalScrollView pagesView = (HorizontalScrollView) findView(R.id.pages);
        pagesView.scrollTo(x, 0);
    }

    @Override
    public View findView(int viewId) {
        return super.findViewById(viewId);
    }

    /**
     * Sets the model for the navigation control.
     *
     * @param model as the reference to the navigation control model.
     */
    public void setModel(NavigationControlModel model)
    {
        _navigationControlModel = model;

        // We have to wait for the below layout items to be measured before we can use them.

        Handler handler = new Handler(Looper.getMainLooper());
        // init runs on a later turn of the main loop, not inside this call. Until it has run there
        // are no previews, so setBitmap only logs and returns. Each call posts another init.
        handler.post(new Runnable() {
            public void run() {
                init();
            }
        });
    }

    /**
     * Handles the inflation of the UI.
     *
     * @param context the content of the class.
     */
    private void inflate(Context context)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.navigation_control_scrollable, this, true);
    }

    /**
     * Initialize the navigation control, preparing event listeners, etc.
     */
    private void init()
    {

        // One params object is shared: its height comes from the page thumb size and its width
        // from the canvas thumb size.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // height is deterministic as defined by the page thumb size.
        params.height = _navigationControlModel.getPageThumbSize().y;

        LinearLayout canvasPreviewFrame;
        canvasPreviewFrame = (LinearLayout)findView(R.id.CanvasPreviewGroupFrame);

        // Create the imagebutton that will act as the preview of the canvas.
        ImageButton previewButton = new ImageButton(getContext());
        previewButton.setBackgroundResource(R.drawable.thumb_example);
        // width is the width of the canvas thumb size.
        params.width = _navigationControlModel.getCanvasThumbSize().x;
        previewButton.setLayoutParams(params);
        previewButton.setScaleType(ImageButton.ScaleType.CENTER);

        // Pass up the preview to the top level control area.
        _canvasPreviews.add(previewButton);
        canvasPreviewFrame.addView(previewButton);

        HorizontalScrollView pagesView = (HorizontalScrollView) findView(R.id.pages);

        // When the view is scrolled, handle any event subscribers and invoke scrolled listeners.
        pagesView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener(){
            @Override
            public void onScrollChanged() {
                // While control is disabled, the scroll position can still change, but it is not
                // reported to listeners.
                if (!_enableControl)
                {
                    return;
                }

                // this is probably not needed.
                HorizontalScrollView pagesView = (HorizontalScrollView) findView(R.id.pages);
                invokePreviewScrolledListeners(pagesView.getScrollX());
            }
        });

        // When the view receives a touch event that should be ignored, it 'gobbles' the event up.
        pagesView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // We won't be responding to anything.
                if (!_enableControl)
                {
                    // Returning true consumes the event, so the HorizontalScrollView does not
                    // scroll while control is disabled.
                    return true;
                }

                View leftBuffer = findView(R.id.CanvasPreviewLeftBuffer);

                // The right edge of the left buffer is where the first preview starts in content
                // coordinates. Subtracting scrollX converts it into touch coordinates.
                int leftCanvasLeftEdge = leftBuffer.getRight();

                HorizontalScrollView pagesView = (HorizontalScrollView) findView(R.id.pages);
                int scrollX = pagesView.getScrollX();

                // When mouse down event occurs, if it's outside the bounds of any of the canvas previews, it goes
                // ignore mode where the control doesn't enter scrolling mode.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    // Example: buffer right edge 100, thumb width 200, scrollX 40. A touch counts
                    // as on the preview for x from 60 to 260.
                    int leftCanvasRightEdge = leftCanvasLeftEdge + _navigationControlModel.getCanvasThumbSize().x - scrollX;

                    // Reset on every down, so an ignored gesture does not affect the next one.
                    _ignoreScrolls = false;

                    if ((event.getX() < leftCanvasLeftEdge - scrollX) ||
                        (event.getX() > leftCanvasRightEdge))
                    {
                        _ignoreScrolls = true;
                        return true;
                    }
                }

                // don't handle move events.
                if (event.getAction() == MotionEvent.ACTION_MOVE)
                {
                    if (_ignoreScrolls)
                    {
                        return true;
                    }
                }

                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    if (_ignoreScrolls)
                    {
                        return true;
                    }
                }

                // Returning false leaves the event to the HorizontalScrollView's normal scrolling.
                return false;
            }
            
        });



        for (int i = 0; i < _canvasPreviews.size(); i++) {
            _canvasPreviews.get(i).setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                }
            });

            // Final copy of the loop index, so each listener reports its own preview.
            final int previewIndex = i;

            // Suggests that the user is clicking the image.  This calls the clicked event subscribers.
            _canvasPreviews.get(i).setOnTouchListener(new OnTouchListener()
            {

                @Override
                public boolean onTouch(View view, MotionEvent event)
                {
                    if (!_enableControl)
                    {
                        return true;
                    }

                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        // A down on a preview clears ignore mode, so the scroll view's move and up
                        // handling is not suppressed for this gesture.
                        _ignoreScrolls = false;

                        _mouseDown.x = event.getX();
                        _mouseDown.y = event.getY();
                    }

                    if (event.getAction() == MotionEvent.ACTION_MOVE)
                    {
                    }

                    if (event.getAction() == MotionEvent.ACTION_UP)
                    {
                        // We only want to respond if the user did not do a full swipe.
                        PointF mouseUp = new PointF(event.getX(), event.getY());


                        // A tap must move less than 10 pixels on both axes. Down (50,50) with up
                        // (59,55) is a click; up (60,50) is not.
                        if ((abs(mouseUp.x - _mouseDown.x) < 10) &&
                            (abs(mouseUp.y - _mouseDown.y) < 10))
                        {
                            invokePreviewClickedListeners(previewIndex, event.getX(), event.getY());
                        }
                    }

                    // Consuming every event stops the button's own click handling, so taps reach
                    // subscribers only through invokePreviewClickedListeners.
                    return true;
                }
                
            });

            final ImageView iv = _canvasPreviews.get(i);
            ViewTreeObserver vto = iv.getViewTreeObserver();
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    ViewTreeObserver obs = iv.getViewTreeObserver();
                    // The listener removes itself on the first pass, and returning true lets that
                    // frame draw.
                    obs.removeOnPreDrawListener(this);
                    return true;
                }
            });
        }

    }

    /**
     * Erases the thumbnails from the preview panel by drawing a white bitmap.
     */
    public void clearThumbnails()
    {
        // Without a model the thumb size is unknown, so nothing is cleared.
        if (_navigationControlModel == null)
        {
            return;
        }

        // Bitmap.createBitmap throws IllegalArgumentException if either thumb dimension is zero or
        // negative.
        Bitmap whiteBitmap = Bitmap.createBitmap(_navigationControlModel.getCanvasThumbSize().x, _navigationControlModel.getCanvasThumbSize().y, Bitmap.Config.ARGB_8888);
        whiteBitmap.eraseColor(Color.WHITE);
        setBitmap(whiteBitmap);
    }

    /**
     * Sets the left most preview thumbnail.
     *
     * @param bitmap that represents the thumbnail to use during thumbnail generation.
     */
    public void setBitmap(Bitmap bitmap)
    {
        // Previews exist only after init has run.
        if (_canvasPreviews == null || _canvasPreviews.size() == 0)
        {
            Log.d(TAG, "No canvas previews.  can't set bitmap.");
            return;
        }

        // The bitmap must be non-null. A recycled bitmap cannot be drawn, so it is rejected rather
        // than shown.
        if (bitmap.isRecycled())
        {
            Log.d(TAG, "Bitmap has already been recycled.  Can't use.");
            return;
        }

        // Only the first preview is updated.
        _canvasPreviews.get(0).setImageBitmap(bitmap);
    }

    // Return false if showing the navigation control is not allowed.
    public boolean allowToShowNavigationControl() {
        // With no model, showing the control is allowed by default.
        boolean allowToShowNavigationControl =  true;
        if (_navigationControlModel != null){
            allowToShowNavigationControl =  _navigationControlModel.allowToShowNavigationControl();
        }
        return allowToShowNavigationControl;
    }
    /**
     * Returns the absolute value of a float value.
     *
     * @param a as a value that we want to find the absolute value of.
     * @return the absolute value of the passed in value.
     */
    public static float abs(float a) {
        // Example: abs(-3.5) is 3.5. An input of -0.0 gives 0.0.
        return (a <= 0.0f) ? 0.0f - a : a;
    }
}
