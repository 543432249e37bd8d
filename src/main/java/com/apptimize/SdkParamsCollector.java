package com.apptimize;

class SdkParamsCollector extends AcceptingVisitor {
	/*package*/ final ConfigProcessor outer;
	/*package*/ final SdkParametersBuilder newSdkParametersBuilder;

	/*package*/ SdkParamsCollector(ConfigProcessor outer, SdkParametersBuilder newSdkParametersBuilder) {
		boolean z = ConfigProcessor.flag;

		this.newSdkParametersBuilder = newSdkParametersBuilder;
		this.outer = outer;

		if (Logger.enabled) {
			ConfigProcessor.flag = !z;
		}
	}

	@Override
	public boolean accept(ParametersNode node) {
		boolean z = ConfigProcessor.flag;

		newSdkParametersBuilder.add(node.getSdkParameters());

		if (z) {
			Logger.enabled = !Logger.enabled;
		}
		return true;
	}
}
