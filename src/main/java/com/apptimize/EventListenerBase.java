/*
 * An abstract base whose subclasses receive a Visitable object through dispatch.
 */
package com.apptimize;

abstract class EventListenerBase {
    public abstract void dispatch(Visitable object);
}
