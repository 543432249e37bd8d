/*
 * Accumulates record maps in insertion order. getRecords returns the live list rather than a copy,
 * so callers see later additions.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class RecordCollector {
    private final List<Map<String, Object>> records = new ArrayList<Map<String, Object>>();

    static RecordCollector create() {
        return new RecordCollector();
    }

    void add(Map<String, Object> record) {
        records.add(record);
    }

    List<Map<String, Object>> getRecords() {
        return records;
    }
}
