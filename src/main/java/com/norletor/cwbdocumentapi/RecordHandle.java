package com.norletor.cwbdocumentapi;

/**
 * RecordHandle provides a wrapper for native implementations of CWB*Handles within the CWB API. 
 * <br>The native objects themselves are referenced by a native handle, requiring
 * each object type to be wrapped so the JNI can perform appropriate operations on the record.
 * <br>
 * RecordHandle is the base class for all RecordHandle objects.
 */
public class RecordHandle {

  static {
    // Ensure library has been loaded
    System.loadLibrary("SMARTCWBDocumentAPI");
  }
  
  /** 
   * Constructor for a RecordHandle of the first version.
   * <br><br>
   * @param nativeHandle native handle of one CWB record.<br>
   */
  public RecordHandle(long nativeHandle) {
    // A bare native handle defaults to a version 1 record.
    this(nativeHandle, CWBRecordType.CWBRecordTypeV1.getVersion());
  }
  
  /** 
   * Constructor for the RecordHandle class taking the native handle and the version of the CWB record.
   * <br><br>
   * @param nativeHandle native handle of one CWB record.<br>
   * @param cwbRecordVersion version of the CWB record.<br>
   */
  public RecordHandle(long nativeHandle, CWBRecordType cwbRecordVersion) {
    this(nativeHandle, cwbRecordVersion.getVersion());
  }

  /** 
   * Private constructor to support cross-versions.
   */
  private RecordHandle(long nativeHandle, int cwbRecordVersion){
    // The int version stored here is the value every native call in the subclasses receives.
    _nativeHandle = nativeHandle;
    _cwbRecordVersion = cwbRecordVersion;
  }

  /** 
   * Get the native handle contained within this wrapper.
   * <br><br>
   * @return A long pointing to the native memory of the attached CWB*Handle object.<br>
   */  
  public long getNativeHandle(){
    return _nativeHandle;
  }

  /** 
   * Extracts the native handle from this wrapper and clears it, so this wrapper no longer refers to it.
   * <br><br>
   * @return A long pointing to the native memory of the attached CWB*Handle object.<br>
   */  
  public long extractNativeHandle(){
    // Hands the native record to the caller; after this the wrapper holds 0 and the caller owns
    // the record.
    long nativeHandle = _nativeHandle;
    _nativeHandle = 0;
    return nativeHandle;
  }
  
  /** 
   * Releases the native handle contained within this wrapper.
   */  
  public void releaseNativeHandle() {
    // Only clears the field; subclasses free their native record before calling this.
    _nativeHandle = 0;
  }
  
  /** 
   * Setter function
   * <br><br>
   * @param nativeHandle to set.<br>
   */
  protected void setNativeHandle(long nativeHandle) {
    // Lets subclasses attach a new native record, e.g. when RectangleAnnotationRecord regenerates
    // one.
    _nativeHandle = nativeHandle;
  }

  /** 
   * Gets the version of the CWB file record this record represents.
   * <br><br>
   * @return An integer value indicating the CWB record type version.<br>
   */
  public int getCWBRecordVersion(){
    return _cwbRecordVersion;
  }

  // Protected members that subclasses can access
  protected int _cwbRecordVersion;

  // Private members
  private long _nativeHandle;
}
