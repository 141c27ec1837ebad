/*
 * Holds the navigation thumbnail geometry and turns thumbnail scroll positions into canvas anchor
 * points for the workspace navigator. Settings supply the per-page canvas size, page count and
 * zoom range, and thumbnail sizes are those canvas sizes scaled by 0.1. setSettings and
 * setWhiteboardWorkspaceNavigator must be called first, or several getters and navigation calls
 * throw RuntimeException. Navigation methods return the navigator's Futures.
 */
package com.norletor.enw.kapp.navigation;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;

import com.norletor.enw.whiteboardlite.IAsyncWorkspaceNavigator;
import com.norletor.enw.whiteboardlite.settings.ISettings;

import java.util.concurrent.Future;

/**
 * Model for the NavigationControlUI class.
 * See "Model-view-presenter" for a description of this arrangement. 
 */
public class NavigationControlModel {
  private final static String TAG = "KappWhiteboard::NavigationControlModel";

  /**
   * Thumbnails are one tenth of canvas size, e.g. a 1920x1080 page gives 192x108.
   */
  private static final float THUMB_SCALE = 0.1f;

  private IAsyncWorkspaceNavigator _navigator; 

  private ISettings _settings = null;

  /**
   * The defaults match a 1920x1080 page at THUMB_SCALE. setLeftOffset recomputes x.
   */
  private final Point _pageThumbSize = new Point(192, 108);

  private PointF _canvasPageSize = new PointF(1920, 1080);

  /**
   * The default width is 4 pages × 1920 × 0.1 = 768.
   */
  private final Point _canvasThumbSize = new Point(768, 108);

  private int _numberOfPages = 4;
  
  private float _zoom = 1.0f;
  
  /**
   * Canvas pixels removed from the page width when computing the visible half-width in
   * navToCanvasSpaceX.
   */
  private int _leftOffset = 60;
  
  /**
   * The last scroll_x acted on. Because it starts at 0, a first call with scroll_x 0 does nothing.
   */
  private int _previous_x_scroll = 0;

  public void setWhiteboardWorkspaceNavigator(IAsyncWorkspaceNavigator navigator){
    this._navigator = navigator;
  }
  
  public void setSettings(ISettings settings){
    _settings = settings;
    // Zoom is fixed only when the range's min equals its max; any other range yields 1.0.
    if (_settings.getPanZoomSettings().getZoomRange().first.equals(_settings.getPanZoomSettings().getZoomRange().second) == true){
       _zoom = _settings.getPanZoomSettings().getZoomRange().first;
    } else {
       _zoom = 1.0f; 
    }
    _canvasPageSize = _settings.getPanZoomSettings().getCanvasSizePerPage();
    _numberOfPages = settings.getPanZoomSettings().getNumberOfPages();

    // With 3 pages of 1920x1080, the thumbnail is round(5760 × 0.1) = 576 by 108.
    _canvasThumbSize.x = Math.round(_canvasPageSize.x * _numberOfPages * THUMB_SCALE);
    _canvasThumbSize.y = Math.round(_canvasPageSize.y * THUMB_SCALE);
  }

  public void setLeftOffset(int leftOffset){
    _leftOffset = leftOffset;
    // Uses the current canvas page size, e.g. (1920 − 60) × 0.1 = 186, so call it after
    // setSettings to use the configured page size.
    _pageThumbSize.x = Math.round((_canvasPageSize.x - leftOffset) * THUMB_SCALE);
  }
  
  public float getZoom() {
    return _zoom;
  }

  public Point getPageThumbSize() {
    return _pageThumbSize;
  }

  public Point getCanvasThumbSize() {
    if (_settings == null) {
      throw new RuntimeException("NavigationControlModel.setSettings has not been called!!!");
    }
    return _canvasThumbSize;

  }

  public PointF getCanvasPageSize() {
    if (_settings == null) {
      throw new RuntimeException("NavigationControlModel.setSettings has not been called!!!");
    }
    return _canvasPageSize;
  }

  public boolean hasSettingsBeenInitialized(){
    return _settings != null;
  }

