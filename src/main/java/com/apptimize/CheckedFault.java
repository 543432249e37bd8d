/*
 * Checked exception carrying only a message, declared by binding reads and writes.
 */
package com.apptimize;

class CheckedFault extends Exception {
    CheckedFault(String message) {
        super(message);
    }
}
