/*
 * Gives read-only, path-based access to a board hardware description stored as JSON. The root
 * object is loaded lazily once from the first of two file locations that parses and carries a
 * non-empty "$id"; if neither does, an empty placeholder is cached, and every static getter goes
 * through that cached root. Dotted paths are resolved by JsonObject.select into a JsonValue, which
 * keeps its container plus key or index and converts on demand, falling back to the DEFAULT_*
 * constants. JsonArray wraps arrays for indexed access and iteration. The Legacy overloads consult
 * caller-supplied Legacy options only when the JSON lacks the value.
 */
package com.norletor.commonframework.hardware;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 读取和解析 /data/panelspecific/hw.json ，以获取有关板级特性信息
 */
@SuppressWarnings("WeakerAccess")
public final class Hardware {

    static final String TAG = "HardwareJson";
    /**
     * Cached result of root(), guarded by its synchronized lock; null only until the first call,
     * after which it is never replaced, so a file that appears or changes later is not seen by
     * this process.
     */
    private static JsonObject root;

    /**
     * Fallbacks returned when a value is missing, not convertible, or no Legacy option matches;
     * the double default is NaN, so callers can tell a missing number from a stored zero with
     * Double.isNaN.
     */
    public static final int DEFAULT_INT = 0;
    public static final boolean DEFAULT_BOOL = false;
    public static final double DEFAULT_DOUBLE = Double.NaN;
    public static final String DEFAULT_STRING = null;


    /**
     * Synchronized so concurrent first calls parse at most once. The /data copy takes priority
     * over the /vendor copy; if neither yields a valid object, the empty JsonObject is cached,
     * whose isNull() is true, so every lookup returns the NULL value and callers get defaults
     * rather than exceptions.
     */
    @Nonnull
    public synchronized static JsonObject root() {
        if (root == null) {
            JsonObject obj = parseFile("/data/panelspecific/hw.json");
            if (obj != null) {
                root = obj;
            } else {
                obj = parseFile("/vendor/panelspecific/hw.json");
                if (obj != null) {
                    root = obj;
                } else {
                    root = new JsonObject();
                }
            }
        }
        return root;
    }

