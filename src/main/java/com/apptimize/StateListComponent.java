/*
 * Wraps a StateListDrawable as a component tree: each state set is paired by index with a child
 * component, and createDrawable rebuilds a new StateListDrawable from the children's drawables.
 * Style changes are pushed down to every child.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class StateListComponent extends ComponentBase {
    private final List<int[]> stateSets = new ArrayList<>();
    private final List<ComponentBase> states;

    public StateListComponent(DrawableInfo info, StateListDrawable drawable, List<ComponentBase> states) {
        super(info);
        this.states = states;
        // getStateCount, getStateSet and getStateDrawable are public only from API 29, so on older
        // versions no states are read and stateSets stays empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            for (int i = 0; i < drawable.getStateCount(); i++) {
                stateSets.add(drawable.getStateSet(i));
                // Appends to the list passed in by the caller, which this object keeps and shares.
                states.add(DrawableUtils.wrapDrawable(drawable.getStateDrawable(i)));
            }
        }
    }

    @Override
    public String getName() {
        return StateListDrawable.class.getSimpleName();
    }

    @Override
    public Drawable createDrawable(ComponentBase original) {
        StateListDrawable result = new StateListDrawable();
        // Children are matched to state sets by index, so states.get(i) is added with
        // stateSets.get(i).
        for (int i = 0; i < states.size(); i++) {
            Drawable state = states.get(i).getDrawable(original);
            // A state whose child gives no drawable is left out rather than added with null.
            if (state != null) {
                result.addState(stateSets.get(i), state);
            }
        }
        return result;
    }

    @Override
    public void applyStyle(DrawableBridge bridge) {
        for (ComponentBase state : states) {
            state.applyStyle(bridge);
        }
    }
}
