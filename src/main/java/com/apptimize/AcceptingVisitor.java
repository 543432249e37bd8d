package com.apptimize;

/**
 * Base class that accepts all visits
 */
public class AcceptingVisitor implements Visitor {
	
	@Override
	public boolean accept(ParametersNode exp) {
		return true;
	}

	@Override
	public boolean accept(BasicExperimentInfo exp) { return true; }

	@Override
	public boolean accept(CodeBlockNode exp) {
		return true;
	}

	@Override
	public boolean accept(GoalNode exp) {
		return true;
	}

	@Override
	public boolean accept(FlagNode exp) {
		return true;
	}

	@Override
	public boolean accept(VariantNode exp) {
		return true;
	}

	@Override
	public boolean accept(UpdateNode exp) {
		return true;
	}

	@Override
	public boolean accept(VariableNode exp) {
		return true;
	}

	@Override
	public boolean accept(JsonRule rule) {
		return true;
	}

	@Override
	public boolean accept(MessageBuilder message) {
		return true;
	}

}
