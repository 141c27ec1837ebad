/*
 * Exposes one native settings object through eight settings interfaces. Each ISettings getter
 * returns this same instance, and each interface method forwards to a static native method with
 * the stored handle as its first argument. Apply calls turn the native integer result into a
 * SettingsCode through mapSettingsCode. The handle is the only state: dispose frees it once and
 * sets it to zero, and finalize calls dispose, so a bridge can be disposed explicitly or left to
 * garbage collection. After dispose, the getters and apply calls still run and pass zero as the
 * handle to native code.
 */
package com.norletor.bindings.whiteboard.settings;

import android.graphics.PointF;
import android.util.Pair;
import com.norletor.enw.whiteboardlite.settings.IDisplaySettings;
import com.norletor.enw.whiteboardlite.settings.IGestureSettings;
import com.norletor.enw.whiteboardlite.settings.IHitTestToleranceSettings;
import com.norletor.enw.whiteboardlite.settings.IImageResourceLimitSettings;
import com.norletor.enw.whiteboardlite.settings.SettingsCode;

public class SettingsBridge implements ISettings, IApplySettings, IDisplaySettings, IGestureSettings, IHitTestToleranceSettings, IImageResourceLimitSettings, IPanZoomSettings, IAutoGroupSettings
{
    /**
     * Native pointer value held as a long; zero marks a bridge with nothing left to free.
     */
    private long _nativeHandle;

    public SettingsBridge(long nativeHandle)
    {
        _nativeHandle = nativeHandle;
    }

    /**
     * Can be called more than once: the zero check skips freeNativeHandle after the first call, so
     * the native object is freed at most once.
     */
    public void dispose()
    {
        if(_nativeHandle != 0)
        {
            freeNativeHandle(_nativeHandle);
        }

        _nativeHandle = 0;
    }


    /**
     * Runs on garbage collection; because dispose zeroes the handle, an object already disposed by
     * its owner is not freed a second time here.
     */
    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();

