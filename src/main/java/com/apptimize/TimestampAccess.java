/*
 * Holder with only a private constructor, so it can't be created from outside.
 */
package com.apptimize;

final class TimestampAccess {
    private TimestampAccess() {
    }
}
