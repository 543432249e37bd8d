/*
 * Fluent builder base holding an event list for EventRequest, which reads the list back through
 * the static getEvents. setEvents stores the caller's list as given.
 */
package com.apptimize;

import java.util.List;

public abstract class EventRequestBuilder<T extends EventRequestBuilder<T>> extends ParamsBuilderBase<T, EventRequest> {
    private List<AttributeMap> events;

    public T setEvents(List<AttributeMap> events) {
        this.events = events;
        return self();
    }

    @Override
    public EventRequest build() {
        return new EventRequest(this);
    }

    static List getEvents(EventRequestBuilder builder) {
        return builder.events;
    }
}
