/*
 * Fluent builder base holding an action id and an ExperimentRecord for a RetryRequest, which reads
 * them back through the static getActionId and getAction. An id that is never set stays 0 and an
 * unset action stays null. Each setter returns self() so calls can chain.
 */
package com.apptimize;

public abstract class RetryRequestBuilder<T extends RetryRequestBuilder<T>> extends ParamsBuilderBase<T, RetryRequest> {
    private long actionId;
    private ExperimentRecord action;

    public T setActionId(long actionId) {
        this.actionId = actionId;
        return self();
    }

    public T setAction(ExperimentRecord action) {
        this.action = action;
        return self();
    }

    @Override
    public RetryRequest build() {
        return new RetryRequest(this);
    }

    static long getActionId(RetryRequestBuilder builder) {
        return builder.actionId;
    }

    static ExperimentRecord getAction(RetryRequestBuilder builder) {
        return builder.action;
    }
}
