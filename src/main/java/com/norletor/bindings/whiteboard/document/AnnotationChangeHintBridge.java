/*
 * Wraps a native annotation change hint behind IAnnotationChangeHint by passing each query to a
 * static native method along with the stored handle. Boolean queries return the native answer
 * unchanged. Identifier queries receive strings or string maps from native code and convert them
 * to UUID values in Java. The handle is freed by an explicit dispose call, or from finalize when
 * the object is collected.
 */
package com.norletor.bindings.whiteboard.document;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AnnotationChangeHintBridge implements IAnnotationChangeHint {
    public AnnotationChangeHintBridge(long nativeHandle) {
        _nativeHandle = nativeHandle;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // The superclass finalizer runs first and then dispose, so a hint that was never disposed
        // still frees its native object when it is collected.
        dispose();
    }

    public void dispose() {
        // The zero check makes dispose idempotent. The first call frees and zeroes the handle, so
        // a later call, including the one from finalize, does nothing.
        if (_nativeHandle != 0) {
            freeNativeHandle(_nativeHandle);
            _nativeHandle = 0;
        }
    }

    //IAnnotationChangeHint interface methods

    @Override
    public boolean isAdded() {
        return isAdded(_nativeHandle);
    }

    @Override
    public boolean isModified() {
        return isModified(_nativeHandle);
    }

    @Override
    public boolean isRemoved() {
        return isRemoved(_nativeHandle);
    }

    @Override
    public boolean isGroupMember() {
        return isGroupMember(_nativeHandle);
    }

    @Override
    public ArrayList<UUID> getGroupAncestors() {
        // Ancestor ids are converted in the order the native list gives them. UUID.fromString
        // throws IllegalArgumentException for any string not in UUID form, so one bad entry aborts
        // the whole call.
        ArrayList<String> nativeResult = getGroupAncestors(_nativeHandle);
        ArrayList<UUID> returnValue = new ArrayList<UUID>();

        for (String ancestorId : nativeResult) {
            returnValue.add(UUID.fromString(ancestorId));
        }

        return returnValue;
    }

    @Override
    public UUID getGroup() {
        // The returned string is parsed directly, so a string not in UUID form surfaces as
        // IllegalArgumentException from this getter.
        String groupId = getGroup(_nativeHandle);
        return UUID.fromString(groupId);
    }

    @Override
    public Map<UUID, UUID> getCloneOriginatorIds() {
        Map<UUID, UUID> result = new HashMap<UUID, UUID>();

        Map<String, String> nativeResult = getCloneOriginatorIds(_nativeHandle);

        for (Map.Entry<String, String> entry : nativeResult.entrySet()) {
            // Both the key and the value are parsed, so each native string pair becomes a UUID
            // pair in a fresh HashMap owned by the caller.
            result.put(UUID.fromString(entry.getKey()), UUID.fromString(entry.getValue()));
        }

        return result;
    }

    /**
     * Zero means no native object is held. The handle is set once by the constructor and cleared
     * only by dispose.
     */
    private long _nativeHandle;

    private static native void freeNativeHandle(long nativeHandle);

    private static native boolean isAdded(long nativeHandle);

    private static native boolean isModified(long nativeHandle);

    private static native boolean isRemoved(long nativeHandle);

    private static native boolean isGroupMember(long nativeHandle);

    private static native ArrayList<String> getGroupAncestors(long nativeHandle);

    private static native String getGroup(long nativeHandle);

    private static native Map<String, String> getCloneOriginatorIds(long nativeHandle);
}
