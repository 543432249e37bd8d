/*
 * An attach-state listener that resumes its observer when the view is attached to a window and
 * pauses it when the view is detached.
 */
package com.apptimize;

import android.view.View;

class ViewListener implements View.OnAttachStateChangeListener {
    final ViewObserver observer;

    ViewListener(ViewObserver observer, View view) {
        this.observer = observer;
    }

    /**
     * Equality and hash depend only on the observer's identity, so two listeners for the same
     * observer count as one in hash-based collections. The view argument is never stored.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof ViewListener && ((ViewListener) other).observer == observer;
    }

    @Override
    public int hashCode() {
        return observer.hashCode();
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        observer.resume();
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        observer.pause();
    }
}
