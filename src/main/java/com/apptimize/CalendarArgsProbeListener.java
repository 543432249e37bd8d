/*
 * Subclass that inherits the calendar probe behavior unchanged.
 */
package com.apptimize;

class CalendarArgsProbeListener extends CalendarProbeListener {
}
