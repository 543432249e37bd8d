package com.apptimize;

/**
 * Builds a MetaRequest; pendingCount is 0 unless set.
 */
public class MetaBuilder extends ParamsBuilderBase<MetaBuilder, MetaRequest> {
    int pendingCount;

    public MetaBuilder setPendingCount(int pendingCount) {
        this.pendingCount = pendingCount;
        return this;
    }

    @Override
    protected MetaBuilder self() {
        return this;
    }

    @Override
    public MetaRequest build() {
        return new MetaRequest(this);
    }
}
