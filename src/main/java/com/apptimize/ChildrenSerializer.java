/*
 * Lists a view group's child indices in drawing order as a JSON array.
 */
package com.apptimize;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

public class ChildrenSerializer {
    public static JSONArray drawingOrder(ViewGroup group) {
        List<View> children = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            children.add(group.getChildAt(i));
        }
        // getZ exists from Lollipop on; earlier versions keep index order. The sort is stable, so
        // Z values 2, 0, 0 give [1, 2, 0].
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Collections.sort(children, (x, y) -> Float.compare(x.getZ(), y.getZ()));
        }
        JSONArray order = new JSONArray();
        for (View child : children) {
            order.put(group.indexOfChild(child));
        }
        return order;
    }
}
