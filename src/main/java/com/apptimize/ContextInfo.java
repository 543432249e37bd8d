package com.apptimize;

import java.util.List;

class ContextInfo {
    final List<ConfigSnapshot> entries;
    final Object detail;
    final Object value;

    ContextInfo(List<ConfigSnapshot> entries, Object detail, Object value) {
        this.entries = entries;
        this.detail = detail;
        this.value = value;
    }
}
