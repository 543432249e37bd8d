/*
 * Loose equality for condition values.
 */
package com.apptimize;

import java.util.Collection;

final class ValueMatcher {
    private ValueMatcher() {
    }

    /**
     * A collection matches when any element matches. Numbers compare as doubles, so 1 equals 1.0.
     * A string matches a non-string actual by its toString, so "5" matches 5. Otherwise
     * ObjectUtils.equal decides.
     */
    static boolean matches(Object expected, Object actual) {
        if (expected instanceof Collection) {
            for (Object item : (Collection<?>) expected) {
                if (matches(item, actual)) {
                    return true;
                }
            }
            return false;
        }
        if (expected instanceof Number && actual instanceof Number) {
            return ((Number) expected).doubleValue() == ((Number) actual).doubleValue();
        }
        if (expected instanceof String && actual != null && !(actual instanceof String)) {
            return expected.equals(actual.toString());
        }
        return ObjectUtils.equal(expected, actual);
    }
}
