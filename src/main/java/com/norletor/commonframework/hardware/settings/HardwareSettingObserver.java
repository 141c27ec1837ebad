/*
 * Mirrors one setting that a content provider exposes at a single URI. It keeps a cached decoded
 * value with its load time and writes changes back through the provider. Reads go through reload,
 * which queries the URI's "value" column and decodes it with the codec; when nothing comes back,
 * it keeps the previous value or falls back to the default. Writes encode the value and update the
 * column named by the URI's last path segment. register binds a context and resolver, subscribes
 * to change notifications if a listener is already set, and loads the initial value; unregister
 * drops the binding. The cached value, its timestamp and the optional max age together decide when
 * getValue queries again.
 */
package com.norletor.commonframework.hardware.settings;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * A content observer extension that is also a bridge for interacting with a hw setting.
 *
 * Exposes methods to read/write the setting without using Android API.
 *
 * How it works:
 *
 * Assume we have content://com.example.hardware/myparam URI to a string setting; you want to exchange
 * it with a String setting codec to a Java String and define a default value "Hello"
 * to use if not available.
 *
 * <code>
 * final HardwareSettingObserver<String> setting =
 *      new HardwareSettingObserver<>("com.example.hardware", "myparam", Codec.STRING)
 *          .withDefault("Hello")
 *          .register(context);
 *
 * // Getting the value
 * final String v = setting.getValue();
 *
 * // Setting a new value
 * setting.setValue("New Value");
 * </code>
 *
 * @param <T> type of the setting's value
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class HardwareSettingObserver<T> extends ContentObserver {

    private final Uri mUri;

    private OnChangeListener<T> mListener = null;

    private final Codec<T> mCodec;

    // True only when the resolver actually subscribed this observer, which register skips without
    // a listener, so unregister unsubscribes only in that case.
    private boolean mRegistered = false;

    private T mDefault = null;
    private T mValue = null;
    // Wall-clock millis of the last successful decode or write. Long.MIN_VALUE means not loaded,
    // which forces the next getValue to query.
    private long mAge = Long.MIN_VALUE;
    // Staleness limit in millis. Zero or a negative value, including the default -1, means a
    // loaded value is never reloaded automatically.
    private long mMaxAge = -1L;

    private Context mContext = null;
    // Non-null only between register and unregister. mResolver also serves as the registration
    // test for isRegistered, reload and setValue.
    private ContentResolver mResolver = null;

    public final LogWrapper Log = new LogWrapper();

    public static class OnChangeListener<V> {

        /**
         * Will be called when setting is changed.
         */
        @SuppressWarnings("WeakerAccess")
        public void onHardwareSettingChange(@SuppressWarnings("unused") HardwareSettingObserver<V> setting, @SuppressWarnings("unused") V newValue) {
        }
    }

    public HardwareSettingObserver(final Uri uri, final Codec<T> codec, final OnChangeListener<T> listener) {
        // Change callbacks from the resolver are dispatched on the main thread's looper, so
        // onChange and listener calls triggered by notifications run there.
        super(new Handler(Looper.getMainLooper()));
        mUri = uri;
        mCodec = codec;
        mListener = listener;
    }

    public HardwareSettingObserver(String authority, String path, final Codec<T> codec, final OnChangeListener<T> listener) {
        this(new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority).appendEncodedPath(path).build(), codec, listener);
    }

    public HardwareSettingObserver(String authority, String path, final Codec<T> codec) {
        this(new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority).appendEncodedPath(path).build(), codec, null);
    }

    public HardwareSettingObserver(final Uri uri, final Codec<T> codec) {
        this(uri, codec, null);
    }

    // Set this before register if provider change notifications should be subscribed. A listener
    // added afterwards hears only changes made through setValue, setInstantValue or direct
    // onChange calls.
    public HardwareSettingObserver withChangeListener(final OnChangeListener<T> listener) {
        mListener = listener;
        return this;
    }

    public HardwareSettingObserver withDefault(final T newDefault) {
        this.mDefault = newDefault;
        return this;
    }

    public HardwareSettingObserver withLogTag(final String logTag) {
        this.Log.withTag(logTag);
        return this;
    }

    public HardwareSettingObserver withLogPrefix(final String logPrefix) {
        this.Log.withPrefix(logPrefix);
        return this;
    }

    public HardwareSettingObserver withMinLogLevel(final int minLogLevel) {
        this.Log.withMinLogLevel(minLogLevel);
        return this;
    }

    public HardwareSettingObserver withMaxAge(long maxAge) {
        mMaxAge = maxAge;
        return this;
    }

    public boolean isReloadNecessary() {
        return isReloadNecessary(System.currentTimeMillis());
    }

    // Example: with max age 5000 and a load at 1000, now 6000 gives 6000 - 1000 >= 5000, so a
    // reload is due; at now 5999 the cached value is still used.
    public boolean isReloadNecessary(long now) {
        if (mAge < 0L) {
            // Value was not loaded yet; a reload is necessary to determine the current value
            return true;
        } else if (mMaxAge > 0L) {
            // A reload is necessary once the loaded value is older than the maximum age.
            return now - mAge >= mMaxAge;
        } else {
            return false;
        }
    }

    private String reload(final ContentResolver resolver) {

        String encoded = null;

        Log.d("reload: querying: " + mUri);
        // Asks for the name and value columns with no selection and reads only the first row.
        // Returns null when there is no cursor, no row, no value column or a null cell, and the
        // finally block closes the cursor in every case.
        final Cursor cursor = resolver.query(mUri, new String[]{ "name", "value" }, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    final int index = cursor.getColumnIndex("value");
                    if (index >= 0) {
                        encoded = cursor.getString(index);
                        if (encoded == null) {
                            Log.w("reload: column [value] at index [%d] returned null", index);
                        } else {
                            Log.d("reload: column [value] at index [%d] returned [%s]", index, encoded);
                        }
                    } else {
                        Log.e("reload: no column [value] defined for %s", mUri);
                    }
                } else {
                    Log.w("reload: cursor returned no results for %s", mUri);
                }
            } finally {
                cursor.close();
            }
        } else {
            Log.w("reload: no cursor returned for %s", mUri);
        }

        return encoded;
    }

    public HardwareSettingObserver reload() {

        // Without a resolver no query happens, so the cached value or the default is kept and the
        // age stays unset.
        String encoded = null;
        if (mResolver != null) {
            encoded = reload(mResolver);
        } else {
            Log.w("reload: not registered: %s", mUri);
        }

        // The age is reset first so that only a successful decode marks the value as loaded. If
        // the value is missing, or if decode throws, the next getValue queries again.
        mAge = Long.MIN_VALUE;
        if (encoded != null) {
            mValue = mCodec.decode(encoded);
            mAge = System.currentTimeMillis();
            Log.d("reload: string [%s] decoded to value: [%s]", encoded, mValue);
        } else {
            // A value decoded or set earlier takes precedence over the default when the provider
            // returns nothing.
            if (mValue == null) {
                Log.d("reload: no data to decode, using default: [%s]", mDefault);
                mValue = mDefault;
            } else {
                Log.d("reload: no data to decode, using existing value: [%s]", mValue);
            }
        }
        return this;
    }

    public HardwareSettingObserver reloadIfNecessary() {
        if (isReloadNecessary()) {
            reload();
        }
        return this;
    }

    public long getAge() {
        return getAge(System.currentTimeMillis());
    }

    public long getAge(long now) {
        // Returns -1 while nothing is loaded; otherwise returns the millis elapsed since the last
        // load or write.
        return mAge < 0L ? -1L : now - mAge;
    }

    public T getDefault() {
        return mDefault;
    }

    // Returns the cache as it is, which may be null before the first load.
    public T getValueWithoutReload() {
        return mValue;
    }

    public T getValue() {
        reloadIfNecessary();
        return mValue;
    }

    // Queries through the given context's resolver even when unregistered, then updates the cache
    // and age the same way reload does.
    public T getInstantValue(final Context context) {
        final ContentResolver resolver = context.getContentResolver();
        String encoded = null;
        if (resolver != null) {
            encoded = reload(resolver);
        } else {
            Log.w("getInstantValue: no content resolver from context");
        }

        mAge = Long.MIN_VALUE;
        if (encoded != null) {
            mValue = mCodec.decode(encoded);
            mAge = System.currentTimeMillis();
            Log.d("reload: string [%s] decoded to value: [%s]", encoded, mValue);
        } else {
            if (mValue == null) {
                Log.d("reload: no data to decode, using default: [%s]", mDefault);
                mValue = mDefault;
            } else {
                Log.d("reload: no data to decode, using existing value: [%s]", mValue);
            }
        }

        return mValue;
    }

    public Uri getUri() {
        return mUri;
    }

    public String getAuthority() {
        return mUri.getAuthority();
    }

    public String getPath() {
        return mUri.getPath();
    }

    public String getField() {
        return mUri.getLastPathSegment();
    }

    // Joins every path segment except the last, each re-encoded, after a leading slash. For
    // example, /ns/sub/field gives /ns/sub, and a one-segment path gives just /.
    public String getNamespace() {
        final List<String> parts = mUri.getPathSegments();
        final StringBuilder sb = new StringBuilder();
        sb.append('/');
        final int end = parts.size() - 1;
        for (int i = 0; i < end; i++) {
            if (i > 0) {
                sb.append('/');
            }
            sb.append(Uri.encode(parts.get(i)));
        }
        return sb.toString();
    }

    // The cache and age are updated before the provider write, so if update fails the new value
    // still remains cached. The listener is then told directly, not through the observer callback.
    private void update(final ContentResolver resolver, final T value) {
        mValue = value;
        mAge = System.currentTimeMillis();

        final String name = getField();
        final String encoded = mCodec.encode(value);
        Log.d("setValue: name: [%s], encoded: [%s]", name, encoded);

        // Updates the whole URI with no selection, storing the encoded value under the column
        // named by the last path segment.
        final ContentValues cv = new ContentValues();
        //noinspection ConstantConditions
        cv.put(name, encoded);
        resolver.update(mUri, cv, null, null);

        if (mListener != null) {
            Log.d("setValue: notify listener value: [%s]", value);
            //noinspection ConstantConditions
            mListener.onHardwareSettingChange(this, value);
        }
    }

    public void setValue(final T value) {
        // Equal values are skipped. While the cache is null, however, every call writes, including
        // a call with a null value.
        if (mValue != null && mValue.equals(value)) {
            Log.d("setValue: value is already: [%s]", value);
        } else {

            Log.d("setValue: new value: [%s]", value);

            // When unregistered, the value is kept only in memory and the listener is still
            // notified. With the default max age, getValue then keeps returning this local value
            // without querying.
            if (mResolver != null) {
                update(mResolver, value);
            } else {
                Log.w("setValue: not registered for %s", mUri);

                mValue = value;
                mAge = System.currentTimeMillis();

                if (mListener != null) {
                    Log.d("setValue: notify listener value: [%s]", value);
                    //noinspection ConstantConditions
                    mListener.onHardwareSettingChange(this, value);
                }
            }
        }
    }

    // Writes through the given context's resolver and always notifies the listener, without the
    // equality check or registration test that setValue uses.
    public void setInstantValue(final Context context, final T value) {
        Log.d("setInstantValue: new value: [%s]", value);
        mValue = value;
        mAge = System.currentTimeMillis();
        update(context.getContentResolver(), value);
    }

    public boolean isRegistered() {
        return mResolver != null;
    }

    @Override
    public boolean deliverSelfNotifications() {
        return false;
    }

    public HardwareSettingObserver register(Context context) {

        // Registering again with the same context does nothing, while registering with a different
        // context requires unregister first.
        if (context == null) {
            throw new IllegalArgumentException("Null context provided");
        } else if (mContext == context) {
            Log.d("register: already registered to same context");
            return this;
        } else if (mContext != null) {
            throw new IllegalStateException(
                "register: already registered with another context, unregister from it first");
        } else {

            Log.d("register: will register with new context");

            mContext = context;
            mResolver = mContext.getContentResolver();

            // The observer is subscribed only if a listener exists at this point. Either way, the
            // onChange(false) call that follows reloads the value and notifies any listener of the
            // initial value.
            if (mListener != null) {
                mResolver.registerContentObserver(mUri, false, this);
                mRegistered = true;
                Log.d("register: registered content observer");
            } else {
                // Change notifications only matter to a listener, so no content observer is registered without one.
                Log.d("register: not registering content observer for change notifications because no listener set");
            }
            // Loads the initial value.
            onChange(false);
            return this;
        }
    }

    public HardwareSettingObserver unregister() {
        if (mContext != null) {
            Log.d("unregister: will unregister from context");
            //noinspection ConstantConditions
            if (mRegistered) {
                mResolver.unregisterContentObserver(this);
                mRegistered = false;
                Log.d("unregister: unregistered content observer from change notifications");
            } else {
                Log.d("unregister: did not previous register for change notifications");
            }
            // The cached value is kept after unregister. Later reloads find no resolver and fall
            // back to it.
            mResolver = null;
            mContext = null;
        } else {
            Log.d("unregister: not registered");
        }
        return this;
    }

    @Override
    public void onChange(boolean selfChange) {
        // Reloads unconditionally, ignoring max age, and notifies the listener even when the
        // decoded value is unchanged.
        reload();
        if (mListener != null) {
            Log.d("onChange: notify listener value: [%s]", mValue);
            //noinspection ConstantConditions
            mListener.onHardwareSettingChange(this, mValue);
        }
    }

    public static HardwareSettingObserver<Boolean> createBooleanSettingObserver(
        String authority, String path, boolean defaultValue, OnChangeListener<Boolean> listener) {
        // Each factory pairs the matching typed codec with a boxed default. A reload that finds
        // nothing therefore falls back to that default whenever no value is cached yet.
        return new HardwareSettingObserver<>(authority, path, Codec.BOOLEAN, listener)
                .withDefault(defaultValue);
    }

    public static HardwareSettingObserver<Boolean> createBooleanSettingObserver(
        String authority, String path, boolean defaultValue) {
        return new HardwareSettingObserver<>(authority, path, Codec.BOOLEAN)
            .withDefault(defaultValue);
    }

    public static HardwareSettingObserver<Integer> createIntegerSettingObserver(
        String authority, String path, int defaultValue, OnChangeListener<Integer> listener) {
        return new HardwareSettingObserver<>(authority, path, Codec.INTEGER, listener)
            .withDefault(defaultValue);
    }

    public static HardwareSettingObserver<Integer> createIntegerSettingObserver(
            String authority, String path, int defaultValue) {
        return new HardwareSettingObserver<>(authority, path, Codec.INTEGER)
                .withDefault(defaultValue);
    }

    public static HardwareSettingObserver<Long> createLongSettingObserver(
        String authority, String path, long defaultValue, OnChangeListener<Long> listener) {
        return new HardwareSettingObserver<>(authority, path, Codec.LONG, listener)
            .withDefault(defaultValue);
    }

    public static HardwareSettingObserver<Long> createLongSettingObserver(
            String authority, String path, long defaultValue) {
        return new HardwareSettingObserver<>(authority, path, Codec.LONG)
                .withDefault(defaultValue);
    }

    public static HardwareSettingObserver<Float> createFloatSettingObserver(
        String authority, String path, float defaultValue, OnChangeListener<Float> listener) {
        return new HardwareSettingObserver<>(authority, path, Codec.FLOAT, listener)
            .withDefault(defaultValue);
    }

    public static HardwareSettingObserver<Float> createFloatSettingObserver(
            String authority, String path, float defaultValue) {
        return new HardwareSettingObserver<>(authority, path, Codec.FLOAT)
                .withDefault(defaultValue);
    }

    public static HardwareSettingObserver<Double> createDoubleSettingObserver(
        String authority, String path, double defaultValue, OnChangeListener<Double> listener) {
        return new HardwareSettingObserver<>(authority, path, Codec.DOUBLE, listener)
            .withDefault(defaultValue);
    }

    public static HardwareSettingObserver<Double> createDoubleSettingObserver(
            String authority, String path, double defaultValue) {
        return new HardwareSettingObserver<>(authority, path, Codec.DOUBLE)
                .withDefault(defaultValue);
    }

    public static HardwareSettingObserver<String> createStringSettingObserver(
        String authority, String path, String defaultValue, OnChangeListener<String> listener) {
        return new HardwareSettingObserver<>(authority, path, Codec.STRING, listener)
            .withDefault(defaultValue);
    }

    public static HardwareSettingObserver<String> createStringSettingObserver(
            String authority, String path, String defaultValue) {
        return new HardwareSettingObserver<>(authority, path, Codec.STRING)
                .withDefault(defaultValue);
    }
}
