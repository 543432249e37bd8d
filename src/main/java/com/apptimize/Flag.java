/*
 * A two-state result: satisfied or not satisfied.
 */
package com.apptimize;

enum Flag {
    SATISFIED,
    NOT_SATISFIED
}
