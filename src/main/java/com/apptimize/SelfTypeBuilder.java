/*
 * Concrete NamedEventRequestBuilder whose self() returns this, so inherited setters chain with
 * this type. The marker constructor only gives access to the private one.
 */
package com.apptimize;

class SelfTypeBuilder extends NamedEventRequestBuilder<SelfTypeBuilder> {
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
