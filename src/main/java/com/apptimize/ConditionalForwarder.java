package com.apptimize;

class ConditionalForwarder extends AcceptingVisitor {

    private final SdkParametersBuilder forwarder;

    private BooleanProvider enabledFlag;

    public ConditionalForwarder(SdkParametersBuilder forwarder) {
        this.forwarder = forwarder;
    }

    @Override
    public boolean accept(ParametersNode node) {
        if (enabledFlag.get()) {
            forwarder.add(node.getSdkParameters());
        }
        return true;
    }
}
