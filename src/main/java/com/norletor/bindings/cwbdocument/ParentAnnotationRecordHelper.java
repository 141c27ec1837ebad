/*
 * Lists the child annotations of a parent annotation record. Native code returns the child handles
 * as a long array. Each handle is wrapped in a ChildAnnotationRecordHandle that is tied to the
 * parent and uses the parent's record version, so releasing these wrappers does not free the
 * native children.
 */
package com.norletor.bindings.cwbdocument;

import com.norletor.cwbdocumentapi.CWBRecordType;

import java.util.ArrayList;
import java.util.List;

public class ParentAnnotationRecordHelper {

    private static native long[] getChildRecordHandles(long parentNativeHandle, int parentCWBVersion);

    public static List<ChildAnnotationRecordHandle> getChildAnnotations(AnnotationRecordHandle record){
        long[] childhandles = getChildRecordHandles(record.getNativeHandle(), record.getCWBRecordVersion());
        return convertNativeChildRecordsToChildRecordHandles(record, childhandles, CWBRecordType.fromVersion(record.getCWBRecordVersion()));
    }

    private static List<ChildAnnotationRecordHandle> convertNativeChildRecordsToChildRecordHandles(AnnotationRecordHandle parent, long[] childHandles, CWBRecordType recordType) {
        // A null native array gives null, not an empty list, so callers must check for it; an
        // empty array gives an empty list.
        if(childHandles == null){
            return null;
        }
        List<ChildAnnotationRecordHandle> newRecords = new ArrayList<>();
        for(long handle : childHandles){
            newRecords.add(new ChildAnnotationRecordHandle(parent, handle, recordType));
        }
        return newRecords;
    }
}
