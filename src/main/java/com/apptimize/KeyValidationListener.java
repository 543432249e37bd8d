package com.apptimize;

public interface KeyValidationListener {
    /**
     * Returns whether the pairing key validates for the given package name.
     */
    boolean validateKey(String pairingKey, String packageName);
}
