package com.apptimize;

import android.view.View;

class ViewListener implements View.OnAttachStateChangeListener {
    final ViewObserver observer;

    ViewListener(ViewObserver observer) {
        this.observer = observer;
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
