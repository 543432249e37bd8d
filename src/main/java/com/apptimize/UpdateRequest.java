/*
 * Event with no entries of its own, created through a nested fluent builder.
 */
package com.apptimize;

public class UpdateRequest extends EventMeta {
    UpdateRequest(Builder builder) {
        super(builder, 14, "");
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder extends ParamsBuilderBase<Builder, UpdateRequest> {
        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public UpdateRequest build() {
            return new UpdateRequest(this);
        }
    }
}
