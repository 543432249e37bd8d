/*
 * RuleFilter that accepts every config info and every JSON rule; both overloads simply return
 * true.
 */
package com.apptimize;

final class AcceptAllFilter extends RuleFilter {

	AcceptAllFilter(Visitor filterTarget) {
		super(filterTarget);
	}

	@Override
	public boolean shouldAccept(ConfigInfo configInfo) {
		return true;
	}

	@Override
	public boolean shouldAccept(JsonRule rule) {
		return true;
	}
}
