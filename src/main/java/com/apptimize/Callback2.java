package com.apptimize;

interface Callback2 {
    void onTrigger();
}
