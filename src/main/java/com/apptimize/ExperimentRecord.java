/*
 * A Serializable record of an experiment id with its variant id and variant index. The record can
 * be turned into a string-keyed map, either one at a time or as a whole list.
 */
package com.apptimize;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExperimentRecord implements Serializable {
    private final long id;
    private final long variantId;
    private final long variantIndex;

    public ExperimentRecord(long id, long variantId, long variantIndex) {
        this.id = id;
        this.variantId = variantId;
        this.variantIndex = variantIndex;
    }

    public long getId() {
        return id;
    }

    Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<String, Object>();
        // The longs are boxed, so id 5 is stored as Long 5 under "id".
        map.put("id", id);
        map.put("variantId", variantId);
        map.put("variantIndex", variantIndex);
        return map;
    }

    static List<Map<String, Object>> toMaps(List<ExperimentRecord> records) {
        // A null list returns null, while an empty list returns an empty list, so callers can tell
        // the two apart.
        if (records == null) {
            return null;
        }
        List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
        for (ExperimentRecord record : records) {
            maps.add(record.toMap());
        }
        return maps;
    }
}
