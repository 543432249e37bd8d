/*
 * Contract for reporting named events with properties, and experiment accesses.
 */
package com.apptimize;

import java.util.Map;

public interface EventListener {
    public void onEvent(String name, EventType data, Map<String, Object> properties);

    public void onExperimentAccessed(long experimentId);
}
