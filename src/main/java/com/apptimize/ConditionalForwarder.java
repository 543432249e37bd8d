/*
 * Visitor that copies a parameters node's SDK parameters into a shared builder, but only while a
 * boolean provider reports true.
 */
package com.apptimize;

class ConditionalForwarder extends AcceptingVisitor {

    private final SdkParametersBuilder parametersBuilder;

    private final BooleanProvider enabledFlag;

    public ConditionalForwarder(SdkParametersBuilder parametersBuilder, BooleanProvider enabledFlag) {
        this.parametersBuilder = parametersBuilder;
        this.enabledFlag = enabledFlag;
    }

    @Override
    public boolean accept(ParametersNode node) {
        // The flag is read on every visit rather than stored at construction, so changing it
        // affects later visits; true is returned either way.
        if (enabledFlag.get()) {
            parametersBuilder.add(node.getSdkParameters());
        }
        return true;
    }
}
