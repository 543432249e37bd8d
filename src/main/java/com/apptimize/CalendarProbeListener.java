/*
 * Listener that sets a static HookManager flag whenever a probed method is called, ignoring the
 * call's details.
 */
package com.apptimize;

import java.lang.reflect.Method;

class CalendarProbeListener extends Listener {
    @Override
    public void onCall(Method method, Object object, Object[] args, Object result) {
        HookManager.calendarProbeCalled = true;
    }
}
