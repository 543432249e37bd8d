/*
 * Request event with no fields of its own, built through a fluent Builder; the constructor only
 * passes 6 and an empty string to EventMeta.
 */
package com.apptimize;

public class StatusRequest extends EventMeta {
    StatusRequest(Builder builder) {
        super(builder, 6, "");
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder extends ParamsBuilderBase<Builder, StatusRequest> {
        /**
         * Lets inherited setters return this concrete Builder type.
         */
        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public StatusRequest build() {
            return new StatusRequest(this);
        }
    }
}
