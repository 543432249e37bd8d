package com.apptimize;

public class MetaRequest extends EventMeta {
    MetaRequest(MetaBuilder builder) {
        // Passes 12 and an empty name to EventMeta; pendingCount is always put.
        super(builder, 12, "");
        put("pendingCount", builder.pendingCount);
    }

    public static MetaBuilder newBuilder() {
        return new MetaBuilder();
    }
}
