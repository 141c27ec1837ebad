/*
 * Declares the navigation control view that presenters drive. Callers register listeners for
 * clicks on the canvas preview (page plus x and y), horizontal preview scrolls and finished
 * thumbnail updates. They can also enable the control, set its bitmap, scroll it to an x position
 * and look up child views by id.
 */
package com.norletor.enw.kapp.navigation;

import android.graphics.Bitmap;
import android.view.View;

public interface INavigationControlView
{
    interface OnThumbnailUpdatedListener
    {
        void onThumbnailUpdateComplete();
    }

    interface OnCanvasPreviewScrolledListener
    {
        void onScrolled(int x);
    }

    interface OnCanvasPreviewClickedListener
    {
        void onClick(int page, float x, float y);
    }

    void addPreviewClickedListener(OnCanvasPreviewClickedListener listener);
    void removePreviewClickedListener(OnCanvasPreviewClickedListener listener);
    void addPreviewScrolledListener(OnCanvasPreviewScrolledListener listener);
    void removePreviewScrolledListener(
            OnCanvasPreviewScrolledListener listener);

    void enableControl(boolean enable);
    void setBitmap(Bitmap bitmap);
    void scrollToX(int scroll_x);

  View findView(int id);

}
