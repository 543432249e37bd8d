/*
 * Builds and normalizes selector maps whose whole-number values are kept as Long.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

final class SelectorFactory {
    private SelectorFactory() {
    }

    static AttributeMap selectorFor(Class<?> type, String key, Integer index) {
        Map<String, Object> selector = new HashMap<String, Object>();
        // Walks up to java.lang.Object, so an Integer type yields entries for java.lang.Integer,
        // java.lang.Number and java.lang.Object.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            selector.put(c.getName(), Boolean.TRUE);
        }
        // Widened to Long so it compares equal to values normalized by prepare; a null index stays
        // null.
        selector.put(key, index == null ? null : index.longValue());
        return new AttributeMap(selector);
    }

    static void prepare(Map<String, Object> selector) {
        for (Map.Entry<String, Object> entry : selector.entrySet()) {
            // Entries are rewritten in place, which the entry view allows during iteration; an
            // Integer 5 becomes Long 5.
            if (entry.getValue() instanceof Number && !(entry.getValue() instanceof Double)) {
                entry.setValue(((Number) entry.getValue()).longValue());
            }
        }
    }
}
