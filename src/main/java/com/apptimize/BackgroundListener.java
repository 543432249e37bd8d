/*
 * Single-method callback interface invoked through onTrigger.
 */
package com.apptimize;

interface BackgroundListener {
    void onTrigger();
}
