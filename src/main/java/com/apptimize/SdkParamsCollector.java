package com.apptimize;

class SdkParamsCollector extends AcceptingVisitor {
	/*package*/ final ConfigProcessor outer;
	/*package*/ final SdkParametersBuilder parametersBuilder;

	/*package*/ SdkParamsCollector(ConfigProcessor outer, SdkParametersBuilder parametersBuilder) {
		boolean z = ConfigProcessor.flag;

		this.parametersBuilder = parametersBuilder;
		this.outer = outer;

		if (Logger.enabled) {
			ConfigProcessor.flag = !z;
		}
	}

	@Override
	public boolean accept(ParametersNode node) {
		boolean z = ConfigProcessor.flag;

		parametersBuilder.add(node.getSdkParameters());

		if (z) {
			Logger.enabled = !Logger.enabled;
		}
		return true;
	}
}
