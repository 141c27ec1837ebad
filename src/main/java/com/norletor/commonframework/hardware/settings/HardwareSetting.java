package com.norletor.commonframework.hardware.settings;

import android.content.Context;

/**
 * Encapsulates a persistently stored setting.
 *
 * This is a simple class that takes care of caching and persisting of the setting.
 * You must override readFromStorage and writeToStorage to fit your needs.
 *
 * @param <T> type of the setting's value
 */
public abstract class HardwareSetting<T> {

    private final String mName;
    private final Codec<T> mCodec;
    private final T mDefault;
    /**
     * May be null; every notification checks for that first.
     */
    OnChangeListener<T> mListener = null;

    /**
     * Becomes true only after a read succeeds, so a failed read is retried on the next getValue.
     */
    private boolean mLoaded = false;
    private T mValue = null;

    /**
     * The default does nothing; subclass it and override the callback to react to changes.
     */
    public static class OnChangeListener<V> {

        /**
         * Will be called when setting is changed.
         */
        @SuppressWarnings("WeakerAccess")
        public void onHardwareSettingChange(@SuppressWarnings("unused") HardwareSetting<V> setting, @SuppressWarnings("unused") V newValue) {
        }
    }

    /**
     * Will initialize a persistent setting.
     *
     * @param name The name of the setting.
     * @param codec The codec used for serialisation and deserialisation.
     * @param defaultValue Default value to use if setting can't be parsed or is not set
     * @param listener Listener notified upon setting change.
     */
    protected HardwareSetting(final String name, final Codec<T> codec, final T defaultValue, final OnChangeListener<T> listener) {
        mName = name;
        mCodec = codec;
        mDefault = defaultValue;
        mListener = listener;
    }

    /**
     * Will initialize a persistent setting.
     *
     * @param name The name of the setting.
     * @param codec The codec used for serialisation and deserialisation.
     * @param defaultValue Default value to use if setting can't be parsed or is not set
     */
    protected HardwareSetting(final String name, final Codec<T> codec, final T defaultValue) {
        this(name, codec, defaultValue, null);
    }

    /**
     * Returns the name of this setting.
     *
     * @return The name as provided in the constructor.
     */
    public String getName() {
        return mName;
    }

    /**
     * Returns the codec used for serialisation and deserialisation.
     *
     * @return The codec used for (de)serialisation
     */
    public Codec<T> getCodec() {
        return mCodec;
    }

    /**
     * Gets the default value returned if persisted stored value cannot be used.
     *
     * @return The default value provided in the constructor
     */
    public T getDefault() {
        return mDefault;
    }

    /**
     * An utility method to configure the listener fluently.
     *
     * @param listener The listener to set.
     * @return self reference to setting
     */
    public HardwareSetting withListener(final OnChangeListener<T> listener) {
        mListener = listener;
        return this;
    }

    /**
     * Gets the cached value or null if the setting was not loaded from source yet.
     *
     * @return the cached value. Can be null.
     */
    protected T getCachedValue() {
        return mValue;
    }

    /**
     * Returns the value of this setting.
     *
     * This method will try to load the value from storage until a read succeeds.
     * If reading fails, the default value is returned.
     *
     * @param context Context used to access storage
     * @return Returns the value of the setting or its default value.
     */
    public T getValue(final Context context) {
        // Will try to load only if needed.
        if(!mLoaded) {
            // If the read throws, the default is cached and returned, but mLoaded stays false, so
            // the next call reads storage again. A successful read that returns null counts as
            // loaded, and null is returned from then on.
            try {
                mValue = readFromStorage(context);
                mLoaded = true;
            } catch (Exception ex) {
                // Fallback to default value
                mValue = mDefault;
            }
        }
        return mValue;
    }

    /**
     * Sets a new value for this setting. If the value is different than the cached one, it will be
     * persisted to storage.
     *
     * @param context Context used to access storage.
     * @param value the new value of the setting
     */
    public void setValue(final Context context, final T value) {

        // Only write and notify if the value is changing.
        if(mValue == null || !mValue.equals(value)) {

            // A null cache always counts as a change, so the first set always writes. Setting a
            // value does not mark the setting loaded, so a later getValue can still replace this
            // cached value with what storage returns.
            mValue = value;

            // Persist the value to storage
            writeToStorage(context, value);

            // Notify listeners...
            if (mListener != null) {
                // The listener gets the value passed in, after writeToStorage has returned; if the
                // write throws, the cache already holds the new value and no one is notified.
                mListener.onHardwareSettingChange(this, value);
            }
        }
    }

    /**
     * Reads data from persisted store.
     *
     * @return Settings read from persisted store
     */
    protected abstract T readFromStorage(final Context context);

    /**
     * Writes value to persisted store.
     *
     * @param context Context used to access storage
     * @param value The value to write to store
     */
    protected abstract void writeToStorage(final Context context, final T value);
}
