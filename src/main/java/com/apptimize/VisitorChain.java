/*
 * A Visitor that combines two visitors, giving each node first to the first visitor and then to
 * the second. Every overload uses short-circuit &&. So the second visitor sees a node only when
 * the first returns true, and the chain returns true only when both do. The order of the
 * constructor arguments therefore decides which visitor gates the other.
 */
package com.apptimize;

class VisitorChain implements Visitor {
    private final Visitor first;
    private final Visitor second;

    VisitorChain(Visitor first, Visitor second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean accept(ParametersNode node) {
        // If first returns false, second is never called for this node.
        return first.accept(node) && second.accept(node);
    }

    @Override
    public boolean accept(BasicExperimentInfo node) {
        return first.accept(node) && second.accept(node);
    }

    @Override
    public boolean accept(CodeBlockNode node) {
        return first.accept(node) && second.accept(node);
    }

    @Override
    public boolean accept(GoalNode node) {
        return first.accept(node) && second.accept(node);
    }

    @Override
    public boolean accept(FlagNode node) {
        return first.accept(node) && second.accept(node);
    }

    @Override
    public boolean accept(VariantNode node) {
        return first.accept(node) && second.accept(node);
    }

    @Override
    public boolean accept(UpdateNode node) {
        return first.accept(node) && second.accept(node);
    }

    @Override
    public boolean accept(VariableNode node) {
        return first.accept(node) && second.accept(node);
    }

    @Override
    public boolean accept(JsonRule rule) {
        return first.accept(rule) && second.accept(rule);
    }

    @Override
    public boolean accept(MessageBuilder message) {
        return first.accept(message) && second.accept(message);
    }
}
