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
        return enrollment.isEnrolled() || applies(conditions) && finalizer.claim();
    }

    boolean isRequested() {
        return current();
    }

    static RequestFinalizer _access$1102(Requester requester, RequestFinalizer finalizer) {
        requester.finalizer = finalizer;
        return finalizer;
    }

    static ExperimentStateTracker _access$1202(Requester requester, ExperimentStateTracker conditions) {
        requester.conditions = conditions;
        return conditions;
    }

    static EnrollmentFilter _access$1302(Requester requester, EnrollmentFilter enrollment) {
        requester.enrollment = enrollment;
        return enrollment;
    }
}
