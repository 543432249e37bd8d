/*
 * Checked exception that carries only a message, passed straight to Exception.
 */
package com.apptimize;

public class ApptimizeException extends Exception {
    public ApptimizeException(String message) {
        super(message);
    }
}
