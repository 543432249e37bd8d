/*
 * Event that carries an action id and an experiment record converted with toMap under action. When
 * the record is missing, the action value is put as null.
 */
package com.apptimize;

public class RetryRequest extends EventMeta {
    RetryRequest(RetryRequestBuilder<?> builder) {
        super(builder, 3, "");
        put("actionId", RetryRequestBuilder.getActionId(builder));
        ExperimentRecord action = RetryRequestBuilder.getAction(builder);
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
