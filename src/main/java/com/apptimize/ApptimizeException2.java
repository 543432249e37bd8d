package com.apptimize;

class ApptimizeException2 extends RuntimeException {
    ApptimizeException2(String message) {
        super(message);
    }
}
