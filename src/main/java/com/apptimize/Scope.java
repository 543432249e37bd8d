/*
 * Enum with two constants, one for the matched case and one for the unmatched case.
 */
package com.apptimize;

enum Scope {
    MATCHED,
    NOT_MATCHED
}
