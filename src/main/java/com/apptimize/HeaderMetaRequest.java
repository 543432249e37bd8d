/*
 * An event with the fixed type value 13 that copies the builder's server time and its first and
 * last sequence numbers into its values.
 */
package com.apptimize;

public class HeaderMetaRequest extends EventMeta {
    HeaderMetaRequest(HeaderMetaBuilder builder) {
        super(builder, 13, "");
        put("serverTime", builder.serverTime);
        put("firstSequence", builder.firstSequence);
        put("lastSequence", builder.lastSequence);
    }

    public static HeaderMetaBuilder newBuilder() {
        return new HeaderMetaBuilder();
    }
}
