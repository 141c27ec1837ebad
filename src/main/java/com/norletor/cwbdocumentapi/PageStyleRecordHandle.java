package com.norletor.cwbdocumentapi;

import java.util.UUID;

/**
 * PageStyleRecordHandle is a handle to a C++ level PageStyle record used to style a slide.
 * <br>
 * To style a slide, apply a PageStyle record's ID to a PageRecordHandle.<br><br>
 *
 * @see PageRecordHandle
 */
public class PageStyleRecordHandle extends RecordHandle {

  //////////
  // Public methods
  //////////

  /**
   * Creates a new PageStyleRecordHandle of the first version.
   * @param my_handle Native handle of this PageStyleRecordHandle.
   */
  public PageStyleRecordHandle(long my_handle) {
    // A bare native handle is treated as a version 1 record.
    this(my_handle, CWBRecordType.CWBRecordTypeV1);
  }

  /**
   * Creates a new PageStyleRecordHandle of a specific version.
   * @param my_handle Native handle of this PageStyleRecordHandle.
   */
  public PageStyleRecordHandle(long my_handle, CWBRecordType type) {
    super(my_handle, type);
  }

  /**
   * Private constructor to support cross-versions.
   */
   private PageStyleRecordHandle(long my_handle, int version){
     // Lets clone() rebuild a handle from the stored int version.
     this(my_handle, CWBRecordType.fromVersion(version));
   }

  /**
   * Creates a new PageStyle of a specific version with a specified UUID style ID, and Brush for the page background.
   * @param styleId UUID identifying the page style.
   * @param pageBackground Brush to be used as the background for pages using this style.
   * @param type Version of the PageStyleRecord to create.
   * @return PageStyleRecordHandle Native handle of this new PageStyleRecord of a specific version.
   */
  public static PageStyleRecordHandle create(UUID styleId, Brush pageBackground, CWBRecordType type) {
    // styleId must be non-null; unlike PageRecordHandle.create there is no fallback for null here.
    return createPageStyleRecord(styleId.getMostSignificantBits(),
                                 styleId.getLeastSignificantBits(),
                                 pageBackground,
                                 type.getVersion());
  }

  //cleans up native side record
    @Override
    public void releaseNativeHandle()
    {
      // The native release must run before super sets the handle to 0.
      releasePageStyleRecordHandle(this.getNativeHandle(),_cwbRecordVersion);
      super.releaseNativeHandle();
    }

  /**
   * Sets the page style ID for this page style record to the passed UUID.
   * <br><br>
   *@param id New identifier for the page style.
   */
  public void setPageStyleId(UUID id) {
    setPageStyleUUID(this.getNativeHandle(),
                     id.getMostSignificantBits(), id.getLeastSignificantBits(),
                     _cwbRecordVersion);
  }

  /**
   * Gets the page style ID for this page style record.
   * <br><br>
   *@return UUID identifying this page style.
   */
  public UUID getPageStyleId(){
    return new UUID(getPageStyleIdMSB(this.getNativeHandle(),_cwbRecordVersion),
                    getPageStyleIdLSB(this.getNativeHandle(),_cwbRecordVersion));
  }

  /**
   * Sets the Brush used to render the background of pages that are styled using this PageStyle.
   * <br><br>
   *@param brush A Brush representing the background of pages using this PageStyle.
   */
  public void setBackgroundBrush(Brush brush){
    // Resolves to the static native overload with handle and version, not to this method.
    setBackgroundBrush(this.getNativeHandle(), brush, _cwbRecordVersion);
  }

  /**
   * Gets the Brush used to render the background of pages that are styled using this PageStyle.
   * <br><br>
   *@return Brush for the background of pages using this PageStyle.
   */
  public Brush getBackgroundBrush(){
    return getBackgroundBrush(this.getNativeHandle(),_cwbRecordVersion);
  }
  
  //makes a deep copy (within native side) of the page style record object.
  @Override
  public PageStyleRecordHandle clone(){
    // The copy gets its own native handle with the same version; each must be released separately.
    return new PageStyleRecordHandle(clone(this.getNativeHandle(), _cwbRecordVersion),_cwbRecordVersion);
  }

  //////////
  // Private methods/functions
  //////////
  private static native long clone(long my_handle, int version);
  private static native void releasePageStyleRecordHandle(long my_handle, int version);
  /**
   * Returns a wrapper object built on the native side rather than a raw handle.
   */
  private static native PageStyleRecordHandle createPageStyleRecord(long styleIdMSB, long styleIdLSB,
                                                                    Brush pageBackground, int version);

  private static native long getPageStyleIdMSB(long my_handle, int version);
  private static native long getPageStyleIdLSB(long my_handle, int version);
  private static native void setPageStyleUUID(long my_handle, long styleIdMSB, long styleIdLSB, int version);

  private static native void setBackgroundBrush(long my_handle, Brush brush, int version);
  private static native Brush getBackgroundBrush(long my_handle, int version);
}
