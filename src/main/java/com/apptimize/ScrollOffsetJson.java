/*
 * Builds a JSON object holding a view's current horizontal and vertical scroll offsets, and keeps
 * the observer and view alongside it.
 */
package com.apptimize;

import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

class ScrollOffsetJson extends JSONObject {
    final ViewObserver observer;
    final View view;
    ScrollOffsetJson(ViewObserver observer, View v) throws JSONException {
        this.observer = observer;
        this.view = v;
        put("", v.getScrollX());
        put("", v.getScrollY());
    }
}
