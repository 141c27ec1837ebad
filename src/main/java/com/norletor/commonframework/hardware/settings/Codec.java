/*
 * Pairs one shared encode, which writes any non-null value through String.valueOf, with a decode
 * for each value type. Every number decoder trims surrounding whitespace and returns null on a
 * failed parse, so null means there is no usable stored value.
 */
package com.norletor.commonframework.hardware.settings;

/**
 * Turns a setting's value into the text a settings provider stores, and back. Text that does not
 * parse decodes to null.
 *
 * @param <T> type of the setting's value
 */
public abstract class Codec<T> {

    /**
     * Null stays null; any other value is written as its text.
     */
    public String encode(T value) {
        return value == null ? null : String.valueOf(value);
    }

    public abstract T decode(String encoded);

    public static final Codec<Boolean> BOOLEAN = new Codec<Boolean>() {
        @Override
        public Boolean decode(String encoded) {
            // Only the words true or false, in any letter case, count; text such as "1" or "yes",
            // or null, decodes to null rather than to false as Boolean.parseBoolean would give.
            if ("true".equalsIgnoreCase(encoded)) {
                return Boolean.TRUE;
            } else if ("false".equalsIgnoreCase(encoded)) {
                return Boolean.FALSE;
            }
            return null;
        }
    };

    public static final Codec<Integer> INTEGER = new Codec<Integer>() {
        @Override
        public Integer decode(String encoded) {
            try {
                // A null input throws NullPointerException at trim, and the RuntimeException catch
                // turns that into null, just as it does for bad text such as "12a" or an
                // out-of-range "3000000000".
                return Integer.valueOf(encoded.trim());
            } catch (RuntimeException e) {
                return null;
            }
        }
    };

    public static final Codec<Long> LONG = new Codec<Long>() {
        @Override
        public Long decode(String encoded) {
            try {
                return Long.valueOf(encoded.trim());
            } catch (RuntimeException e) {
                return null;
            }
        }
    };

    public static final Codec<Float> FLOAT = new Codec<Float>() {
        @Override
        public Float decode(String encoded) {
            // Float.valueOf also accepts forms such as "NaN", "Infinity" or "1e3", so these decode
            // to values rather than to null.
            try {
                return Float.valueOf(encoded.trim());
            } catch (RuntimeException e) {
                return null;
            }
        }
    };

    public static final Codec<Double> DOUBLE = new Codec<Double>() {
        @Override
        public Double decode(String encoded) {
            try {
                return Double.valueOf(encoded.trim());
            } catch (RuntimeException e) {
                return null;
            }
        }
    };

    public static final Codec<String> STRING = new Codec<String>() {
        @Override
        public String decode(String encoded) {
            // Text is handed back unchanged, so encode followed by decode returns the same string,
            // including null.
            return encoded;
        }
    };
}
