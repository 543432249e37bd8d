/*
 * Tracks which style snapshots still match while a view hierarchy is walked downward from a page.
 * Each snapshot's events list is a chain of selectors, one per level. The public constructor keeps
 * snapshots whose first selector matches the page. Each childState call then advances one level.
 * Snapshots whose last selector matches become Substitutions, and the rest carry on. Every state
 * turns its substitutions into RESUME triggers when it is built.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ViewState {
    private final Integer version;
    private final List<ConfigSnapshot> styles;
    private final int depth;
    private final List<Substitution> substitutions;
    private final List<Trigger> triggers = new ArrayList<>();

    public ViewState(Integer version, List<ConfigSnapshot> styles, AttributeMap page) {
        // Starts at depth 1 because event 0 is consumed by the page match below.
        this(version, new ArrayList<ConfigSnapshot>(), 1, Collections.<Substitution>emptyList());
        for (ConfigSnapshot style : styles) {
            // A snapshot needs at least two events: one for the page and at least one for a
            // descendant. A negative countMatching result is a non-match. The context lambda
            // answers null for every key.
            if (style.events.size() > 1 && style.events.get(0).countMatching(page, key -> null) >= 0) {
                this.styles.add(style);
            }
        }
    }

    private ViewState(Integer version, List<ConfigSnapshot> styles, int depth, List<Substitution> substitutions) {
        this.version = version;
        this.styles = styles;
        this.depth = depth;
        this.substitutions = substitutions;
        for (Substitution substitution : substitutions) {
            triggers.add(new Trigger(Trigger.RESUME, substitution.applyAllAction()));
        }
    }

    /**
     * Depth 0 with no styles, so any childState call on it also yields a state with no styles and
     * no substitutions.
     */
    public static ViewState empty() {
        return new ViewState(null, Collections.<ConfigSnapshot>emptyList(), 0, Collections.<Substitution>emptyList());
    }

    public boolean isEmpty() {
        return styles.isEmpty() && substitutions.isEmpty();
    }

    public List<Substitution> getSubstitutions() {
        return substitutions;
    }

    public Integer getVersion() {
        return version;
    }

    public List<Trigger> getTriggers() {
        return triggers;
    }

    public ViewState childState(AttributeMap selector, PropertyContext context) {
        List<ConfigSnapshot> next = new ArrayList<>();
        List<Substitution> matched = new ArrayList<>();
        for (ConfigSnapshot style : styles) {
            // Skips snapshots whose chain ends before this depth, and snapshots whose selector at
            // this depth does not match the child.
            if (style.events.size() <= depth || style.events.get(depth).countMatching(selector, context) < 0) {
                continue;
            }
            // For example, at depth 2 a snapshot with 3 events has just matched its final selector
            // and becomes a Substitution. A snapshot with 5 events is passed on to depth 3.
            if (style.events.size() == depth + 1) {
                matched.add(new Substitution(context, style.experiments));
            } else {
                next.add(style);
            }
        }
        // The child keeps the same version and starts one level deeper.
        return new ViewState(version, next, depth + 1, matched);
    }
}
