/*
 * Exposes one native settings object through eight settings interfaces, and every get*Settings
 * accessor returns this same instance, so all views read and write through a single handle and
 * share its lifetime. applySetting writes a keyed value and turns the native integer result into a
 * SettingsCode. Each remaining getter reads one value from native code, which builds the returned
 * Pair or PointF objects itself.
 */
package com.norletor.enw.whiteboardlite;

import android.graphics.PointF;
import android.util.Pair;

import com.norletor.enw.whiteboardlite.settings.IApplySettings;
import com.norletor.enw.whiteboardlite.settings.IDisplaySettings;
import com.norletor.enw.whiteboardlite.settings.IGestureSettings;
import com.norletor.enw.whiteboardlite.settings.IHitTestToleranceSettings;
import com.norletor.enw.whiteboardlite.settings.IImageResourceLimitSettings;
import com.norletor.enw.whiteboardlite.settings.IPanZoomSettings;
import com.norletor.enw.whiteboardlite.settings.ISettings;
import com.norletor.enw.whiteboardlite.settings.IUnboundSettings;
import com.norletor.enw.whiteboardlite.settings.SettingsCode;

class SettingsBridge
    implements ISettings, IApplySettings, IDisplaySettings, IGestureSettings, IHitTestToleranceSettings,
               IImageResourceLimitSettings, IPanZoomSettings, IUnboundSettings
{
    /**
     * The handle is taken as given, not duplicated, and this bridge becomes responsible for
     * freeing it in dispose.
     */
    public SettingsBridge(long nativeHandle)
    {
        _nativeHandle = nativeHandle;
    }

    /**
     * The zero check guards the free, and the reset makes later calls, including the one from
     * finalize, skip it.
     */
    public void dispose()
    {
        if (_nativeHandle != 0)
            freeNativeHandle(_nativeHandle);
        _nativeHandle = 0;
    }

    /**
     * Frees the native settings if dispose was never called before collection.
     */
    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        dispose();
    }

    /**
     * These accessors hand out this object under the requested interface and create no new native
     * object, so every view is usable only while this object's handle is live.
     */
    @Override public IApplySettings getApplySettings() { return this; }

    @Override public IDisplaySettings getDisplaySettings() { return this; }

    @Override public IGestureSettings getGestureSettings() { return this; }

    @Override public IHitTestToleranceSettings getHitTestToleranceSettings() { return this; }

    @Override
    public IImageResourceLimitSettings getImageResourceLimitSettings()
    {
        return this;
    }

    @Override
    public IPanZoomSettings getPanZoomSettings()
    {
        return this;
    }

    @Override public IUnboundSettings getUnboundSettings() { return this; }

    /**
     * Java overload resolution on the value's static type picks which native applySetting runs:
     * passing 3 selects the int version and 3f the float version. The key is passed through
     * unchanged.
     */
    @Override
    public SettingsCode applySetting(String key, int value)
    {
        return mapSettingsCode(applySetting(_nativeHandle, key, value));
    }

    @Override
    public SettingsCode applySetting(String key, float value)
    {
        return mapSettingsCode(applySetting(_nativeHandle, key, value));
    }

    @Override
    public SettingsCode applySetting(String key, String value)
    {
        // A string value reaches the native string overload, and its result code is mapped the
        // same way as for the numeric overloads.
        return mapSettingsCode(applySetting(_nativeHandle, key, value));
    }

    /**
     * The Pair is created on the native side, and its two components are returned exactly as
     * native code fills them.
     */
    @Override
    public Pair<Float,Float> getDisplayPhysicalSizeInMillimeter()
    {
        return getDisplayPhysicalSizeInMillimeter(_nativeHandle);
    }

    @Override
    public Pair<Integer,Integer> getDisplayResolutionInPixel()
    {
        return getDisplayResolutionInPixel(_nativeHandle);
    }

    /**
     * Each gesture getter reads straight from native code on every call; nothing is cached in
     * Java.
     */
    @Override
    public boolean getAnnotationSingleGestureDetectionMode()
    {
        return getAnnotationSingleGestureDetectionMode(_nativeHandle);
    }

    @Override
    public boolean getEnableSingleTapCanvas()
    {
        return getEnableSingleTapCanvas(_nativeHandle);
    }

    @Override
    public boolean getEnableDoubleTapCanvas()
    {
        return getEnableDoubleTapCanvas(_nativeHandle);
    }

    @Override
    public boolean getEnableSingleTapAnnotation()
    {
        return getEnableSingleTapAnnotation(_nativeHandle);
    }

    @Override
    public int getDoubleTapDebounceTime()
    {
        return getDoubleTapDebounceTime(_nativeHandle);
    }

    @Override
    public float getTolerance()
    {
        return getTolerance(_nativeHandle);
    }

    @Override
    public int getMaximumMemoryUsage()
    {
        return getMaximumMemoryUsage(_nativeHandle);
    }

    @Override
    public int getMinimumTextureSize()
    {
        return getMinimumTextureSize(_nativeHandle);
    }

    @Override
    public int getMaximumTextureSize()
    {
        return getMaximumTextureSize(_nativeHandle);
    }

    @Override
    public boolean getUseSystemMaximumTextureSize()
    {
        return getUseSystemMaximumTextureSize(_nativeHandle);
    }

    @Override
    public Pair<Float, Float> getZoomRange()
    {
        return getZoomRange(_nativeHandle);
    }

    @Override
    public boolean getUnboundWorkspace()
    {
        return getUnboundWorkspace(_nativeHandle);
    }

    /**
     * Pan bounds and the per-page canvas size come back as PointF objects produced by the native
     * method.
     */
    @Override
    public PointF getMinimumPanCoordinate()
    {
        return getMinimumPanCoordinate(_nativeHandle);
    }

    @Override
    public PointF getMaximumPanCoordinate()
    {
        return getMaximumPanCoordinate(_nativeHandle);
    }

    @Override
    public PointF getCanvasSizePerPage()
    {
        return getCanvasSizePerPage(_nativeHandle);
    }

    @Override
    public int getNumberOfPages()
    {
        return getNumberOfPages(_nativeHandle);
    }

    @Override
    public float getFrictionDistancePastEdge()
    {
        return getFrictionDistancePastEdge(_nativeHandle);
    }

    @Override
    public boolean getUsePanAndZoomOptimization()
    {
        return getUsePanAndZoomOptimization(_nativeHandle);
    }

    /**
     * Any value outside 0 to 3, such as -1 or 4, falls through to UnknownError, so an unexpected
     * native code never raises an exception here.
     */
    private static SettingsCode mapSettingsCode(int settingsCode)
    {
        switch (settingsCode)
        {
            case 0:
                return SettingsCode.Successful;

            case 1:
                return SettingsCode.ValueOutOfRangeError;

            case 2:
                return SettingsCode.ValueTypeInvalidError;

            case 3:
                return SettingsCode.SettingNotFoundError;

            default:
                return SettingsCode.UnknownError;
        }
    }

    /**
     * No createNativeHandle is declared here; the handle always arrives through the constructor.
     */
    private static native void freeNativeHandle(long nativeHandle);
    private static native int applySetting(long nativeHandle, String key, int value);
    private static native int applySetting(long nativeHandle, String key, float value);
    private static native int applySetting(long nativeHandle, String key, String value);
    private static native Pair<Float,Float> getDisplayPhysicalSizeInMillimeter(long nativeHandle);
    private static native Pair<Integer,Integer> getDisplayResolutionInPixel(long nativeHandle);
    private static native boolean getAnnotationSingleGestureDetectionMode(long nativeHandle);
    private static native boolean getEnableSingleTapCanvas(long nativeHandle);
    private static native boolean getEnableDoubleTapCanvas(long nativeHandle);
    private static native boolean getEnableSingleTapAnnotation(long nativeHandle);
    private static native int getDoubleTapDebounceTime(long nativeHandle);
    private static native float getTolerance(long nativeHandle);
    private static native int getMaximumMemoryUsage(long nativeHandle);
    private static native int getMinimumTextureSize(long nativeHandle);
    private static native int getMaximumTextureSize(long nativeHandle);
    private static native boolean getUseSystemMaximumTextureSize(long nativeHandle);
    private static native Pair<Float, Float> getZoomRange(long nativeHandle);
    private static native boolean getUnboundWorkspace(long nativeHandle);
    private static native PointF getMinimumPanCoordinate(long nativeHandle);
    private static native PointF getMaximumPanCoordinate(long nativeHandle);
    private static native PointF getCanvasSizePerPage(long nativeHandle);
    private static native int getNumberOfPages(long nativeHandle);
    private static native float getFrictionDistancePastEdge(long nativeHandle);
    private static native boolean getUsePanAndZoomOptimization(long nativeHandle);

    /**
     * Zero once disposed; every native call passes this value as it stands.
     */
    private long _nativeHandle;
}
