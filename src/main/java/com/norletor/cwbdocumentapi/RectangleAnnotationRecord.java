package com.norletor.cwbdocumentapi;

import com.norletor.cwbdocumentapi.Animation.ObjectAnimation;

/**
 * The RectangleAnnotationRecord provides the interface to manipulate the current state of a
 * rectangle.
 * <br>
 * The values set through this wrapper are also cached locally, so the native record can be
 * recreated by regenerateNativeHandle() after the native handle has been released.
 *
 * @see AnnotationRecordHandle
 */
public class RectangleAnnotationRecord extends AnnotationRecordHandle {
    /**
     * creates a new RectangleAnnotationRecord of a specific version.
     *<br><br>
     * @param width The width
     * @param height The height
     * @param type Version of the CWB record used to create new record
     */
  public RectangleAnnotationRecord(int width, int height, CWBRecordType type){
    // The native record is created before super, so the handle exists when the base is built.
    // Width and height are cached for regenerateNativeHandle().
    super(createRecord(width, height, type.getVersion()), type);
    this.width=width;
    this.height=height;
    // The ID is read back from the new native record and cached, so a regenerated record gets the
    // same ID.
    this.annotationUUID=getAnnotationId();
  }


  /**
   * creates a new RectangleAnnotationRecord of the first version.
   * <br><br>
   * @param width The width
   * @param height The height
   */
  public RectangleAnnotationRecord(int width, int height){
    this(width, height, CWBRecordType.CWBRecordTypeV1);
  }

  /**
   * gets the annotation id of the Rectangle annotation record.
   * <br><br>
   * @return AnnotationId string
   */
  public String getAnnotationId() {
    return getAnnotationId(this.getNativeHandle(), this._cwbRecordVersion);
  }


  /**
   * sets the top/left of the rectangle record.
   * <br><br>
   * @param left The new left of the rectangle record.
   * @param top The new top of the rectangle record.
   */
  public void setTopLeft(int left, int top) {
    // Each setter writes to the native record first and then caches the value, so a later
    // regeneration can replay it.
    setTopLeft(this.getNativeHandle(), left, top, this._cwbRecordVersion);
    this.left=left;
    this.top=top;
  }


  /**
   * sets the opacity of the rectangle record.
   * <br><br>
   * @param opacity The opacity of the rectangle record.
   */
  public void setOpacity(float opacity) {
    setOpacity(this.getNativeHandle(), opacity, this._cwbRecordVersion);
    this.opacity=opacity;
  }

  /**
   * sets the pen of the rectangle record.
   * <br><br>
   * @param pen The pen of the rectangle record.
   */
  public void setPen(Pen pen) {
    setPen(this.getNativeHandle(), pen, this._cwbRecordVersion);
    this.pen=pen;
  }


  /**
   * sets the brush the rectangle record.
   * <br><br>
   * @param brush The brush of the rectangle record.
   */
  public void setBrush(Brush brush) {
    setBrush(this.getNativeHandle(), brush, this._cwbRecordVersion);
    this.brush=brush;
  }



  
  /**
   * Sets the animation for the rectangle record.
   * <br><br>
   * @param animation Animation track used to animate this rectangle annotation on playback.
   */
  public void setAnimation(ObjectAnimation animation) {
    setAnimation(this.getNativeHandle(), animation, this._cwbRecordVersion);
    this.animation=animation;
  }


  /**
   * regenerates the native handle if it wasnt already cached.
   * <br><br>
   * @return Returns true if the native handle already existed or if it was generated successfully
   */
  public boolean regenerateNativeHandle(){
    // A nonzero handle means the native record still exists, and nothing is rebuilt.
    if (this.getNativeHandle()!=0){
      return true;
    }else{
      // Without a cached ID the record cannot be recreated with its identity, so this returns
      // false.
      if (this.annotationUUID==null){
        return false;
      } else{
        // Width and height come from the constructor; nothing updates them afterwards.
        long native_handle=createRecord(this.width, this.height, this._cwbRecordVersion);
        this.setNativeHandle(native_handle);

        // The ID is restored first, then each cached property in turn. Properties never set are
        // replayed with defaults: position 0,0, opacity 1.0, and null pen, brush and animation.
        setAnnotationId(native_handle, this.annotationUUID, this._cwbRecordVersion);  
        setTopLeft(native_handle, this.left, this.top, this._cwbRecordVersion);
        setOpacity(native_handle, this.opacity, this._cwbRecordVersion);          
        setPen(native_handle, this.pen, this._cwbRecordVersion);
        setBrush(native_handle, this.brush, this._cwbRecordVersion);
        setAnimation(native_handle, this.animation, this._cwbRecordVersion);

        return true;
      }
    }
  }


  /**
   * Cleanup handler for object for finalizing and memory cleanup.
   * Releases the native handle before finalizing.
   **/  
  @Override
  protected void finalize() throws Throwable {
    try {
      // try/finally makes super.finalize() run even if the release throws.
      releaseNativeHandle();
    } finally {
      super.finalize();
    }
  }
  

  //////////
  // Private methods/functions
  //////////

  private static native long createRecord(int width, int height, int version);
  private static native String getAnnotationId(long my_handle, int version);
  private static native void setAnnotationId(long my_handle, String uuid, int version);
  private static native void setTopLeft(long my_handle, int left, int top, int version);
  private static native void setOpacity(long my_handle, float opacity, int version);
  private static native void setPen(long my_handle, Pen pen, int version);
  private static native void setBrush(long my_handle, Brush brush, int version);
  private static native void setAnimation(long my_handle, ObjectAnimation animation, int version);


  //////////Private Local members//////////
  private int width=0;
  private int height=0;
  private int left=0;
  private int top=0;
  /**
   * These defaults are the values regenerateNativeHandle() sends for properties that were never
   * set.
   */
  private float opacity = 1.0f;
  private String annotationUUID=null;
  private Pen pen=null;
  private Brush brush=null;
  private ObjectAnimation animation = null;
}
