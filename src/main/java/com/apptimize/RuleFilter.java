/*
 * Walks a tree of Visitable items depth first, letting subclasses veto ConfigInfo and JsonRule
 * nodes before anything sees them. An accepted item is entered on each registered StateStack,
 * visited by the target, descended into if the visit returns true, and finally handed to the exit
 * forwarder after its whole subtree.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

public abstract class RuleFilter {
    final List<StateStack<?, ?>> listeners = new ArrayList<StateStack<?, ?>>();
    private final Visitor target;
    private final EventListenerBase exitForwarder = new ForwardingEventListener(this, null);

    protected RuleFilter(Visitor target) {
        this.target = target;
    }

    public abstract boolean shouldAccept(ConfigInfo configInfo);

    public abstract boolean shouldAccept(JsonRule rule);

    public RuleFilter add(StateStack<?, ?> listener) {
        listeners.add(listener);
        return this;
    }

    public void walk(Visitable item) {
        // A rejected item skips listeners, target, children and exit; items of any other type
        // always pass.
        if (item instanceof ConfigInfo && !shouldAccept((ConfigInfo) item)
                || item instanceof JsonRule && !shouldAccept((JsonRule) item)) {
            return;
        }
        // Listeners are entered in registration order, before the target visits the item.
        for (StateStack<?, ?> listener : listeners) {
            listener.enter(item);
        }
        // The boolean returned by accept decides whether the children are walked.
        if (item.accept(target)) {
            for (Visitable child : item.getChildren()) {
                walk(child);
            }
        }
        exitForwarder.dispatch(item);
    }
}
