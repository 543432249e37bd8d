/*
 * Flush entry point that only asks the hook manager to collect garbage if needed.
 */
package com.apptimize;

class CacheFlusher {
    static void flush(AppContext appContext) {
        HookManager.gcIfNeeded();
    }
}
