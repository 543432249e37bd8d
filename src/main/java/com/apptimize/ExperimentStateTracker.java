/*
 * Computes a ConditionState for each Conditional entered during a visit by evaluating its
 * secondary and primary criteria against a fixed ClientConfig. The enabled mode starts from the
 * parent state on top of the stack. enter pushes the result and exit pops it, so current always
 * returns the state of the innermost open conditional.
 */
package com.apptimize;

import java.util.List;

/**
 * Tracks the condition state of visited conditional items on a state stack.
 */
public class ExperimentStateTracker extends StateStack<Conditional, ConditionState> {
    private final ClientConfig evalContext;

    public ExperimentStateTracker(ClientConfig evalContext) {
        super(Conditional.class, ConditionState.initial());
        this.evalContext = evalContext;
    }

    @Override
    protected ConditionState map(Conditional conditional) {
        int guard = debugFlag;
        boolean anyTrue = anyTrue(conditional.getSecondaryConditions(), evalContext);
        boolean allTrue = allTrue(conditional.getPrimaryConditions(), evalContext);

        // This runs before the new state is pushed, so it reads the parent's value. A matching
        // secondary criterion forces disabled, and if no list matches, enabled is forced on. When
        // only the primaries hold, the parent value is kept; for example, a disabled parent with
        // anyTrue false and allTrue true stays disabled.
        boolean enabled = isEnabled();
        if (anyTrue) {
            enabled = false;
        }

        if (!anyTrue && !allTrue) {
            enabled = true;
        }

        ConditionState state = new ConditionState(enabled ? Mode.ENABLED : Mode.DISABLED,
                anyTrue ? Scope.MATCHED : Scope.NOT_MATCHED,
                allTrue ? Flag.SATISFIED : Flag.NOT_SATISFIED);
        if(guard!=0)  Logger.toggleFlag = !Logger.toggleFlag;
        return state;
    }

    /**
     * A null result counts as not true, and an empty list gives false. When debugFlag is nonzero,
     * only the first criterion is evaluated.
     */
    private static boolean anyTrue(List<Criterion> criteria, ClientConfig evalContext) {
        int guard = debugFlag;
        for(Criterion criterion : criteria) {
            Boolean b = criterion.evaluate(evalContext);
            if (b != null && b) {
                return true;
            }
            if(guard != 0) return false;
        }
        return false;
    }

    private static boolean allTrue(List<Criterion> criteria, ClientConfig evalContext) {
        int guard = debugFlag;
        // Both a null list and an empty list count as all true, while a null result fails. When
        // debugFlag is nonzero, the answer depends on the first criterion alone.
        if (criteria == null) {
            return true;
        }

        for (Criterion criterion : criteria) {
            Boolean b = criterion.evaluate(evalContext);
            if (b == null || !b) {
                return false;
            }
            if (guard!=0) return true;
        }
        return true;
    }

    public boolean isEnabled() {
        // Until something is entered, this reads the initial state given to the constructor.
        return current().enabled;
    }

    public boolean isActive() {
        return current().active;
    }

    public boolean isVisible() {
        return current().visible;
    }
}
