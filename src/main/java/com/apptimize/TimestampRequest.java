/*
 * Event that copies the builder's previous and new timestamps into its own entries, under fixed
 * key names.
 */
package com.apptimize;

public class TimestampRequest extends EventMeta {
    TimestampRequest(TimestampBuilder builder) {
        super(builder, 8, "");
        put("previousTimestamp", builder.previousTimestamp);
        put("newTimestamp", builder.newTimestamp);
    }

    public static TimestampBuilder newBuilder() {
        return new TimestampBuilder();
    }
}
