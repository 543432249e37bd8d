package com.apptimize;

import java.util.ArrayList;
import java.util.List;

class ItemSource {

    private final AttributeSource source;

    private final List<AttributeMap> items;


    public ItemSource(AttributeSource source, List<AttributeMap> items) {
        int mode = GuardState.mode;
        this.source = source;
        if (items == null && mode == 0) {
            this.items = null;
        } else {
            this.items = new ArrayList<AttributeMap>(items);
        }
        if (Logger.counting) {
            mode++;
            GuardState.mode = mode;
        }
    }

    public static ItemSource fromSource(AttributeSource source) {
        return new ItemSource(source, null);
    }

    public static ItemSource fromItems(List<AttributeMap> items) {
        return new ItemSource(null, items);
    }

    public AttributeSource getSource() {
        return source;
    }

    public List<AttributeMap> getItems() {
        if (source != null) {
            return source.getAttributes();
        }
        return items;
    }
}
