package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base for visitable nodes that keep a fixed list of children; the constructor copies the given
 * list and getChildren returns it read-only.
 */
public abstract class ConfigInfo implements Visitable {
    private final List<Visitable> children;

    protected ConfigInfo(List<? extends Visitable> children) {
        this.children = Collections.unmodifiableList(new ArrayList<Visitable>(children));
    }

    @Override
    public List<Visitable> getChildren() {
        return children;
    }
}
