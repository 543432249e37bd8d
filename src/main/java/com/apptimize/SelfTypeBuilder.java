package com.apptimize;

class SelfTypeBuilder extends SelfTypeBuilder2<SelfTypeBuilder> {
    private SelfTypeBuilder() {
    }

    @Override
    protected SelfTypeBuilder self() {
        return this;
    }

    SelfTypeBuilder(SyntheticMarker2 marker) {
        this();
    }
}
