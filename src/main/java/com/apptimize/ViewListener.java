package com.apptimize;

import android.view.View;

class ViewListener implements View.OnAttachStateChangeListener {
    final ViewObserver observer;
    final View view;

    ViewListener(ViewObserver observer, View view) {
        this.observer = observer;
        this.view = view;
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
