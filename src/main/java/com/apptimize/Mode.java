package com.apptimize;

/**
 * Only two states; code switching on it has no third case.
 */
enum Mode {
    ENABLED,
    DISABLED
}
