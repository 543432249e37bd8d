/*
 * Lists six event kinds. Each kind carries a key string and a v3 prefix string, exposed through
 * getters.
 */
package com.apptimize;

public enum EventType {
    CUSTOM("", ""),
    SUBSET("", ""),
    STATE_CHANGE("", ""),
    STRUCTURED("", ""),
    COMPOSITE("", ""),
    SIGNING_CERTIFICATE("", "");

    private final String key;
    private final String v3Prefix;

    EventType(String key, String v3Prefix) {
        this.key = key;
        this.v3Prefix = v3Prefix;
    }

    public String getKey() {
        return key;
    }

    public String getV3Prefix() {
        return v3Prefix;
    }
}
