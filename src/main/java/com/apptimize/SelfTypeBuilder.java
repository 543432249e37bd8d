package com.apptimize;

class SelfTypeBuilder extends SelfTypeBuilder2<SelfTypeBuilder> {
    private SelfTypeBuilder() {
    }

    @Override
    protected SelfTypeBuilder self() {
        return this;
    }

    SelfTypeBuilder(NamedEventRequestAccessMarker marker) {
        this();
    }
}
