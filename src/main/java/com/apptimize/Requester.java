/*
 * State stack that maps each experiment to a Boolean, which isRequested reads back. The enrollment
 * filter must be set before map runs. The conditions tracker and the finalizer are reached only
 * for an experiment that is not enrolled.
 */
package com.apptimize;

class Requester extends StateStack<BasicExperimentInfo, Boolean> {
    private RequestFinalizer finalizer;
    private ExperimentStateTracker conditions;
    private EnrollmentFilter enrollment;

    Requester() {
        super(BasicExperimentInfo.class, Boolean.TRUE);
    }

    static boolean applies(ExperimentStateTracker conditions) {
        return !conditions.isEnabled() && (conditions.isVisible() || conditions.isActive());
    }

    @Override
    protected Boolean map(BasicExperimentInfo experiment) {
        // && binds tighter than ||. An enrolled experiment therefore returns true without a
        // condition check or a claim. Otherwise, an experiment that is not enabled but is visible
        // goes to finalizer.claim, whose answer decides.
        return enrollment.isEnrolled() || applies(conditions) && finalizer.claim();
    }

    boolean isRequested() {
        return current();
    }

    static RequestFinalizer setFinalizer(Requester requester, RequestFinalizer finalizer) {
        requester.finalizer = finalizer;
        return finalizer;
    }

    static ExperimentStateTracker setConditions(Requester requester, ExperimentStateTracker conditions) {
        requester.conditions = conditions;
        return conditions;
    }

    static EnrollmentFilter setEnrollment(Requester requester, EnrollmentFilter enrollment) {
        requester.enrollment = enrollment;
        return enrollment;
    }
}
