package com.apptimize;

/**
 * An unchecked exception that carries only a message.
 */
class ConfigFormatException extends RuntimeException {
    ConfigFormatException(String message) {
        super(message);
    }
}
