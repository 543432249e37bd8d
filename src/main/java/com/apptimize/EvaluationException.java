/*
 * An unchecked exception that carries only a message.
 */
package com.apptimize;

public class EvaluationException extends RuntimeException {
    public EvaluationException(String message) {
        super(message);
    }
}
