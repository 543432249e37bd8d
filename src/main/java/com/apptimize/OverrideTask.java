package com.apptimize;

import android.view.View;

class OverrideTask implements Runnable {
    final ViewObserver observer;
    final BindingFactory<?, ?, ?> binding;

    OverrideTask(ViewObserver observer, BindingFactory<?, ?, ?> binding, View view) {
        this.observer = observer;
        this.binding = binding;
    }

    @Override
    public void run() {
        // Saves the previous flag and restores it in finally, so nested runs and exceptions leave
        // it as found.
        boolean applying = observer.applying;
        observer.applying = true;
        try {
            for (Substitution substitution : observer.state.getSubstitutions()) {
                substitution.apply(binding);
            }
        } finally {
            observer.applying = applying;
        }
    }
}
