package com.norletor.kapp.util;

import android.os.Build;

/**
 * This class provides a lightweight Assert capability. A failed assertion
 * creates an AssertionError which is delivered to the registered
 * FailureHandler. If no handler has been registered, the failure is ignored.
*/
public final class KappAssert {
    /**
     * Null means failures are dropped silently.
     */
    static private FailureHandler handler = null;

    // The contract of a FailureHandler that has been registered by initialize,
    // is that it will NOT throw an exception.
    public interface FailureHandler {
        /**
         * Called synchronously on the thread where the assertion failed, from inside fail's catch
         * block.
         */
        public void assertionFailed(final AssertionError exception);
    }

    /*
     * Register a failure handler which will be called when an assert
     * fails. If a handler has already been registered, replace it with
     * this one.
     * @param handler
     *            A handler that will be given an AssertionError when an
     *            assertion failure occurs.
     */
    static public void initialize(final FailureHandler handler) {
        // Passing null unregisters the handler, after which failures are ignored.
        KappAssert.handler = handler;
    }

    // Asserts that a condition is true. If it isn't it reports an AssertionError
    // with the given message.
    public static void assertTrue(final String message, final boolean condition) {
        // The message may be null, in which case the AssertionError has no message.
        if (!condition)
            KappAssert.fail(message);
    }

    // Asserts that a condition is true. If it isn't it reports an AssertionError
    // without a message.
    public static void assertTrue(final boolean condition) {
        assertTrue(null, condition);
    }

    // Asserts that a condition is false. If it isn't it reports an AssertionError
    // with the given message.
    public static void assertFalse(final String message, final boolean condition) {
        assertTrue(message, !condition);
    }

    // Asserts that a condition is false. If it isn't it reports an AssertionError
    // without a message.
    public static void assertFalse(final boolean condition) {
        assertFalse(null, condition);
    }

    // Reports a failure with the given message.
    public static void fail(final String message) {
        fail(message, null);
    }

    /**
     * Every report ends up here. The error is thrown and caught on the spot, so it never reaches
     * the caller and execution continues after a failed assertion.
     */
    public static void fail(final String message, final Throwable cause) {
        try {
            // The constructor depends on which of message and cause are null.
            // AssertionError(Object) given a Throwable also sets it as the cause.
            if (message == null)
                if (cause == null)
                    throw new AssertionError();
                else
                    throw new AssertionError(cause);
            else if (cause == null)
                throw new AssertionError(message);
            else if (Build.VERSION.SDK_INT >= 19)
                throw new AssertionError(message, cause);
            else
                // AssertionError(String, Throwable) requires API 19
                throw (AssertionError) new AssertionError(message).initCause(cause);
        } catch (final AssertionError exception) {
            // Read once, so the null check and the call use the same reference even if initialize
            // runs in between.
            final FailureHandler currentHandler = KappAssert.handler;
            if (currentHandler == null)
                return;

            currentHandler.assertionFailed(exception);
        }
    }

    public static void fail(final Throwable cause) {
        fail(null, cause);
    }

    // Reports a failure with no message.
    public static void fail() {
        fail(null, null);
    }

    /**
     * Two nulls count as equal. Unequal strings fail with only the caller's message and not the
     * two values. Other types get an expected/actual message from format.
     */
    public static void assertEquals(final String message, final Object expected, final Object actual) {
        if (equalsRegardingNull(expected, actual))
            return;
        else if ((expected instanceof String) && (actual instanceof String))
            KappAssert.fail(message);
        else
            failNotEquals(message, expected, actual);
    }

    private static boolean equalsRegardingNull(final Object expected, final Object actual) {
        if (expected == null)
            return (actual == null);

        return isEquals(expected, actual);
    }

    /**
     * Uses expected's equals, so an asymmetric equals is judged from the expected side.
     */
    private static boolean isEquals(final Object expected, final Object actual) {
        return expected.equals(actual);
    }

    public static void assertEquals(final Object expected, final Object actual) {
        assertEquals(null, expected, actual);
    }

