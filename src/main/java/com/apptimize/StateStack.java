/*
 * Keeps a stack of states that starts with an initial state. enter pushes the result of map for
 * items of the configured type, exit pops for that same type, and items of other types are
 * ignored.
 */
package com.apptimize;

import java.util.Stack;

/**
 * A stack of States
 *
 */
public abstract class StateStack<V, S> {
    private Stack<S> stack = new Stack<S>();
    private Class<V> type;
    /**
     * This field is shared by all subclasses; ExperimentStateTracker reads it to cut its criterion
     * checks short.
     */
    public static int debugFlag;

    protected abstract S map(V v);

    public StateStack(Class<V> type, S initialState) {
        this.type = type;
        stack.push(initialState);
    }

    public void enter(Visitable item) {
        if (type.isInstance(item)) {
            stack.push(map(type.cast(item)));
        }
    }

    public S current() {
        return stack.peek();
    }

    /**
     * Calls must pair with enter; one exit too many pops the initial state, and the next current
     * call then throws EmptyStackException.
     */
    public void exit(Visitable item) {
        if (type.isInstance(item)) {
            stack.pop();
        }
    }
}
