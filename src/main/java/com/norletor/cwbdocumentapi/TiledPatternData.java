package com.norletor.cwbdocumentapi;

import android.graphics.Bitmap;

import java.util.UUID;

public class TiledPatternData
{
  //Constructor for the TiledPatternData: takes a UUID that uniquely identifies it within a document
  //and a Bitmap representing the tiled pattern.
  public TiledPatternData(UUID patternId,
                        Bitmap pattern)
  {
    _pattern_id = patternId;
    _pattern = pattern;
    // 0 means no native pattern data is attached.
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
    // Zeroing after the free makes dispose() repeatable, so the later call from finalize() frees
    // nothing twice.
    _native_pattern_data = 0;
  }
  
  // Getters
  public UUID getPatternId(){
    return _pattern_id;
  }
  
  public String getPatternIdString(){
    // Throws NullPointerException when the object was built with a null patternId.
    return _pattern_id.toString();
  }
  
  public Bitmap getPattern(){
    return _pattern;
  }
    
  public void setNativePatternData( long native_pattern_data_handle)
  {
    // Frees any data already attached before taking the new handle, so this object owns at most
    // one.
    if( _native_pattern_data != 0 )
    {
      freeNativePatternData(_native_pattern_data);
    }
    
    _native_pattern_data = native_pattern_data_handle;
  }
  
  public long getNativePatternData()
  {
    return _native_pattern_data;
  }
  
  //////////
  // Private members
  //////////
  UUID _pattern_id;
  Bitmap _pattern;
  long _native_pattern_data;

  //////////
  // Private functions
  //////////
  private static native void freeNativePatternData(long my_handle);
}
