package com.apptimize;

import java.util.Map;

final class MapEquality {
    private MapEquality() {
    }

    /**
     * Same keys and equal values; numbers compare by double value, so Integer 1 equals Long 1L and
     * Double 1.0.
     */
    static boolean areEqual(Map<String, Object> a, Map<String, Object> b) {
        if (a.size() != b.size()) {
            return false;
        }
        for (Map.Entry<String, Object> entry : a.entrySet()) {
            if (!b.containsKey(entry.getKey()) || !valuesEqual(entry.getValue(), b.get(entry.getKey()))) {
                return false;
            }
        }
        return true;
    }

    private static boolean valuesEqual(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            // Longs above 2^53 can round together, e.g. 9007199254740993 equals 9007199254740992.
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return a == null ? b == null : a.equals(b);
    }
}
