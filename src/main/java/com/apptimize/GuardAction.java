/*
 * A static run() whose only step is a static disable() call on a class in this package.
 */
package com.apptimize;

class GuardAction {
    static void run() {
        Apptimize.disable();
    }
}
