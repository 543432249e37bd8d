package com.apptimize;

class HookSetup {
    /**
     * Its only step installs ThrowableHooks.
     */
    static void onInitialized() {
        ThrowableHooks.install();
    }
}
