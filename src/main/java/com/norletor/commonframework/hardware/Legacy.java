/*
 * Holds one setting value together with a flag that says whether it applies to the current device
 * model, and converts that untyped value on demand to boolean, int, double, string, JSON object or
 * JSON array. Instances come only from the static factories. Each model factory compares the given
 * model name against one fixed name, while fallback always applies. Each typed accessor returns a
 * fixed default for null, unsupported types or unparsable text instead of throwing, so callers can
 * read a value in whichever type they need.
 */
package com.norletor.commonframework.hardware;

import android.util.Log;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Wraps a value that will be used by an application. Basically, deals with castings and default values.
 */
public final class Legacy {

    /**
     * Indicates if this value is applicable to your device model.
     */
    private final boolean matches;

    /**
     * The value of this setting.
     */
    @Nullable
    private final Object value;

    public boolean matches() {
        return matches;
    }

    @Nullable
    public Object value() {
        return value;
    }

    /**
     * Numbers are true unless they are zero or NaN. Text is false only when empty or, ignoring
     * case, equal to "false", "0" or "no". Any other non-null type, such as a JSON object, counts
     * as true.
     */
    public boolean boolValue() {
        if (value == null) {
            return false;
        } else if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof Number) {
            final double d = ((Number) value).doubleValue();
            return d != 0 && !Double.isNaN(d);
        } else if (value instanceof CharSequence) {
            final String s = value.toString();
            return !(s.isEmpty() || s.equalsIgnoreCase("false") || s.equalsIgnoreCase("0") || s.equalsIgnoreCase("no"));
        }
        return true;
    }

    public int intValue() {
        if (value == null) {
            return 0;
        } else if (value instanceof Integer || value instanceof Short) {
            return ((Number) value).intValue();
        } else if (value instanceof Long) {
            // Long values outside int range clamp instead of wrapping, so 3000000000L returns
            // Integer.MAX_VALUE rather than a negative number.
            final long l = (Long) value;
            if (l < Integer.MIN_VALUE) {
                return Integer.MIN_VALUE;
            } else if (l > Integer.MAX_VALUE) {
                return Integer.MAX_VALUE;
            } else {
                return (int) l;
            }
        } else if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        } else if (value instanceof Number) {
            // Covers Float, Double, Byte and other Number types. The Java cast truncates toward
            // zero and turns NaN into 0, so 2.9 gives 2 and -2.9 gives -2.
            final double d = ((Number) value).doubleValue();
            if (d < Integer.MIN_VALUE - 1.0) {
                return Integer.MIN_VALUE;
            } else if (d > Integer.MAX_VALUE + 1.0) {
                return Integer.MAX_VALUE;
            } else {
                return (int) d;
            }
        } else if (value instanceof CharSequence) {
            final String s = value.toString();
            if (s.isEmpty()) {
                return 0;
            } else {
                try {
                    // Only plain decimal integers parse. Text such as "1.5", " 7" or "abc" falls
                    // through to the final return 0.
                    return Integer.parseInt(s);
                } catch (NumberFormatException ignored) {}
            }
        }
        return 0;
    }

    /**
     * NaN, not 0, marks a missing or unparsable value, so callers should test the result with
     * Double.isNaN.
     */
    public double doubleValue() {
        if (value == null) {
            return Double.NaN;
        } else if (value instanceof Number) {
            return ((Number) value).doubleValue();
        } else if (value instanceof CharSequence) {
            final String s = value.toString();
            if (s.isEmpty()) {
                return Double.NaN;
            } else {
                try {
                    return Double.parseDouble(s);
                } catch (NumberFormatException ignored) {}
            }
        }
        return Double.NaN;
    }

    @Nullable
    public String stringValue() {
        return value != null ? value.toString() : Hardware.DEFAULT_STRING;
    }

    @Nonnull
    public String nonNullStringValue() {
        // Handles both a null value and a toString that returns null by falling back to the empty
        // string.
        final String s = value != null ? value.toString() : null;
        return s != null ? s : "";
    }

    @Nonnull
    public Hardware.JsonObject objectValue() {
        if (value instanceof Hardware.JsonObject) {
            return (Hardware.JsonObject) value;
        } else {
            return Hardware.JsonObject.NULL;
        }
    }

    @Nonnull
    public Hardware.JsonArray arrayValue() {
        if (value instanceof Hardware.JsonArray) {
            return (Hardware.JsonArray) value;
        } else if (value != null && value.getClass().isArray()) {
            try {
                return new Hardware.JsonArray(new JSONArray(value));
            } catch (JSONException o) {
                Log.e("HardwareJson", "Can't cast object as array", o);
                return Hardware.JsonArray.NULL;
            }
        } else {
            return Hardware.JsonArray.NULL;
        }
    }

    private Legacy(boolean matches, @Nullable final Object value) {
        this.matches = matches;
        this.value = value;
    }

    @Nonnull
    public static Legacy am40(@Nullable final Object value, @Nonnull final String deviceModel) {
        // Matching is exact and case-sensitive on the model string. The value is stored either
        // way, so callers check matches() to decide whether to use it.
        return new Legacy("AM40".equals(deviceModel), value);
    }

    @Nonnull
    public static Legacy bsq(@Nullable final Object value, @Nonnull final String deviceModel) {
        return new Legacy("pitaya".equals(deviceModel), value);
    }

    /**
     * @param value The value to return
     * @param deviceModel Expected device model type to apply. Only iQV811 matches.
     * @return An instance of the setting to query.
     */
    @Nonnull
    public static Legacy dragon(@Nullable final Object value, @Nonnull final String deviceModel) {
        return new Legacy("iQV811".equals(deviceModel), value);
    }

    @Nonnull
    public static Legacy fallback(@Nullable final Object value) {
        // Used when no model-specific entry applies; matches() is always true.
        return new Legacy(true, value);
    }
}
