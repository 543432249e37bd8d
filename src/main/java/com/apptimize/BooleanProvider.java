/*
 * Single-method interface that supplies a boolean value on demand.
 */
package com.apptimize;

interface BooleanProvider {
    boolean get();
}
