package com.apptimize;

import java.util.List;

/**
 * A plain holder of config snapshots and two untyped values, with no behaviour.
 */
class ContextInfo {
    List<ConfigSnapshot> entries;
    Object detail;
    Object value;
}