  /**
   * The control is shown only for multi-page canvases.
   */
  public boolean allowToShowNavigationControl(){
    return _numberOfPages > 1;
  }
  
  public int getNumberOfPages(){
    if (_settings == null) {
      throw new RuntimeException("NavigationControlModel.setSettings has not been called!!!");
    }
    return _numberOfPages;
  }

  public Future<Void> onScrollStart(){
    return _navigator.onCanvasOffsetBegin();
  }

  public Future<Void> onScrollEnd(){
    return _navigator.onCanvasOffsetEnd();
  }

  /**
   * Navigate to a given scroll position in canvas space.
   * @param scroll_x
   *          x coord of the scroll position, in pixels.
   * @param center_y
   *          y coord of the desired view center.
   */
  public Future<Void> navToCanvasSpaceX(int scroll_x, int center_y, boolean animate) {
    if (_navigator == null) {
      throw new RuntimeException("NavigationControlModel.setWhiteboardWorkspaceNavigator() has not been called");
    }
    if (_settings == null) {
      throw new RuntimeException("NavigationControlModel.setSettings has not been called!!!");
    }

    // Canvas size is re-read from settings on each call, and thumbnail size is recomputed from it,
    // so the scroll mapping reflects current settings.
    _canvasPageSize = _settings.getPanZoomSettings().getCanvasSizePerPage();
    _canvasThumbSize.x = Math.round(_canvasPageSize.x * _numberOfPages * THUMB_SCALE);
    _canvasThumbSize.y = Math.round(_canvasPageSize.y * THUMB_SCALE);

    if(_previous_x_scroll != scroll_x){
      int numberOfPages = _settings.getPanZoomSettings().getNumberOfPages();
    
      float canvas_range_x = _canvasPageSize.x * numberOfPages;
      // With 4 pages 1920 wide, a 768 thumbnail and scroll_x 100: the range is 7680,
      // canvas_scroll_x = 100 × 7680 / 768 = 1000, and with offset 60 and zoom 1 the half-width is
      // 930, giving center 1930.
      float canvas_scroll_x = scroll_x * canvas_range_x / _canvasThumbSize.x;
      float viewable_area_halfwidth = (_canvasPageSize.x - (float) this._leftOffset) / 2f / _zoom;

      float center_x = canvas_scroll_x + viewable_area_halfwidth;

      // Clamps the center so the view stays inside the canvas. scroll_x 768 gives 7680 + 930,
      // which is clamped to 6750, and scroll_x 0 gives 930.
      if(center_x > canvas_range_x - viewable_area_halfwidth)center_x = canvas_range_x - viewable_area_halfwidth;
      if(center_x < viewable_area_halfwidth)center_x = viewable_area_halfwidth;

      _previous_x_scroll = scroll_x;
      // The animated path uses navigateToAnchorPoint, the immediate path
      // offsetCanvasToAnchorPoint. The y value is the page's vertical center plus center_y.
      if(animate) return _navigator.navigateToAnchorPoint(new PointF(center_x, (_canvasPageSize.y / 2f) + center_y), false);
      else return _navigator.offsetCanvasToAnchorPoint(new PointF(center_x, (_canvasPageSize.y / 2f) + center_y));
    }
    else {
    	// Callers get null, not a Future, when scroll_x is unchanged, so they must check for null
    	// before waiting on it.
    	return null; //nothing to do here.
    }
    
  }
  
  /**
   * Centers on the viewport's center and needs only the navigator, not settings.
   */
  public Future<Void> navToViewport(RectF viewport){
    if (_navigator == null) {
      throw new RuntimeException("NavigationControlModel.setWhiteboardWorkspaceNavigator() has not been called");
    }
    return _navigator.navigateToAnchorPoint(new PointF(viewport.centerX(), viewport.centerY()), false);
  }

  /**
   * The bitmap and scales go straight to the navigator, which renders the canvas image
   * asynchronously.
   */
  public Future<Boolean> generateCanvasImage(float dpi_scale, float width_scale, Bitmap bitmap){
    return _navigator.generateCanvasImage(dpi_scale, width_scale, bitmap);
  }
}