    /**
     * Reads the whole file as UTF-8 text, parses it as one JSON object and wraps it. Returns null
     * when the file is missing, unreadable, not valid JSON, or has an absent or empty "$id"; each
     * case is logged rather than thrown, which lets root() move on to the next location.
     */
    @Nullable
    public static JsonObject parseFile(String fname) {
        JSONObject obj = null;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(fname), StandardCharsets.UTF_8));
            StringBuilder buffer = new StringBuilder();
            String line;
            while((line = reader.readLine()) != null) {
                // Line breaks are put back because readLine strips them; the parser treats them as
                // whitespace.
                buffer.append(line).append('\n');
            }
            obj = new JSONObject(buffer.toString());
            if (obj.optString("$id", "").isEmpty()) {
                Log.w(TAG, String.format(Locale.ROOT, "File %s exists but contains no non-empty $id string value", fname));
                // The early return still runs the finally block, so the reader is closed on this
                // path too.
                return null;
            }
        } catch (JSONException json) {
            Log.e(TAG, String.format(Locale.ROOT, "Parse exception: %s", fname), json);
        } catch (FileNotFoundException fnf) {
            Log.w(TAG, String.format(Locale.ROOT, "File not found: %s", fname), fnf);
        } catch (IOException io) {
            Log.e(TAG, String.format(Locale.ROOT, "I/O error while reading %s", fname), io);
        } finally {
            // reader stays null when the FileInputStream constructor throws, for example for a
            // missing file, so there is nothing to close; a failure while closing is ignored
            // because the content is already read or abandoned.
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignore) {
                }
            }
        }
        // obj is non-null here only when parsing succeeded and the $id check passed, since it is
        // assigned after the read loop and the rejection path returns early.
        return obj == null ? null : new JsonObject(obj);
    }

    /**
     * Returns null both when the path is absent and when the value cannot be rendered as a string.
     */
    @Nullable
    public static String stringValue(@Nullable String path) {
        return root().select(path).asString();
    }

    /**
     * A path that exists in the JSON wins, even if its value cannot be converted; only when select
     * finds nothing are the Legacy options asked in order. Example: with no "a.b" key,
     * first.matches() false and other[0].matches() true, the result is other[0].stringValue().
     */
    @Nullable
    public static String stringValue(@Nullable String path, @Nonnull Legacy first, Legacy... other) {
        final JsonValue value = root().select(path);
        if (!value.isNull()) {
            return value.asString();
        }
        if (first.matches())
            return first.stringValue();
        for (Legacy opt : other) {
            if (opt.matches())
                return opt.stringValue();
        }
        return DEFAULT_STRING;
    }

    /**
     * Same lookup as stringValue, but a null result becomes the empty string.
     */
    @Nonnull
    public static String nonNullStringValue(@Nullable String path) {
        return root().select(path).asNonNullString();
    }

    /**
     * Same order as the nullable overload; the break keeps the first matching option, and a null
     * from the JSON or from that option still becomes "".
     */
    @Nonnull
    public static String nonNullStringValue(@Nullable String path, @Nonnull Legacy first, Legacy... other) {
        final JsonValue value = root().select(path);
        String str = null;
        if (!value.isNull()) {
            str = value.asString();
        } else if (first.matches()) {
            str = first.stringValue();
        } else for (Legacy opt : other) {
            if (opt.matches()) {
                str = opt.stringValue();
                break;
            }
        }
        return str != null? str: "";
    }

    /**
     * Absent or non-numeric values give DEFAULT_INT, so a result of 0 cannot be told apart from a
     * stored 0.
     */
    public static int intValue(@Nullable String path) {
        return root().select(path).asInt();
    }

    /**
     * JSON first, then the first Legacy option whose matches() is true, then DEFAULT_INT.
     */
    public static int intValue(@Nullable String path, @Nonnull Legacy first, Legacy... other) {
        final JsonValue value = root().select(path);
        if (!value.isNull()) {
            return value.asInt();
        }
        if (first.matches())
            return first.intValue();
        for (Legacy opt : other)
            if (opt.matches())
                return opt.intValue();
        return DEFAULT_INT;
    }

    /**
     * Absent or non-numeric values give NaN.
     */
    public static double doubleValue(@Nullable String path) {
        return root().select(path).asDouble();
    }

    public static double doubleValue(@Nullable String path, @Nonnull Legacy first, Legacy... other) {
        final JsonValue value = root().select(path);
        if (!value.isNull()) {
            return value.asDouble();
        }
        if (first.matches())
            return first.doubleValue();
        for (Legacy opt: other)
            if (opt.matches())
                return opt.doubleValue();
        return DEFAULT_DOUBLE;
    }

    /**
     * Absent values or values not readable as a boolean give false.
     */
    public static boolean boolValue(@Nullable String path) {
        return root().select(path).asBool();
    }

    public static boolean boolValue(@Nullable String path, @Nonnull Legacy first, Legacy... other) {
        final JsonValue value = root().select(path);
        if (!value.isNull()) {
            return value.asBool();
        }
        if (first.matches())
            return first.boolValue();
        for (Legacy opt : other)
            if (opt.matches())
                return opt.boolValue();
        return DEFAULT_BOOL;
    }

    /**
     * Never null: absent or non-object values give JsonObject.NULL, which can still be selected
     * from and yields NULL values.
     */
    @Nonnull
    public static JsonObject objectValue(@Nullable String path) {
        return root().select(path).asObject();
    }

    /**
     * Never null: absent or non-array values give JsonArray.NULL, which has length 0 and iterates
     * nothing.
     */
    @Nonnull
    public static JsonArray arrayValue(@Nullable String path) {
        return root().select(path).asArray();
    }

    /**
     * Gives the raw slot for callers that need type checks, isDefined or asVector.
     */
    @Nonnull
    public static JsonValue value(@Nullable String path) {
        return root().select(path);
    }

    /**
     * Thin wrapper around an optional JSONObject; a wrapper with a null obj stands for "no object"
     * and answers every query with an empty or NULL result instead of throwing.
     */
    @SuppressWarnings("WeakerAccess")
    public static final class JsonObject {

        /**
         * Shared empty wrapper returned wherever an object is absent; compare with isNull() rather
         * than identity, since root() caches a separate empty instance.
         */
        @SuppressWarnings("WeakerAccess")
        public final static JsonObject NULL = new JsonObject();

        @Nullable
        public final JSONObject obj;

        JsonObject() {
            this.obj = null;
        }

        JsonObject(@Nullable JSONObject obj) {
            this.obj = obj;
        }

        public boolean isNull() {
            return obj == null || obj.equals(null);
        }

        /**
         * Empty wrappers all hash to 0, which keeps hashCode consistent with equals treating every
         * empty wrapper as equal.
         */
        @Override
        public int hashCode() {
            return obj != null? obj.hashCode(): 0;
        }

        @Override
        public boolean equals(@Nullable Object other) {
            // this.isNull() == true is equal to any other JsonObject that isNull() == true
            // this.isNull() == false == other.isNull();
            if (other instanceof JsonObject) {
                JsonObject that = (JsonObject)other;
                if (this.isNull()) {
                    return that.isNull();
                } else if (that.isNull()) {
                    return false;
                } else {
                    return this.obj.equals(that.obj);
                }
            } else if (other instanceof JSONObject) {
                JSONObject that = (JSONObject)other;
                if (this.isNull()) {
                    return JSONObject.NULL.equals(that);
                } else if (JSONObject.NULL.equals(that)) {
                    return false;
                } else {
                    return this.obj.equals(that);
                }
            } else {
                // Any other type matches only when it is a Java null and this wrapper is empty.
                return this.isNull() && other == null;
            }
        }

        @Nonnull
        @Override
        public String toString() {
            // An empty wrapper prints as the JSON literal null.
            return !isNull()? obj.toString(): "null";
        }

        /**
         * Walks a dotted path such as "panel.size.width": every segment except the last must name
         * a nested object, reached with optJSONObject, and the last must be a key present in the
         * object reached. A missing or non-object intermediate segment makes obj null and yields
         * JsonValue.NULL. The result refers to the parent object and final key, so a key present
         * with a JSON null value still gives a non-NULL JsonValue.
         */
        @Nonnull
        public JsonValue select(@Nullable String path) {
            if (path == null || path.isEmpty()) {
                return JsonValue.NULL;
            } else if (isNull()) {
                return JsonValue.NULL;
            } else {
                final String[] names = path.split("\\.");
                JSONObject obj = this.obj;
                int index = 0;
                // For a one-segment path the loop body does not run and the key is looked up in
                // this object itself.
                while (obj != null && index < names.length - 1) {
                    obj = obj.optJSONObject(names[index]);
                    index += 1;
                }
                if (obj == null || !obj.has(names[names.length - 1])) {
                    return JsonValue.NULL;
                } else {
                    return new JsonValue(obj, names[names.length - 1]);
                }
            }
        }

        /**
         * Collects the key names into a new list, so callers may modify it; empty for an empty
         * wrapper, with order following the JSONObject's key iterator.
         */
        @Nonnull
        public List<String> properties() {
            final List<String> result = new ArrayList<>();
            if (!isNull()) {
                final Iterator iter = this.obj.keys();
                while (iter.hasNext()) {
                    result.add((String) iter.next());
                }
            }
            return result;
        }
    }

    /**
     * Reference to one slot in a JSON container: either a parent object plus key, or an array plus
     * index. The content is read from the container on every call, and the conversions fall back
     * to the DEFAULT_* constants.
     */
    @SuppressWarnings("WeakerAccess")
    public static final class JsonValue {

        /**
         * Sentinel with neither container; select, asObject-style lookups and the Hardware getters
         * return it for anything not found.
         */
        @SuppressWarnings("WeakerAccess")
        public final static JsonValue NULL = new JsonValue();

        @Nullable
        public final JSONObject obj;
        @Nullable
        public final String key;
        @Nullable
        public final JSONArray arr;
        /**
         * -1 for object slots and the sentinel; set only by the array constructor.
         */
        public final int index;

        JsonValue() {
            this.obj = null;
            this.key = null;
            this.arr = null;
            this.index = -1;
        }

        JsonValue(@Nonnull JSONObject obj, @Nonnull String key) {
            this.obj = obj;
            this.key = key;
            this.arr = null;
            this.index = -1;
        }

        JsonValue(@Nonnull JSONArray arr, int index) {
            this.arr = arr;
            this.index = index;
            this.obj = null;
            this.key = null;
        }

        /**
         * Combines container, key and array index with XOR; the sentinel hashes to 0.
         */
        @Override
        public int hashCode() {
            int result = this.obj != null ? this.obj.hashCode() : 0;
            if (this.key != null)
                result ^= this.key.hashCode();
            if (this.arr != null) {
                result ^= this.arr.hashCode() ^ this.index;
            }
            return result;
        }

        /**
         * True only for the sentinel form with neither container, since JSONObject.NULL.equals
         * treats a Java null as equal; a slot holding a JSON null is not isNull().
         */
        public boolean isNull() {
            return JSONObject.NULL.equals(this.obj) && this.arr == null;
        }

        /**
         * Unlike isNull, checks that the slot exists right now: the key is present in the parent,
         * or the index is below the array's current length.
         */
        public boolean isDefined() {
            if (!JSONObject.NULL.equals(obj)) {
                return obj.has(key);
            } else if (arr != null){
                return index < arr.length();
            } else {
                return false;
            }
        }

        /**
         * Raw stored value, or null when the slot is absent or this is the sentinel.
         */
        @Nullable
        public Object content() {
            if (!JSONObject.NULL.equals(obj)) {
                return obj.opt(key);
            } else if (arr != null){
                return arr.opt(index);
            } else {
                return null;
            }
        }

        public boolean isBool() {
            return content() instanceof Boolean;
        }

        /**
         * A Long counts only when it fits in 32 bits, so 3000000000L is not an int.
         */
        public boolean isInt() {
            final Object value = content();
            return value instanceof Integer || value instanceof Short || isIntegerLong(value);
        }

        private static boolean isIntegerLong(Object value) {
            return value instanceof Long && ((Long)value) >= Integer.MIN_VALUE && ((Long)value) <= Integer.MAX_VALUE;
        }

        public boolean isDouble() {
            final Object value = content();
            return value instanceof Double || value instanceof Float || value instanceof Long;
        }

        public boolean isNumber() {
            final Object value = content();
            return value instanceof Integer || value instanceof Double || value instanceof Short || value instanceof Long || value instanceof Float;
        }

        public boolean isString() {
            final Object value = content();
            return value instanceof CharSequence || value instanceof Character;
        }

        /**
         * Also accepts strings that Double.valueOf can parse, such as "1.5" or "1e3"; an absent
         * slot gives null from asString and so false.
         */
        public boolean isNumeric() {
            if (isNumber()) {
                return true;
            } else try {
                final String stringValue = this.asString();
                if (stringValue == null) {
                    return false;
                }
                Double.valueOf(stringValue);
                return true;
            } catch (NumberFormatException ignore) {
                return false;
            }
        }

        /**
         * optJSONObject returns null for a missing or non-object value, which
         * JSONObject.NULL.equals matches, so the result is false in that case.
         */
        public boolean isObject() {
            if (obj != null) {
                return !JSONObject.NULL.equals(obj.optJSONObject(key));
            } else if (arr != null) {
                return !JSONObject.NULL.equals(arr.optJSONObject(index));
            } else {
                return false;
            }
        }

        public boolean isArray() {
            if (obj != null) {
                return obj.optJSONArray(key) != null;
            } else if (arr != null) {
                return arr.optJSONArray(index) != null;
            } else {
                return false;
            }
        }

        /**
         * The opt accessors return DEFAULT_BOOL when the slot is absent or cannot be read as a
         * boolean.
         */
        public boolean asBool() {
            if (obj != null) {
                return obj.optBoolean(key, DEFAULT_BOOL);
            } else if (arr != null) {
                return arr.optBoolean(index, DEFAULT_BOOL);
            } else {
                return DEFAULT_BOOL;
            }
        }

        /**
         * Uses isDefined, so the sentinel or a slot whose key is no longer present falls through
         * to the Legacy options in order, then to DEFAULT_BOOL.
         */
        public boolean asBool(@Nonnull Legacy first, final Legacy... other) {
            if (this.isDefined()) {
                return this.asBool();
            } else if (first.matches()) {
                return first.boolValue();
            } else for (Legacy legacy: other) {
                if (legacy.matches())
                    return legacy.boolValue();
            }
            return DEFAULT_BOOL;
        }

        /**
         * The opt accessors return DEFAULT_INT when the slot is absent or not numeric.
         */
        public int asInt() {
            if (obj != null) {
                return obj.optInt(key, DEFAULT_INT);
            } else if (arr != null) {
                return arr.optInt(index, DEFAULT_INT);
            } else {
                return DEFAULT_INT;
            }
        }

        /**
         * Same fallback order as asBool with Legacy options, ending at DEFAULT_INT.
         */
        public int asInt(@Nonnull Legacy first, final Legacy... other) {
            if (this.isDefined()) {
                return this.asInt();
            } else if (first.matches()) {
                return first.intValue();
            } else for (Legacy legacy: other) {
                if (legacy.matches())
                    return legacy.intValue();
            }
            return DEFAULT_INT;
        }

        /**
         * The opt accessors return NaN when the slot is absent or not numeric.
         */
        public double asDouble() {
            if (obj != null) {
                return obj.optDouble(key, DEFAULT_DOUBLE);
            } else if (arr != null) {
                return arr.optDouble(index, DEFAULT_DOUBLE);
            } else {
                return DEFAULT_DOUBLE;
            }
        }

        public double asDouble(@Nonnull Legacy first, final Legacy... other) {
            if (this.isDefined()) {
                return this.asDouble();
            } else if (first.matches()) {
                return first.doubleValue();
            } else for (Legacy legacy: other) {
                if (legacy.matches())
                    return legacy.doubleValue();
            }
            return DEFAULT_DOUBLE;
        }

        /**
         * The sentinel returns null first; otherwise optString is called with a null fallback, so
         * an absent slot also gives null.
         */
        @Nullable
        public String asString() {
            if (this.isNull()) {
                return DEFAULT_STRING;
            } else if (obj != null) {
                return obj.optString(key, DEFAULT_STRING);
            } else if (arr != null) {
                return arr.optString(index, DEFAULT_STRING);
            } else {
                return DEFAULT_STRING;
            }
        }

        @Nullable
        public String asString(@Nonnull Legacy first, final Legacy... other) {
            if (this.isDefined()) {
                return this.asString();
            } else if (first.matches()) {
                return first.stringValue();
            } else for (Legacy legacy: other) {
                if (legacy.matches())
                    return legacy.stringValue();
            }
            return DEFAULT_STRING;
        }

        /**
         * Maps the null from asString to "", so callers can use the result without a null check.
         */
        @Nonnull
        public String asNonNullString() {
            final String result = this.asString();
            return result != null? result: "";
        }

        /**
         * The break keeps the first matching option; a null from that option still becomes "".
         */
        @Nonnull
        public String asNonNullString(@Nonnull Legacy first, final Legacy... other) {
            String result = null;
            if (this.isDefined()) {
                result = this.asNonNullString();
            } else if (first.matches()) {
                result = first.stringValue();
            } else for (Legacy legacy: other) {
                if (legacy.matches()) {
                    result = legacy.stringValue();
                    break;
                }
            }
            return result != null? result: "";
        }

        /**
         * Returns JsonObject.NULL for the sentinel and for any slot not holding an object, because
         * optJSONObject gives null there and JSONObject.NULL.equals matches it.
         */
        @Nonnull
        public JsonObject asObject() {
            if (isNull()) {
                return JsonObject.NULL;
            } else {
                JSONObject result = null;
                if (obj != null) {
                    result = obj.optJSONObject(key);
                } else if (arr != null) {
                    result = arr.optJSONObject(index);
                }
                if (JSONObject.NULL.equals(result)) {
                    return JsonObject.NULL;
                } else {
                    return new JsonObject(result);
                }
            }
        }

        /**
         * Returns JsonArray.NULL for the sentinel and for any slot not holding an array.
         */
        @Nonnull
        public JsonArray asArray() {
            if (isNull()) {
                return JsonArray.NULL;
            } else {
                JSONArray result = null;
                if (obj != null) {
                    result = obj.optJSONArray(key);
                } else if (arr != null) {
                    result = arr.optJSONArray(index);
                }
                if (result == null) {
                    return JsonArray.NULL;
                } else {
                    return new JsonArray(result);
                }
            }
        }

        /**
         * Like asArray, but a single non-array value is wrapped into a new one-element array:
         * "ids": 7 gives [7], while "ids": [7, 8] is returned as is. The one-element array is
         * built fresh, so writing to it leaves the document unchanged.
         */
        @Nonnull
        public JsonArray asVector() {
            if (isNull()) {
                return JsonArray.NULL;
            } else {
                JSONArray result = null;
                if (obj != null) {
                    result = obj.optJSONArray(key);
                } else if (arr != null) {
                    result = arr.optJSONArray(index);
                }
                if (result == null) {
                    // ok. this looks like a vector, but it might have just one result
                    try {
                        // Presence is checked first so an absent slot leaves result null and
                        // yields JsonArray.NULL rather than a one-element array.
                        if (obj != null && obj.has(key)) {
                            // there's a value at key
                            result = new JSONArray().put(obj.get(key));
                        } else if (arr != null && index < arr.length()) {
                            // there's a value at arr[index]
                            result = new JSONArray().put(arr.get(index));
                        }
                    } catch (JSONException ignore) {
                        return JsonArray.NULL;
                    }
                }
                if (result == null) {
                    return JsonArray.NULL;
                } else {
                    return new JsonArray(result);
                }
            }
        }
    }

    /**
     * Wrapper around an optional JSONArray; a null arr behaves as an empty array for length,
     * isEmpty and iteration.
     */
    @SuppressWarnings("WeakerAccess")
    public static final class JsonArray implements Iterable<JsonValue> {

        @SuppressWarnings("WeakerAccess")
        public final static JsonArray NULL = new JsonArray();

        @Nullable
        public final JSONArray arr;

        JsonArray() {
            this.arr = null;
        }

        JsonArray(@Nullable JSONArray arr) {
            this.arr = arr;
        }

        public boolean isEmpty() {
            return this.arr == null || this.arr.length() == 0;
        }

        public int length() {
            return this.arr != null? this.arr.length(): 0;
        }

        /**
         * Returns Java null, not JsonValue.NULL, for an empty wrapper or an index outside
         * 0..length-1, so callers must check the result.
         */
        @Nullable
        public JsonValue get(int index) {
            if (this.arr == null || index < 0 || index >= this.arr.length()) {
                return null;
            } else {
                return new JsonValue(this.arr, index);
            }
        }

        @Nonnull
        @Override
        public Iterator<JsonValue> iterator() {
            return new MyIterator();
        }

        /**
         * size is read once when the iterator is created, so iteration covers the length at that
         * moment; remove is not supported.
         */
        private class MyIterator implements Iterator<JsonValue> {

            private int index = 0;
            private final int size = JsonArray.this.length();

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean hasNext() {
                return index < size;
            }

            @Nonnull
            @Override
            public JsonValue next() {
                if (index >= size)
                    throw new NoSuchElementException();
                final JsonValue value = JsonArray.this.get(index);
                index += 1;
                return value;
            }
        }

        /**
         * Views the array as objects: each element goes through asObject, so non-object elements
         * come out as JsonObject.NULL rather than being skipped. The returned Iterable can be
         * iterated more than once.
         */
        @Nonnull
        public Iterable<JsonObject> objects() {
            return new ObjectIterator(this);
        }

        /**
         * Serves as Iterable or Iterator depending on the constructor used: built from an
         * Iterable, only iterator() works and returns a fresh instance over a new underlying
         * iterator; built from an Iterator, only hasNext and next work. Calling the other side
         * throws IllegalStateException.
         */
        private static class ObjectIterator implements Iterable<JsonObject>, Iterator<JsonObject> {

            @Nullable
            private final Iterable<JsonValue> able;

            @Nullable
            private final Iterator<JsonValue> iter;

            ObjectIterator(@Nullable Iterable<JsonValue> able) {
                this.able = able;
                this.iter = null;
            }

            /**
             * The overload is chosen by static type: objects() passes the JsonArray as an
             * Iterable, and iterator() passes able.iterator() as an Iterator.
             */
            ObjectIterator(@Nullable Iterator<JsonValue> iter) {
                this.iter = iter;
                this.able = null;
            }

            @Nonnull
            @Override
            public Iterator<JsonObject> iterator() {
                if (able == null)
                    throw new IllegalStateException("Iterator is not iterable");
                else
                    return new ObjectIterator(able.iterator());
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean hasNext() {
                if (iter == null)
                    throw new IllegalStateException("Iterable is not an iterator");
                else
                    return iter.hasNext();
            }

            @Nonnull
            @Override
            public JsonObject next() {
                if (iter == null)
                    throw new IllegalStateException("Iterable is not an iterator");
                else
                    return iter.next().asObject();
            }
        }
    }
}
