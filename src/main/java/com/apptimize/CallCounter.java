/*
 * Holds a single static integer counter starting at zero.
 */
package com.apptimize;

class CallCounter {
    static int count = 0;
}
