/*
 * Fluent builder base that collects a name and a parameter map and builds a RequestObject, which
 * reads them back through the static getName and getParams. setParams stores the caller's map as
 * given, and fields that are never set stay null.
 */
package com.apptimize;

import java.util.Map;

public abstract class RequestBuilder<T extends RequestBuilder<T>> extends ParamsBuilderBase<T, RequestObject> {
    private String name;
    private Map<String, Object> params;

    public T setName(String name) {
        this.name = name;
        return self();
    }

    public T setParams(Map<String, Object> params) {
        this.params = params;
        return self();
    }

    @Override
    public RequestObject build() {
        return new RequestObject(this);
    }

    static String getName(RequestBuilder builder) {
        return builder.name;
    }

    static Map getParams(RequestBuilder builder) {
        return builder.params;
    }
}
