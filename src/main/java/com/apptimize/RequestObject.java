/*
 * Event built from a RequestBuilder: it is named by the builder and carries the builder's params
 * under the params key.
 */
package com.apptimize;

public class RequestObject extends EventMeta {
    RequestObject(RequestBuilder<?> builder) {
        super(builder, 1, RequestBuilder.getName(builder));
        put("params", RequestBuilder.getParams(builder));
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
