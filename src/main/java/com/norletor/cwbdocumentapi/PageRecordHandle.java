package com.norletor.cwbdocumentapi;

import android.graphics.RectF;

import java.util.UUID;

/**
 * PageRecordHandle is a handle to a C++ level Page record used to hold a slide.
 * <br>
 * Properties affecting the final presentation of the Page, such as
 * the Screen Shade, and the associated Page Style record, are
 * referenced by the PageRecord.<br><br>
 *
 * @see PageStyleRecordHandle
 */
public class PageRecordHandle extends RecordHandle {

  //////////
  // Public methods
  //////////

  /**
   * Creates a new PageRecordHandle of the first version.
   * @param my_handle Native handle of this PageRecordHandle.
   */
  public PageRecordHandle(long my_handle) {
    // A handle built from a bare native handle is treated as a version 1 record, and every native
    // call below passes that version.
    this(my_handle, CWBRecordType.CWBRecordTypeV1);
  }

  /**
   * Creates a new PageRecordHandle of a specific version.
   * @param my_handle Native handle of this PageRecordHandle.
   */
  public PageRecordHandle(long my_handle, CWBRecordType type) {
    super(my_handle, type);
  }

  /** 
   * Private constructor to support cross-versions.
   */
   private PageRecordHandle(long my_handle, int version){
     // Lets clone() rebuild a handle from the int version held in _cwbRecordVersion.
     this(my_handle, CWBRecordType.fromVersion(version));
   }

  //cleans up native side record
  @Override
  public void releaseNativeHandle()
  {
    // Order matters: the native release needs the handle, and the superclass call then sets it to
    // 0.
    releasePageRecordHandle(this.getNativeHandle(),_cwbRecordVersion);
    super.releaseNativeHandle();
  }
  
  /**
   * Creates a new PageRecord with the specified UUID page ID, title, width, and height.
   * @param pageId UUID identifying the page.
   * @param title Title assigned to the page.
   * @param pageWidth Width of the page.
   * @param pageHeight Height of the page.
   * @return PageRecordHandle Native handle of this new PageRecord of the first version.
   */
  public static PageRecordHandle create(UUID pageId, String title, int pageWidth, int pageHeight) {
    // Delegates with no style and version 1.
    return create(pageId, title, pageWidth, pageHeight, null, CWBRecordType.CWBRecordTypeV1);
  }

  /**
   * Creates a new PageRecord of a specific version, with the specified UUID page ID, title, width, and height.
   * @param pageId UUID identifying the page.
   * @param title Title assigned to the page.
   * @param pageWidth Width of the page.
   * @param pageHeight Height of the page.
   * @param type Version of the PageRecord to create.
   * @return PageRecordHandle Native handle of this new PageRecord of a specific version.
   */
  public static PageRecordHandle create(UUID pageId, String title, int pageWidth, int pageHeight, CWBRecordType type) {
    return create(pageId, title, pageWidth, pageHeight, null, type);
  }

  /**
   * Creates a new PageRecord of a specific version, with the specified UUID page ID, title, width, and height.
   * @param pageId UUID identifying the page.
   * @param title Title assigned to the page.
   * @param pageWidth Width of the page.
   * @param pageHeight Height of the page.
   * @param styleId Identifier for the styling to be applied to the page, or null for none.
   * @param type Version of the PageRecord to create.
   * @return PageRecordHandle Native handle of this new PageRecord of a specific version.
   */
  public static PageRecordHandle create(UUID pageId, String title, int pageWidth, int pageHeight, UUID styleId, CWBRecordType type) {
    // UUIDs cross to native code as two longs; a null styleId is passed as 0 and 0.
    long styleIdMSB=0L, styleIdLSB=0L;
    if(styleId!=null){
      styleIdMSB = styleId.getMostSignificantBits();
      styleIdLSB = styleId.getLeastSignificantBits();
    }

    // pageId must not be null, or this throws NullPointerException. The native side returns the
    // Java wrapper itself, not a raw handle.
    return createPageRecord(pageId.getMostSignificantBits(), pageId.getLeastSignificantBits(),
                            title, pageWidth, pageHeight,
                            styleIdMSB, styleIdLSB,
                            type.getVersion());
  }
  