    /*
     * Asserts that two objects are not equals. If they are, an AssertionError is
     * reported with the given message. If <code>expected</code> and <code>actual</code> are null, they are considered
     * equal.
     *
     * @param message
     *            the identifying message for the <code>AssertionError</code> (<code>null</code> okay)
     * @param expected
     *            Object: expected value
     * @param actual
     *            Object: the value to check against <code>expected</code>
     */
    public static void assertNotEquals(final String message, final Object expected, final Object actual) {
        if (equalsRegardingNull(expected, actual))
            failEquals(message, expected);
    }

    /*
     * Asserts that two objects are not equals. If they are, an AssertionError is
     * reported. If <code>expected</code> and <code>actual</code> are null, they are considered
     * equal.
     *
     * @param expected
     *            Object or String: expected value
     * @param actual
     *            Object or String: the value to check against <code>expected</code>
     */
    public static void assertNotEquals(final Object expected, final Object actual) {
        assertNotEquals(null, expected, actual);
    }

    /**
     * A caller's message replaces the default prefix: "ids" gives "ids. Actual: 5". The value
     * shown is the actual one, or a value equal to it.
     */
    private static void failEquals(final String message, final Object actual) {
        String formatted = "Values should be different. ";
        if (message != null) {
            formatted = message + ". ";
        }

        formatted += "Actual: " + actual;
        KappAssert.fail(formatted);
    }


    /*
     * Asserts that two longs are not equal. If they are, an AssertionError is
     * reported with the given message.
     *
     * @param message
     *            the identifying message for the <code>AssertionError</code> (<code>null</code> okay)
     * @param unexpected
     *            long value that shouldn't match
     * @param actual
     *            long value to check
     */
    public static void assertNotEquals(final String message, final long unexpected, final long actual) {
        // Boxed Longs compare by value, so this follows the Object path.
        assertNotEquals(message, Long.valueOf(unexpected), Long.valueOf(actual));
    }


    /*
     * Asserts that two longs are not equal. If they are, an AssertionError is
     * reported.
     *
     * @param unexpected long value that shouldn't match
     * @param actual
     *            long value to check
     */
    public static void assertNotEquals(final long unexpected, final long actual) {
        assertNotEquals(null, unexpected, actual);
    }

    /*
     * Asserts that two doubles are not equal to within a positive delta. If they
     * are, an AssertionError is reported with the given message. If the
     * unexpected and actual are both <code>Double.NaN</code> then they
     * <strong>are</strong> equal.
     *
     * @param message
     *            the identifying message for the <code>AssertionError</code> (<code>null</code> okay)
     * @param unexpected
     *            double value to check
     * @param actual
     *            double value that shouldn't match
     * @param delta
     *            the maximum delta between <code>expected</code> and <code>actual</code> for which both numbers are
     *            still considered equal.
     */
    public static void assertNotEquals(final String message, final double unexpected, final double actual, final double delta) {
        if (!doubleIsDifferent(unexpected, actual, delta))
            failEquals(message, Double.valueOf(actual));
    }

    /*
     * Asserts that two doubles are not equal to within a positive delta. If
     * they are, an AssertionError is reported. If the unexpected and
     * actual are both <code>Double.NaN</code> then they <strong>are</strong>
     * equal.
     *
     * @param unexpected
     *            double value to check
     * @param actual
     *            double value that shouldn't match
     * @param delta
     *            the maximum delta between <code>expected</code> and <code>actual</code> for which both numbers are
     *            still considered equal.
     */
    public static void assertNotEquals(final double unexpected, final double actual, final double delta) {
        assertNotEquals(null, unexpected, actual, delta);
    }

    /*
     * Asserts that two doubles are equal to within a positive delta. If they
     * are not, an AssertionError is reported with the given message. If the
     * expected and actual are both <code>Double.NaN</code> then they
     * <strong>are</strong> equal.
     *
     * @param message
     *            the identifying message for the <code>AssertionError</code> (<code>null</code> okay)
     * @param expected
     *            double value to check
     * @param actual
     *            double value from a test
     * @param delta
     *            the maximum delta between <code>expected</code> and <code>actual</code> for which both numbers are
     *            still considered equal.
     */
    public static void assertEquals(final String message, final double expected, final double actual, final double delta) {
        // The values are boxed only on failure, to build the message.
        if (doubleIsDifferent(expected, actual, delta))
            failNotEquals(message, new Double(expected), new Double(actual));
    }

