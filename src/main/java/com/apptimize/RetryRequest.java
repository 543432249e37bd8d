package com.apptimize;

public class RetryRequest extends EventMeta {
    RetryRequest(RetryRequestBuilder<?> builder) {
        super(builder, 3, "");
        put("actionId", RetryRequestBuilder._access$1400(builder));
        ExperimentRecord action = RetryRequestBuilder._access$1500(builder);
        put("action", action == null ? null : action.toMap());
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder extends RetryRequestBuilder<Builder> {
        @Override
        protected Builder self() {
            return this;
        }
    }
}
