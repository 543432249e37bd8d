/*
 * A double-dispatch target with one boolean accept overload per node type. The overload is chosen
 * by the static type of the argument at the call site.
 */
package com.apptimize;

public interface Visitor {
    boolean accept(ParametersNode node);

    boolean accept(BasicExperimentInfo node);

    boolean accept(CodeBlockNode node);

    boolean accept(GoalNode node);

    boolean accept(FlagNode node);

    boolean accept(VariantNode node);

    boolean accept(UpdateNode node);

    boolean accept(VariableNode node);

    boolean accept(JsonRule rule);

    boolean accept(MessageBuilder message);
}
