/*
 * Visitor that adds every parameters node's SDK parameters to a shared builder with no condition,
 * unlike the flag-gated forwarder.
 */
package com.apptimize;

class SdkParamsCollector extends AcceptingVisitor {
	/*package*/ final ConfigProcessor outer;
	/*package*/ final SdkParametersBuilder parametersBuilder;

	/*package*/ SdkParamsCollector(ConfigProcessor outer, SdkParametersBuilder parametersBuilder) {
		boolean flag = ConfigProcessor.flag;

		this.parametersBuilder = parametersBuilder;
		this.outer = outer;

		if (Logger.enabled) {
			ConfigProcessor.flag = !flag;
		}
	}

	@Override
	public boolean accept(ParametersNode node) {
		// The static flag is read before the add, and Logger.enabled is flipped after it only when
		// that flag was true.
		boolean flag = ConfigProcessor.flag;

		parametersBuilder.add(node.getSdkParameters());

		if (flag) {
			Logger.enabled = !Logger.enabled;
		}
		return true;
	}
}