    /**
     * Float.compare treats NaN as equal to NaN and matches equal infinities, which the subtraction
     * below cannot do. It tells 0.0f from -0.0f, but their difference is 0, so they still pass for
     * any delta of 0 or more.
     */
    public static void assertEquals(final String message, final float expected, final float actual, final float delta) {
        // handle infinity specially since subtracting two infinite values gives NaN and the
        // following test fails.
        if (Float.compare(expected, actual) == 0)
            return;
        // A negated <= makes a NaN difference or a NaN delta count as a failure. Example: 1.0f
        // against 1.05f with delta 0.1f passes.
        if (!(Math.abs(expected - actual) <= delta))
            failNotEquals(message, new Float(expected), new Float(actual));
    }

    /**
     * Same rules as the float assertEquals: equal by compare, otherwise within delta inclusive.
     */
    private static boolean doubleIsDifferent(final double d1, final double d2, final double delta) {
        if (Double.compare(d1, d2) == 0)
            return false;

        if (!(Math.abs(d1 - d2) <= delta))
            return true;

        return false;
    }

    /*
     * Asserts that two longs are equal. If they are not, an AssertionError is
     * reported.
     *
     * @param expected
     *            long value expected by the test
     * @param actual
     *            long value from the test being checked
     */
    public static void assertEquals(final long expected, final long actual) {
        assertEquals(null, expected, actual);
    }

    /*
     * Asserts that two longs are equal. If they are not, an AssertionError is
     * reported with the given message.
     *
     * @param message
     *            the identifying message for the <code>AssertionError</code> (<code>null</code> okay)
     * @param expected
     *            long value expected by the test
     * @param actual
     *            long value from the test being checked
     */
    public static void assertEquals(final String message, final long expected, final long actual) {
        // Uses Object equality. On a mismatch the message comes from format, since Longs are not
        // strings.
        assertEquals(message, Long.valueOf(expected), Long.valueOf(actual));
    }

    /*
     * Asserts that two doubles are equal to within a positive delta. If they
     * are not, an AssertionError is reported. If the expected and actual are
     * both <code>Double.NaN</code> then they <strong>are</strong> equal.
     *
     * @param expected
     *            double value expected by the test
     * @param actual
     *            double value from the test being checked
     * @param delta
     *            the maximum delta between <code>expected</code> and <code>actual</code> for which both numbers are
     *            still considered equal.
     */
    public static void assertEquals(final double expected, final double actual, final double delta) {
        assertEquals(null, expected, actual, delta);
    }

    /*
     * Asserts that two floats are equal to within a positive delta. If they are
     * not, an AssertionError is reported. If the expected and actual are both
     * <code>Float.NaN</code> then they <strong>are</strong> equal.
     *
     * @param expected
     *            float value expected by the test
     * @param actual
     *            float value from the test being checked
     * @param delta
     *            the maximum delta between <code>expected</code> and <code>actual</code> for which both numbers are
     *            still considered equal.
     */
    public static void assertEquals(final float expected, final float actual, final float delta) {
        assertEquals(null, expected, actual, delta);
    }

    /*
     * Asserts that an object is not null. If it is, an AssertionError is
     * reported with the given message.
     *
     * @param message
     *            the identifying message for the <code>AssertionError</code> (<code>null</code> okay)
     * @param object
     *            Object to check or <code>null</code>
     */
    public static void assertNotNull(final String message, final Object object) {
        assertTrue(message, object != null);
    }

    /*
     * Asserts that an object isn't null. If it is, an AssertionError is reported.
     *
     * @param object
     *            Object to check or <code>null</code>
     */
    public static void assertNotNull(final Object object) {
        assertNotNull(null, object);
    }