   /**
   * Sets the page ID for this page record to the passed UUID.
   * <br><br>
   *@param id New identifier for this page.
   */
  public void setPageId(UUID id){
    // id must not be null, or this throws NullPointerException.
    setPageUUID(this.getNativeHandle(),
                id.getMostSignificantBits(), id.getLeastSignificantBits(),
                _cwbRecordVersion);
  }

  /**
   * Gets the page ID for this page record.
   * <br><br>
   *@return pageId UUID that identifies this page.
   */
  public UUID getPageId(){
    // The two halves are read by separate native calls and joined into one UUID.
    return new UUID(getPageUUIDMSB(this.getNativeHandle(),_cwbRecordVersion),
                    getPageUUIDLSB(this.getNativeHandle(),_cwbRecordVersion));
  }

  /**
   * Sets the screen title for this page.
   * <br><br>
   *@param pageTitle Text to use for naming this page.
   */
  public void setPageTitle(String pageTitle){
    setPageRecordTitle(this.getNativeHandle(), pageTitle, _cwbRecordVersion);
  }

  /**
   * Gets the screen title for this page.
   * <br><br>
   *@return title text this page is named.
   */
  public String getPageTitle(){
    return getPageRecordTitle(this.getNativeHandle(),_cwbRecordVersion);
  }

  /**
   * Sets the size of the page in integer units of width and height.
   * <br><br>
   *@param pageWidth Width of the page.
   *@param pageHeight Height of the page.
   */
  public void setPageSize(int pageWidth, int pageHeight){
    // Resolves to the private static native overload, which also takes the handle and version, so
    // this is not recursion.
    setPageSize(this.getNativeHandle(), pageWidth, pageHeight, _cwbRecordVersion);
  }

  /**
   * Gets the page width in units.
   * <br><br>
   *@return page width integer value.
   */
  public int getPageWidth(){
    return getPageWidth(this.getNativeHandle(),_cwbRecordVersion);
  }

  /**
   * Gets the page height in units.
   * <br><br>
   *@return page height integer value.
   */
  public int getPageHeight(){
    return getPageHeight(this.getNativeHandle(),_cwbRecordVersion);
  }

  /**
   * Sets the screen shade rectangle.
   * <br>
   * The rectangle is passed to the native side as a float array [L,T,R,B].
   *<br><br>
   *@param rect RectF providing the coordinates of the screen shade rectangle.
   */
  public void setScreenShadeRect(RectF rect) {
    // The layout is fixed at left, top, right, bottom, and getScreenShadeRect reads it back in the
    // same order.
    float[] f = new float[4];
    f[0] = rect.left;
    f[1] = rect.top;
    f[2] = rect.right;
    f[3] = rect.bottom;
    setScreenShadeRect(this.getNativeHandle(), f, _cwbRecordVersion);
  }

  /**
   * Gets the rectangle for the screen shade, read from a native float array [L,T,R,B].
   * <br><br>
   *@return RectF providing the coordinates of the screen shade tool's rectangle.
   */
  public RectF getScreenShadeRect(){
    float[] f = getScreenShadeRect(this.getNativeHandle(), _cwbRecordVersion);
    // Expects at least four floats back; a null or shorter array throws here.
    return new RectF(f[0], f[1], f[2], f[3]);
  }

  /**
   * Sets the screen shade visibility on this page to the passed boolean value.
   * <br><br>
   *@param isVisibleOnHost Sets the screen shade as visible.
   */
  public void setScreenShadeVisible(boolean isVisibleOnHost) {
    setScreenShadeVisible(this.getNativeHandle(), isVisibleOnHost, _cwbRecordVersion);
  }

  /**
   * Gets the visibility setting of the screen shade for this page.
   * <br><br>
   *@return True if this screen shade is visible.
   */
  public boolean getScreenShadeVisible() {
    return getScreenShadeVisible(this.getNativeHandle(), _cwbRecordVersion);
  }

