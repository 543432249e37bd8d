package com.apptimize;

public class RequestObject extends EventMeta {
    RequestObject(RequestBuilder<?> builder) {
        super(builder, 1, RequestBuilder._access$1100(builder));
        put("params", RequestBuilder._access$1200(builder));
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder extends RequestBuilder<Builder> {
        @Override
        protected Builder self() {
            return this;
        }
    }
}