    /*
     * Asserts that an object is null. If it isn't an {@link AssertionError} is
     * reported with the given message.
     *
     * @param message
     *            the identifying message for the <code>AssertionError</code> (<code>null</code> okay)
     * @param object
     *            Object to check or <code>null</code>
     */
    public static void assertNull(final String message, final Object object) {
        if (object == null)
            return;
        failNotNull(message, object);
    }

    /*
     * Asserts that an object is null. If it is not, an AssertionError is
     * reported.
     *
     * @param object
     *            Object to check or <code>null</code>
     */
    public static void assertNull(final Object object) {
        assertNull(null, object);
    }

    /**
     * Unlike format, an empty message here still adds a leading space.
     */
    private static void failNotNull(final String message, final Object actual) {
        String formatted = "";
        if (message != null)
            formatted = message + " ";
        formatted += "expected null, but was:<" + actual + ">";
        KappAssert.fail(formatted);
    }

    /*
     * @param message
     *            the identifying message for the <code>AssertionError</code> (<code>null</code> okay)
     * @param expected
     *            the expected object
     * @param actual
     *            the object to compare to <i>expected</i>
     * @see #assertEquals(String, Object, Object)
     */
    public static void assertSame(final String message, final Object expected, final Object actual) {
        // Compares references, not equals, so two equal but distinct objects fail.
        if (expected == actual)
            return;
        failNotSame(message, expected, actual);
    }

    /*
     * @param expected
     *            the expected object
     * @param actual
     *            the object to compare to <i>expected</i>
     * @see #assertSame(String, Object, Object)
     */
    public static void assertSame(final Object expected, final Object actual) {
        assertSame(null, expected, actual);
    }

    /*
     * Asserts that two objects do not refer to the same object. If they do refer to the same object, an
     * AssertionError is reported with the given message.
     *
     * @param message
     *            the identifying message for the <code>AssertionError</code> (<code>null</code> okay)
     * @param unexpected
     *            the object you don't expect
     * @param actual
     *            the object to compare to <i>unexpected</i>
     */
    public static void assertNotSame(final String message, final Object unexpected, final Object actual) {
        // Compares references, so two null arguments count as the same and fail.
        if (unexpected == actual)
            failSame(message);
    }

    /*
     * Asserts that two objects do not refer to the same object. If they do refer to the same object, an
     * AssertionError is reported.
     *
     * @param unexpected
     *            the object you don't expect
     * @param actual
     *            the object to compare to <i>unexpected</i>
     */
    public static void assertNotSame(final Object unexpected, final Object actual) {
        assertNotSame(null, unexpected, actual);
    }

    private static void failSame(final String message) {
        String formatted = "";
        if (message != null)
            formatted = message + " ";
        formatted += "expected not same";
        KappAssert.fail(formatted);
    }

    private static void failNotSame(final String message, final Object expected, final Object actual) {
        String formatted = "";
        if (message != null)
            formatted = message + " ";
        formatted += "expected same:<" + expected + "> was not:<" + actual + ">";
        KappAssert.fail(formatted);
    }

    private static void failNotEquals(final String message, final Object expected, final Object actual) {
        KappAssert.fail(format(message, expected, actual));
    }

    /**
     * A null or empty message adds no prefix. When both values print the same but are not equal,
     * class names are added to tell them apart, e.g. "expected: java.lang.Long<1> but was:
     * java.lang.Integer<1>".
     */
    static String format(final String message, final Object expected, final Object actual) {
        String formatted = "";
        if (message != null && !message.equals(""))
            formatted = message + " ";
        final String expectedString = String.valueOf(expected);
        final String actualString = String.valueOf(actual);
        if (expectedString.equals(actualString))
            return formatted + "expected: " + formatClassAndValue(expected, expectedString) + " but was: "
                    + formatClassAndValue(actual, actualString);
        else
            return formatted + "expected:<" + expectedString + "> but was:<" + actualString + ">";
    }

    private static String formatClassAndValue(final Object value, final String valueString) {
        // A null value prints as "null<null>".
        final String className = value == null ? "null" : value.getClass().getName();
        return className + "<" + valueString + ">";
    }
}
