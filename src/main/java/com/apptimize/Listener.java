package com.apptimize;

import java.lang.reflect.Method;

public abstract class Listener {
    static boolean halt;
    static int counter;

    /**
     * Receives the hooked method, its receiver, its arguments and its result.
     */
    public abstract void onCall(Method method, Object object, Object[] args, Object result);
}
