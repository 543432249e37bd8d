package com.apptimize;

class ConditionalForwarder extends AcceptingVisitor {

    private final SdkParametersBuilder forwarder;

    private final BooleanProvider enabledFlag;

    public ConditionalForwarder(SdkParametersBuilder forwarder, BooleanProvider enabledFlag) {
        this.forwarder = forwarder;
        this.enabledFlag = enabledFlag;
    }

    @Override
    public boolean accept(ParametersNode node) {
        if (enabledFlag.get()) {
            forwarder.add(node.getSdkParameters());
        }
        return true;
    }
}
