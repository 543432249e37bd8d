package com.apptimize;

import android.view.Display;

class DisplayUtils {
    public static int getDisplayRotation(Display display) {
        return display.getRotation();

    }
}
