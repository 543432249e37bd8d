package com.apptimize;

class TimingSection {
    private static final String TAG = TimingSection.class.getSimpleName();
    private final long startNanos;

    TimingSection(long startNanos) {
        this.startNanos = startNanos;
    }

    long stop() {
        long elapsedMillis = (System.nanoTime() - startNanos) / 1000000L;
        Logger.debug(TAG, String.valueOf(elapsedMillis));
        return elapsedMillis;
    }
}
