/*
 * Gives a default accept that returns true for each of ten node and message types. A subclass
 * overrides only the types it handles and inherits this result for the rest.
 */
package com.apptimize;

/**
 * Base class that accepts all visits
 */
public class AcceptingVisitor implements Visitor {
	
	@Override
	public boolean accept(ParametersNode node) {
		// Both subclasses in this document also return true after doing their own work, so
		// overriding changes what a visit does, never what it returns.
		return true;
	}

	@Override
	public boolean accept(BasicExperimentInfo node) { return true; }

	@Override
	public boolean accept(CodeBlockNode node) {
		return true;
	}

	@Override
	public boolean accept(GoalNode node) {
		return true;
	}

	@Override
	public boolean accept(FlagNode node) {
		return true;
	}

	@Override
	public boolean accept(VariantNode node) {
		return true;
	}

	@Override
	public boolean accept(UpdateNode node) {
		return true;
	}

	@Override
	public boolean accept(VariableNode node) {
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
