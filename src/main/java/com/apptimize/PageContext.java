/*
 * Describes one page as an experiment identified by its owner object's class and a position. The
 * version and style snapshots can be replaced later through update. getConfig combines them with
 * the single selector rule built from that class and position. The JSON form holds the owner's
 * class name and the position.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

class PageContext implements Experiment {
    private static final String[] strings = {"", "", ""};

    final Object owner;
    final Integer position;
    private Integer version;
    private List<ConfigSnapshot> styles;

    PageContext(Object owner, Integer position, Integer version, List<ConfigSnapshot> styles) {
        this.owner = owner;
        this.position = position;
        update(version, styles);
    }

    /**
     * This is synchronized like getConfig, so a reader never sees a new version paired with the
     * previous styles.
     */
    final synchronized void update(Integer version, List<ConfigSnapshot> styles) {
        this.version = version;
        this.styles = styles;
    }

    @Override
    public synchronized ViewState getConfig() {
        return new ViewState(version, styles, getRules().get(0));
    }

    @Override
    public List<AttributeMap> getRules() {
        List<AttributeMap> rules = new ArrayList<>();
        rules.add(SelectorFactory.selectorFor(owner.getClass(), strings[0], position));
        return rules;
    }

    @Override
    public void applyTo(Set<Experiment> experiments) {
    }

    @Override
    public void setEnabled(boolean enabled, Set<Experiment> seen) {
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(strings[1], owner.getClass().getName());
        json.put(strings[2], position);
        return json;
    }
}
