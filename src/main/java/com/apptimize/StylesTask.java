/*
 * When run, hands the source's style version and styles to the source's tracker through
 * applyStyles.
 */
package com.apptimize;

class StylesTask implements Runnable {
    final StylesRunnable source;

    StylesTask(StylesRunnable source) {
        this.source = source;
    }

    @Override
    public void run() {
        source.tracker.applyStyles(source.styleVersion, source.styles);
    }
}
