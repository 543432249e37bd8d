/*
 * Gives the value stored for a string key.
 */
package com.apptimize;

public interface ValueLookup {
    Object get(String key);
}
