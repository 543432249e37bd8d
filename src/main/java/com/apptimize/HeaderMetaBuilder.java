/*
 * A fluent builder for HeaderMetaRequest. It adds a server time and a first-to-last sequence range
 * to the common params. Each setter returns the builder for chaining, and build passes the builder
 * to the request constructor.
 */
package com.apptimize;

public class HeaderMetaBuilder extends ParamsBuilderBase<HeaderMetaBuilder, HeaderMetaRequest> {
    /**
     * Fields that are never set stay 0 and are still copied into the request.
     */
    long serverTime;
    long firstSequence;
    long lastSequence;

    public HeaderMetaBuilder setServerTime(long serverTime) {
        this.serverTime = serverTime;
        return this;
    }

    public HeaderMetaBuilder setFirstSequence(long firstSequence) {
        this.firstSequence = firstSequence;
        return this;
    }

    public HeaderMetaBuilder setLastSequence(long lastSequence) {
        this.lastSequence = lastSequence;
        return this;
    }

    @Override
    protected HeaderMetaBuilder self() {
        return this;
    }

    @Override
    public HeaderMetaRequest build() {
        return new HeaderMetaRequest(this);
    }
}
