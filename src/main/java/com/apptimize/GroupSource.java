/*
 * A Source whose value is looked up in the client config's group map using this source's name. One
 * constructor names a single group and keeps an empty group map. The other keeps a given group map
 * and passes a null name.
 */
package com.apptimize;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class GroupSource extends Source {
    private final Map<String, Set<String>> groups;

    public GroupSource(String group) {
        super(Criterion.strings[82], group);
        // Collections.emptyMap is immutable, so getGroups on a named source returns a map that
        // cannot be modified.
        this.groups = Collections.emptyMap();
    }

    public GroupSource(Map<String, Set<String>> groups) {
        super(Criterion.strings[82], null);
        this.groups = groups;
    }

    public Map<String, Set<String>> getGroups() {
        return groups;
    }

    @Override
    public Object resolve(ClientConfig context) {
        return context.getGroups().get(getName());
    }
}
