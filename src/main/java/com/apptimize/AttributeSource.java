/*
 * Source whose resolve step pulls the variant entries from a client config and caches them.
 * getAttributes can then wrap each cached map as an AttributeMap, and before any resolve it
 * returns an empty list.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AttributeSource extends Source {
    /**
     * Volatile so a list stored by resolve on one thread is seen by getAttributes on another.
     */
    private volatile List<Map<String, Object>> entries = Collections.emptyList();

    public AttributeSource(String attr) {
        super(Criterion.strings[87], attr);
    }

    public String getAttr() {
        return getName();
    }

    @Override
    public Object resolve(ClientConfig context) {
        entries = context.getVariants();
        return entries;
    }

    public List<AttributeMap> getAttributes() {
        List<AttributeMap> attributes = new ArrayList<AttributeMap>();
        for (Map<String, Object> entry : entries) {
            attributes.add(new AttributeMap(entry));
        }
        return attributes;
    }
}
