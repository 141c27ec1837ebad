package com.norletor.cwbdocumentapi;

import android.graphics.Bitmap;

import java.util.UUID;

/**
 * PenPatternData provides a container to represent a pattern used in a pattern-paintbrush
 * or pattern-pen.
 */
public class PenPatternData {
  
  /** 
   * Constructor function for the PenPatternData
   * @param patternId UUID that uniquely identifies this Pattern within a document.
   * @param pattern Bitmap representing the image data for the pattern used to paint strokes.
   * @param density Float value indicating density of the pattern.
   */
  public PenPatternData(UUID patternId, Bitmap pattern, float density){
    _pattern_id = patternId;
    _pattern = pattern;
    _pattern_density = density;
    // 0 means no native pattern data is attached; dispose() and setNativePatternData() rely on
    // this.
    _native_pattern_data = 0;
  }

  // Automatically clean up native object when this gets GC'd
  @Override
  protected void finalize() throws Throwable {
    super.finalize();
    dispose();
  }
  
  // Remember to clean up native side of object when it's no longer being used
  public void dispose() {
    // Release native object within wrapper
    if (_native_pattern_data != 0){
      freeNativePatternData(_native_pattern_data);
    }
    // Zeroing after the free makes dispose() repeatable, so the call from finalize() frees nothing
    // twice.
    _native_pattern_data = 0;
  }

  /** 
   * PenPatternData::getPatternId returns the ID for this pattern within the document.
   * <br><br>
   * @return UUID representing identifier for the pattern within the document.<br>
   **/  
  public UUID getPatternId(){
    return _pattern_id;
  }

  /** 
   * PenPatternData::getPatternIdString returns the string form of the ID for this pattern within the document.
   * <br><br>
   * @return String representing identifier for the pattern within the document.<br>
   **/  
  public String getPatternIdString(){
    // Throws NullPointerException if the object was built with a null patternId.
    return _pattern_id.toString();
  }

  /** 
   * PenPatternData::getPattern returns the Bitmap that stores the pattern.
   * <br><br>
   * @return Bitmap representing the pattern data's image.<br>
   **/  
  public Bitmap getPattern(){
    return _pattern;
  }

  /** 
   * PenPatternData::getPatternDensity returns the density of the pattern bitmap.
   * <br><br>
   * @return float density value of the pattern bitmap.<br>
   **/  
  public float getPatternDensity(){
    return _pattern_density;
  }

  public void setNativePatternData(long native_pattern_data_handle){
    // Any native data already attached is freed before the new handle is taken, so this object
    // owns at most one. Passing 0 frees the current data and detaches it.
    if(_native_pattern_data != 0){
      freeNativePatternData(_native_pattern_data);
    }
    _native_pattern_data = native_pattern_data_handle;
  }

  public long getNativePatternData(){
    // Returns the handle without giving up ownership; dispose() still frees it.
    return _native_pattern_data;
  }

  //////////
  // Private members
  //////////
  UUID _pattern_id;
  Bitmap _pattern;
  float _pattern_density;
  long _native_pattern_data;

  //////////
  // Private functions
  //////////
  private static native void freeNativePatternData(long my_handle);
  
}
