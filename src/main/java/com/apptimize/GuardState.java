/*
 * A holder that cannot be instantiated, with one static int mode that is zero until assigned.
 */
package com.apptimize;

final class GuardState {
    static int mode;

    private GuardState() {
    }
}
