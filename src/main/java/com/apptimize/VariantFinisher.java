/*
 * Visitor that accepts an experiment only when the requester reports it as requested, and accepts
 * a message when enrollment holds or the conditions apply. Its three collaborators stay null until
 * the static setters assign them, so the setters must run before any visit; each setter returns
 * the value it stored.
 */
package com.apptimize;

class VariantFinisher extends AcceptingVisitor {
    private ExperimentStateTracker conditions;
    private EnrollmentFilter enrollment;
    private Requester requester;

    VariantFinisher(Object marker) {
    }

    @Override
    public boolean accept(BasicExperimentInfo experiment) {
        return requester.isRequested();
    }

    @Override
    public boolean accept(MessageBuilder message) {
        return enrollment.isEnrolled() || Requester.applies(conditions);
    }

    static ExperimentStateTracker setConditions(VariantFinisher finisher, ExperimentStateTracker conditions) {
        finisher.conditions = conditions;
        return conditions;
    }

    static EnrollmentFilter setEnrollment(VariantFinisher finisher, EnrollmentFilter enrollment) {
        finisher.enrollment = enrollment;
        return enrollment;
    }

    static Requester setRequester(VariantFinisher finisher, Requester requester) {
        finisher.requester = requester;
        return requester;
    }
}
