/*
 * Base for fluent event builders that share timing, sequence and identity fields. The self-bounded
 * type parameter T lets each setter return the concrete subclass through self(). Calls therefore
 * chain without casts until build produces the event of type R.
 */
package com.apptimize;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public abstract class ParamsBuilderBase<T extends ParamsBuilderBase<T, R>, R extends EventMeta> implements Serializable {
    long deviceTime;
    long timestamp;
    long elapsedRealtime;
    long startOffset;
    long sequence;
    HashMap<String, Object> identity;

    protected abstract T self();

    public abstract R build();

    public T setDeviceTime(long deviceTime) {
        this.deviceTime = deviceTime;
        return self();
    }

    public T setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return self();
    }

    public T setElapsedRealtime(long elapsedRealtime) {
        this.elapsedRealtime = elapsedRealtime;
        return self();
    }

    public T setStartOffset(long startOffset) {
        this.startOffset = startOffset;
        return self();
    }

    public T setIdentity(Map<String, Object> identity) {
        // The map is copied so that later edits by the caller don't alter the stored identity. A
        // null argument clears the identity.
        this.identity = identity == null ? null : new HashMap<String, Object>(identity);
        return self();
    }

    public T setSequence(long sequence) {
        this.sequence = sequence;
        return self();
    }

    public long getDeviceTime() {
        return deviceTime;
    }

    public long getElapsedRealtime() {
        return elapsedRealtime;
    }
}