        dispose();
    }

    //////////////////////
    ///ISettings
    //////////////////////
    @Override
    public IApplySettings getApplySettings() { return this; }

    /**
     * These accessors hand out the same object under a narrower type, so every returned view
     * shares this bridge's handle and its lifetime.
     */
    @Override
    public IDisplaySettings getDisplaySettings() { return this; }

    @Override
    public IGestureSettings getGestureSettings() { return this; }

    @Override
    public IHitTestToleranceSettings getHitTestToleranceSettings() { return this; }

    @Override
    public IImageResourceLimitSettings getImageResourceLimitSettings() { return this; }

    @Override
    public IPanZoomSettings getPanZoomSettings() { return this; }

    @Override
    public IAutoGroupSettings getAutoGroupSettings() { return this; }

    //////////////////////
    ///IApplySettings
    //////////////////////
    @Override
    public SettingsCode applySetting(String key, int value) {
        // Java overload resolution picks the native applySetting taking int; the float and String
        // versions below do the same with their own types, and each native result code goes
        // through mapSettingsCode.
        return mapSettingsCode(applySetting(_nativeHandle, key, value));
    }

    @Override
    public SettingsCode applySetting(String key, float value) {
        return mapSettingsCode(applySetting(_nativeHandle, key, value));
    }

    @Override
    public SettingsCode applySetting(String key, String value) {
        return mapSettingsCode(applySetting(_nativeHandle, key, value));
    }

    //////////////////////
    ///IDisplaySettings
    //////////////////////
    @Override
    public Pair<Float, Float> getDisplayPhysicalSizeInMillimeter() {
        // The returned pair object comes straight from native code and is neither checked nor
        // copied here.
        return getDisplayPhysicalSizeInMillimeter(_nativeHandle);
    }

    @Override
    public Pair<Integer, Integer> getDisplayResolutionInPixel() {
        return getDisplayResolutionInPixel(_nativeHandle);
    }

    //////////////////////
    ///IGestureSettings
    //////////////////////
    @Override
    public boolean getAnnotationSingleGestureDetectionMode() {
        return getAnnotationSingleGestureDetectionMode(_nativeHandle);
    }

    @Override
    public boolean getEnableSingleTapCanvas(){
        return getEnableSingleTapCanvas(_nativeHandle);
    }

    @Override
    public boolean getEnableDoubleTapCanvas(){
        return getEnableDoubleTapCanvas(_nativeHandle);
    }

    @Override
    public boolean getEnableSingleTapAnnotation(){
        return getEnableSingleTapAnnotation(_nativeHandle);
    }

    @Override
    public int getDoubleTapDebounceTime(){
        return getDoubleTapDebounceTime(_nativeHandle);
    }

    //////////////////////
    ///IHitTestToleranceSettings
    //////////////////////
    @Override
    public float getTolerance() {
        return getTolerance(_nativeHandle);
    }

    //////////////////////
    ///IImageResourceLimitSettings
    //////////////////////
    @Override
    public int getMaximumMemoryUsage() {
        return getMaximumMemoryUsage(_nativeHandle);
    }

    @Override
    public int getMinimumTextureSize() {
        return getMinimumTextureSize(_nativeHandle);
    }

    @Override
    public int getMaximumTextureSize() {
        return getMaximumTextureSize(_nativeHandle);
    }

    @Override
    public boolean getUseSystemMaximumTextureSize() { return getUseSystemMaximumTextureSize(_nativeHandle); }

    //////////////////////
    ///IPanZoomSettings
    //////////////////////

    @Override
    public Pair<Float, Float> getZoomRange(){
        return getZoomRange(_nativeHandle);
    }

    @Override
    public boolean getUnboundWorkspace(){
        return getUnboundWorkspace(_nativeHandle);
    }

    @Override
    public PointF getMinimumPanCoordinate(){
        return getMinimumPanCoordinate(_nativeHandle);
    }

    @Override
    public PointF getMaximumPanCoordinate(){
        return getMaximumPanCoordinate(_nativeHandle);
    }

    //////////////////////
    ///IAutoGroupSettings
    //////////////////////

    @Override
    public Long getAutoGroupExpiryTime(){
        // The native method returns a primitive long that is boxed here, so this Long and the
        // Float getters below never return null.
        return getAutoGroupExpiryTime(_nativeHandle);
    }

    @Override
    public Float getAutoGroupMinDistanceCoefHorizontal(){
        return getAutoGroupMinDistanceCoefHorizontal(_nativeHandle);
    }

    @Override
    public Float getAutoGroupMinDistanceCoefVertical(){
        return getAutoGroupMinDistanceCoefVertical(_nativeHandle);
    }

    @Override
    public Float getAutoGroupMinRadius(){
        return getAutoGroupMinRadius(_nativeHandle);
    }

    /**
     * Translates native status numbers: 0 to 3 map to fixed codes, for example 2 gives
     * ValueTypeInvalidError, and any other number, such as -1 or 4, falls to UnknownError.
     */
    private static SettingsCode mapSettingsCode(int code) {
        switch (code) {
            case 0: return SettingsCode.Successful;
            case 1: return SettingsCode.ValueOutOfRangeError;
            case 2: return SettingsCode.ValueTypeInvalidError;
            case 3: return SettingsCode.SettingNotFoundError;
            default:
                return SettingsCode.UnknownError;
        }
    }

    /**
     * Each native method below is static and receives the handle explicitly, so the Java object
     * carries no native state besides _nativeHandle.
     */
    private static native void freeNativeHandle(long nativeHandle);

    /**
     * The three overloads share a name and differ only by value type, matching the three public
     * applySetting methods.
     */
    private static native int applySetting(long nativeHandle, String key, float value);
    private static native int applySetting(long nativeHandle, String key, int value);
    private static native int applySetting(long nativeHandle, String key, String value);
    private static native Pair<Float, Float> getDisplayPhysicalSizeInMillimeter(long nativeHandle);
    private static native Pair<Integer, Integer> getDisplayResolutionInPixel(long nativeHandle);
    private static native boolean getAnnotationSingleGestureDetectionMode(long nativeHandle);
    private static native float getTolerance(long nativeHandle);
    private static native int getMaximumMemoryUsage(long nativeHandle);
    private static native int getMinimumTextureSize(long nativeHandle);
    private static native int getMaximumTextureSize(long nativeHandle);
    private static native boolean getUseSystemMaximumTextureSize(long nativeHandle);
    private static native Pair<Float, Float> getZoomRange(long nativeHandle);
    private static native boolean getUnboundWorkspace(long nativeHandle);
    private static native PointF getMinimumPanCoordinate(long nativeHandle);
    private static native PointF getMaximumPanCoordinate(long nativeHandle);
    private static native long getAutoGroupExpiryTime(long nativeHandle);
    private static native float getAutoGroupMinDistanceCoefHorizontal(long nativeHandle);
    private static native float getAutoGroupMinDistanceCoefVertical(long nativeHandle);
    private static native float getAutoGroupMinRadius(long nativeHandle);
    private static native boolean getEnableSingleTapCanvas(long nativeHandle);
    private static native boolean getEnableDoubleTapCanvas(long nativeHandle);
    private static native boolean getEnableSingleTapAnnotation(long nativeHandle);
    private static native int getDoubleTapDebounceTime(long nativeHandle);
}
