package com.apptimize;

import java.util.Map;

class ConfigProcessor {
    static boolean flag;

    Map<String, Object> collectSdkParameters(Visitable config) {
        SdkParametersBuilder builder = new SdkParametersBuilder();
        new AcceptAllFilter(new SdkParamsCollector(this, builder)).walk(config);
        return builder.build();
    }
}
