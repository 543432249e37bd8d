package com.apptimize;

public abstract class RetryRequestBuilder<T extends RetryRequestBuilder<T>> extends ParamsBuilderBase<T, RetryRequest> {
    private long timeout;
    private ExperimentRecord policy;

    public T setTimeout(long timeout) {
        this.timeout = timeout;
        return self();
    }

    public T setPolicy(ExperimentRecord policy) {
        this.policy = policy;
        return self();
    }

    @Override
    public RetryRequest build() {
        return new RetryRequest(this);
    }

    static long _access$1400(RetryRequestBuilder builder) {
        return builder.timeout;
    }

    static ExperimentRecord _access$1500(RetryRequestBuilder builder) {
        return builder.policy;
    }
}
