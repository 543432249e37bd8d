/*
 * Fluent builder that records a previous and a new timestamp and builds a TimestampRequest from
 * itself.
 */
package com.apptimize;

public class TimestampBuilder extends ParamsBuilderBase<TimestampBuilder, TimestampRequest> {
    long previousTimestamp;
    long newTimestamp;

    public TimestampBuilder setPreviousTimestamp(long previousTimestamp) {
        this.previousTimestamp = previousTimestamp;
        return this;
    }

    public TimestampBuilder setNewTimestamp(long newTimestamp) {
        this.newTimestamp = newTimestamp;
        return this;
    }

    /**
     * Returning this lets the inherited setters keep the concrete builder type in chained calls.
     */
    @Override
    protected TimestampBuilder self() {
        return this;
    }

    @Override
    public TimestampRequest build() {
        return new TimestampRequest(this);
    }
}
