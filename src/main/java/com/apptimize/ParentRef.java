package com.apptimize;

public class ParentRef {
    final Dispatcher parent;

    public ParentRef(Dispatcher d) {
        parent = d;
    }
}
