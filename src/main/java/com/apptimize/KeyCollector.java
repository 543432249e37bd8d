package com.apptimize;

import java.util.HashSet;
import java.util.Set;

/**
 * Gathers names of ValueChange messages; setEnrollment must run before accept, or a null
 * enrollment throws NullPointerException.
 */
class KeyCollector extends AcceptingVisitor {
    private final Set<String> keys = new HashSet<String>();
    private EnrollmentFilter enrollment;
    private ExperimentStateTracker conditions;

    @Override
    public boolean accept(MessageBuilder message) {
        if (message instanceof ValueChange && (enrollment.isEnrolled() || Requester.applies(conditions))) {
            keys.add(((ValueChange) message).getName());
        }
        // Always true, so traversal continues past every node.
        return true;
    }

    static EnrollmentFilter setEnrollment(KeyCollector collector, EnrollmentFilter enrollment) {
        collector.enrollment = enrollment;
        return enrollment;
    }

    static ExperimentStateTracker setConditions(KeyCollector collector, ExperimentStateTracker conditions) {
        collector.conditions = conditions;
        return conditions;
    }

    /**
     * Returns the live set, not a copy.
     */
    static Set<String> getKeys(KeyCollector collector) {
        return collector.keys;
    }
}
