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
	public boolean accept(ExperimentNode exp) { return true; }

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

}
