/*
 * A StateStack that maps each experiment to whether its id is in a fixed set, with false as the
 * default. isEnrolled reads the current value on the stack.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;

class EnrollmentFilter extends StateStack<BasicExperimentInfo, Boolean> {
    private final Set<Long> enrolled;

    EnrollmentFilter(Set<Long> enrolled) {
        super(BasicExperimentInfo.class, Boolean.FALSE);
        // Copying the set means later changes to the caller's set do not change which ids count as
        // enrolled.
        this.enrolled = new HashSet<Long>(enrolled);
    }

    @Override
    protected Boolean map(BasicExperimentInfo experiment) {
        return enrolled.contains(experiment.getId());
    }

    boolean isEnrolled() {
        return current();
    }
}
