package com.norletor.cwbdocumentapi;

import java.util.ArrayList;
import java.util.List;

/**
 * ParentAnnotationRecordHelper provides functionality to assist in operating on the child records of a record.
 */
public class ParentAnnotationRecordHelper {

  static {
    // Ensure library has been loaded
    System.loadLibrary("SMARTCWBDocumentAPI");
  }

  /**
   * getChildAnnotations returns handles for the child records of the passed annotation record.
   * <br><br>
   *@param my_handle The parent annotation record.
   *@return List of ChildAnnotationRecordHandle representing the children of the passed parent, or null if the native side returned none.
   */
  public static List<ChildAnnotationRecordHandle> getChildAnnotations(AnnotationRecordHandle my_handle){
    // Children are read using the parent's record version and are tagged with that same version.
    long[] native_handle_array = getChildRecordHandles(my_handle.getNativeHandle(),my_handle.getCWBRecordVersion());
    return convertNativeChildRecordsToChildRecordHandles(my_handle, native_handle_array, CWBRecordType.fromVersion(my_handle.getCWBRecordVersion()));
  }

  /**
   * Private function converts native record handles into proper Java objects.
   */
  private static List<ChildAnnotationRecordHandle> convertNativeChildRecordsToChildRecordHandles(AnnotationRecordHandle my_handle, long native_element_array[], CWBRecordType type){
    // A null array from native code is passed through as null, and an empty array yields an empty
    // list, so callers must handle both.
    if(null == native_element_array){
      return null;
    }
    List<ChildAnnotationRecordHandle> child_element_array = new ArrayList<ChildAnnotationRecordHandle>();
    for(long native_handle : native_element_array){
      // Each child keeps a reference to its parent handle; list order follows the native array.
      child_element_array.add(new ChildAnnotationRecordHandle(my_handle, native_handle, type));
    }
    return child_element_array;
  }

  //////////
  // Private methods/functions
  //////////
  private static native long[] getChildRecordHandles(long my_handle, int version);
}
