package com.apptimize;

import java.util.HashSet;
import java.util.Set;

class KeyCollector extends AcceptingVisitor {
    private final Set<String> keys = new HashSet<String>();
    private EnrollmentFilter enrollment;
    private ExperimentStateTracker conditions;

    @Override
    public boolean accept(MessageBuilder message) {
        if (message instanceof Experiment3 && (enrollment.isEnrolled() || Requester.applies(conditions))) {
            keys.add(((Experiment3) message).getName());
        }
        return true;
    }

    static EnrollmentFilter _access$602(KeyCollector collector, EnrollmentFilter enrollment) {
        collector.enrollment = enrollment;
        return enrollment;
    }

    static ExperimentStateTracker _access$702(KeyCollector collector, ExperimentStateTracker conditions) {
        collector.conditions = conditions;
        return conditions;
    }

    static Set<String> _access$800(KeyCollector collector) {
        return collector.keys;
    }
}