  /**
   * Sets the screen shade brush to be used for this record.
   * <br><br>
   *@param brush SolidBrush with screen shade color data.
   */
  public void setScreenShadeBrush(SolidBrush brush) {
    // Passes the SolidBrush object itself, not its color components.
    setScreenShadeBrush(this.getNativeHandle(), brush, _cwbRecordVersion);
  }

  /**
   * Gets the SolidBrush used to render the screen shade.
   * <br><br>
   *@return SolidBrush with the current screen shade color.
   */
  public SolidBrush getScreenShadeBrush(){
    return getScreenShadeBrush(this.getNativeHandle(),_cwbRecordVersion);
  }

  /**
   * Sets the style ID for this page record to the passed UUID.
   * <br><br>
   *@param styleId UUID that identifies this page's style, or null for none.
   */
  public void setPageStyleId(UUID styleId){
    // A null styleId is passed as 0 and 0, the same as in create.
    long styleIdMSB=0L, styleIdLSB=0L;
    if(styleId!=null){
      styleIdMSB = styleId.getMostSignificantBits();
      styleIdLSB = styleId.getLeastSignificantBits();
    }

    setPageStyleId(this.getNativeHandle(), styleIdMSB, styleIdLSB, _cwbRecordVersion);
  }

  /**
   * Gets the style ID for this page record.
   * <br><br>
   *@return UUID that identifies this page's style.
   */
  public UUID getPageStyleId(){
    // This never returns null: a page with no style still comes back as a UUID built from the two
    // native halves.
    long styleIdMSB = getPageStyleIdMSB(this.getNativeHandle(),_cwbRecordVersion);
    long styleIdLSB = getPageStyleIdLSB(this.getNativeHandle(),_cwbRecordVersion);
    return new UUID(styleIdMSB,styleIdLSB);
  }
    //makes a deep copy (within native side) of the page record object.
  @Override
  public PageRecordHandle clone(){
     // The copy gets its own native handle and keeps the same record version; each wrapper must be
     // released separately.
     return  new PageRecordHandle(clone(this.getNativeHandle(), _cwbRecordVersion),_cwbRecordVersion);
  }
  
  //////////
  // Private methods/functions
  //////////
  private static native long clone(long my_handle, int version);
  private static native void releasePageRecordHandle(long my_handle, int version);
  /**
   * Declared to return a PageRecordHandle, so the wrapper object is constructed on the native
   * side.
   */
  private static native PageRecordHandle createPageRecord(long pageIdMSB, long pageIdLSB,
                                                          String title,
                                                          int pageWidth, int pageHeight,
                                                          long styleIdMSB, long styleIdLSB,
                                                          int version);

  private static native long getPageUUIDMSB(long my_handle, int version);
  private static native long getPageUUIDLSB(long my_handle, int version);
  private static native void setPageUUID(long my_handle, long pageIdMSB, long pageIdLSB, int version);

  private static native void setPageRecordTitle(long my_handle, String pageTitle, int version);
  private static native String getPageRecordTitle(long my_handle, int version);

  private static native void setPageSize(long my_handle, int pageWidth, int pageHeight, int version);
  private static native int getPageWidth(long my_handle, int version);
  private static native int getPageHeight(long my_handle, int version);

  private static native void setScreenShadeRect(long my_handle, float[] f, int version);
  private static native float[] getScreenShadeRect(long my_handle, int version);

  private static native void setScreenShadeVisible(long my_handle, boolean visible, int version);
  private static native boolean getScreenShadeVisible(long my_handle, int version);

  private static native void setScreenShadeBrush(long my_handle, SolidBrush brush, int version);
  private static native SolidBrush getScreenShadeBrush(long my_handle, int version);

  private static native void setPageStyleId(long my_handle, long pageIdMSB, long pageIdLSB, int version);
  private static native long getPageStyleIdMSB(long my_handle, int version);
  private static native long getPageStyleIdLSB(long my_handle, int version);
}
