/*
 * Turns three enum states into booleans. initial() starts disabled and unmatched but with the flag
 * satisfied, so visible is true from the start.
 */
package com.apptimize;

final class ConditionState {
    final boolean enabled;
    final boolean active;
    final boolean visible;

    ConditionState(Mode mode, Scope scope, Flag flag) {
        this.enabled = mode == Mode.ENABLED;
        this.active = scope == Scope.MATCHED;
        this.visible = flag == Flag.SATISFIED;
    }

    static ConditionState initial() {
        return new ConditionState(Mode.DISABLED, Scope.NOT_MATCHED, Flag.SATISFIED);
    }
}
