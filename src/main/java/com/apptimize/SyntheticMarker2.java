package com.apptimize;

final class SyntheticMarker2 {
    private SyntheticMarker2() {
    }
}
