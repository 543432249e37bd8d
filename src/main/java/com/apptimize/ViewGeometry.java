/*
 * Static helpers that report where a view's parent sits in its window and whether any part of the
 * view is visible on screen.
 */
package com.apptimize;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

public class ViewGeometry {
    public static Point getWindowOffset(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        // Subtracting the view's left and top (relative to its parent) from its in-window location
        // gives the parent's window offset. For example, location (120, 300) with left 20 and top
        // 100 gives (100, 200).
        return new Point(location[0] - view.getLeft(), location[1] - view.getTop());
    }

    public static boolean isVisible(View view) {
        return view.getGlobalVisibleRect(new Rect());
    }
}
