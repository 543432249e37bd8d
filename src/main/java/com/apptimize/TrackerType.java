/*
 * Tracker kinds, each with its own database file name; PRIMARY gives
 * com.apptimize.trackertype.primary.db.
 */
package com.apptimize;

import java.util.Locale;

public enum TrackerType {
    PRIMARY,
    SECONDARY;

    String databaseName() {
        return TrackerType.class.getName().toLowerCase(Locale.US) + "." + name().toLowerCase(Locale.US) + ".db";
    }
}
