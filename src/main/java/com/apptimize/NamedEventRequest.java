package com.apptimize;

public class NamedEventRequest extends EventMeta {
    NamedEventRequest(NamedEventRequestBuilder<?> builder) {
        // eventType must be set before build; a null one throws NullPointerException.
        super(builder, 2, builder.name);
        put("eventType", builder.eventType.getKey());
        put("params", builder.attributes);
    }

    public static SelfTypeBuilder newBuilder() {
        return new SelfTypeBuilder(null);
    }
}
