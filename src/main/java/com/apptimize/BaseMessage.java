/*
 * Abstract base for messages that write themselves into a JSON object and expose a type name and a
 * numeric type id, each created through a typed Builder.
 */
package com.apptimize;

import org.json.JSONObject;

abstract class BaseMessage {
    static boolean controlFlag = false;

    protected BaseMessage(Builder<?> builder) {
    }

    protected abstract void writeJson(JSONObject json);

    protected abstract String getTypeName();

    protected abstract int getTypeId();

    abstract static class Builder<T extends BaseMessage> {
        abstract T build();
    }
}
