/*
 * Base for a code-block test; subclasses supply baseline(), and runTest invokes it.
 */
package com.apptimize;

public abstract class ApptimizeTest {
    public abstract void baseline();
}
