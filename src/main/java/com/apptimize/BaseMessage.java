package com.apptimize;

import org.json.JSONObject;

abstract class BaseMessage {
    static boolean controlFlag = false;

    protected BaseMessage(MessageBuilder<?> builder) {
    }

    protected abstract void writeJson(JSONObject json);

    protected abstract String getTypeName();

    protected abstract int getTypeId();
}
