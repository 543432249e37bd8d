/*
 * Runs the per-fragment page update on the tracker. It records the fragment, then either builds a
 * page for it and attaches the root view, or removes the fragment and clears the root's page.
 */
package com.apptimize;

import android.view.View;

class FragmentRunnable implements Runnable {
    final ActivityTracker tracker;
    final Object fragment;
    final Integer pageAdapterPosition;
    final View root;

    FragmentRunnable(ActivityTracker tracker, Object fragment, View root, Integer pageAdapterPosition) {
        this.tracker = tracker;
        this.fragment = fragment;
        this.root = root;
        this.pageAdapterPosition = pageAdapterPosition;
    }

    @Override
    public void run() {
        tracker.fragments.track(fragment);

        Boolean explicitlyEnabled = tracker.explicitlyEnabled.get(fragment);

        // A missing entry in explicitlyEnabled counts as not enabled, so when explicit enabling is
        // required, only fragments mapped to true get a page.
        if (!tracker.explicitEnablingRequired || (explicitlyEnabled != null && explicitlyEnabled)) {
            PageContext ctx = tracker.createPage(fragment, root, pageAdapterPosition);
            tracker.updateRoot(ctx, root);
        } else {
            tracker.removeFragment(fragment, pageAdapterPosition);
            tracker.updateRoot(null, root);
        }
    }
}
