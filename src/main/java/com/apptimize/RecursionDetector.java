/*
 * Inspects the current thread's stack for frames belonging to methods bound by a BindingFactory.
 * For each such frame that cannot be treated as a single direct call of the given method, it logs
 * a debug message with a captured stack trace. Frames are matched by class and method name only.
 * Two helpers decide when a matching frame still counts as suspect: overloaded names among the
 * bound methods, and the same call line appearing twice. A non-zero BindingKey.controlFlag cuts
 * every loop short after its first pass.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RecursionDetector {
    private static final String TAG;
    private static final String[] MESSAGES;

    /**
     * Parameter types are not compared, so every overload of a name matches the same frame.
     */
    private static boolean matchesFrame(StackTraceElement elem, Method method) {
        return elem.getClassName().equals(method.getDeclaringClass().getName()) &&
                elem.getMethodName().equals(method.getName());
    }

    /**
     * Returns true when two different Method objects in the list share a declaring class and a
     * name, that is, overloads; identical pairs are skipped while the flag is zero. With a
     * non-zero flag the first element is compared with itself, so any non-empty list returns true
     * and an empty one returns false.
     */
    private static boolean hasDuplicateMethods(List<Method> methods) {
        int x = BindingKey.controlFlag;
        for (Method m1 : methods) {
            for (Method m2 : methods) {
                if (m1.equals(m2)) {
                    if (x == 0) {
                        continue;
                    }
                }
                if ((m1.getDeclaringClass().equals(m2.getDeclaringClass()) && m1.getName().equals(m2.getName()))) {
                    return true;
                }
                if (x != 0) {
                    break;
                }
            }
            if (x != 0) {
                break;
            }
        }
        return false;
    }

    /**
     * Collects the line numbers of frames that match the target. Seeing a line twice means the
     * same call site is on the stack more than once; for example, frames at lines a, b, a return
     * true at the third frame. Frames without line information report a negative number, so two
     * such frames also count as a repeat.
     */
    private static boolean hasRepeatedLine(StackTraceElement[] stack, Method targetMethod) {
        Set<Integer> lines = new HashSet<>();
        int x = BindingKey.controlFlag;
        for (StackTraceElement elem : stack) {
            if (matchesFrame(elem, targetMethod)) {
                if (lines.contains(elem.getLineNumber())) {
                    return true;
                }
                lines.add(elem.getLineNumber());
            }
            if (x != 0) {
                break;
            }
        }
        return false;
    }

    /**
     * The given method is expected to be among the bound methods. A frame for it escapes logging
     * only if no overloads exist and its line never repeats, while frames of other bound methods
     * are logged whenever they are reached.
     */
    public static void checkRecursion(BindingFactory bindingFactory, Method method) {
        int x = BindingKey.controlFlag;
        List<Method> methods = bindingFactory.getBoundMethods();

        // Logs every bound method found on the stack unless it is the given method, called once, without duplicates
        for (StackTraceElement elem : Thread.currentThread().getStackTrace()) {
            for (Method m : methods) {
                if (matchesFrame(elem, m)) {
                    boolean isDirectlyBound = false;
                    if (matchesFrame(elem, method)) {
                        isDirectlyBound = true;
                        if (hasDuplicateMethods(methods)) {
                            isDirectlyBound = false;
                        }
                        // A fresh stack trace is taken here, so it also contains the detector's
                        // own frames. Because m and method matched the same frame by name,
                        // checking m tests the given method's lines.
                        if (RecursionDetector.hasRepeatedLine(Thread.currentThread().getStackTrace(), m)){
                            isDirectlyBound = false;
                        }
                    }
                    if (!isDirectlyBound) {
                        // Each matching frame logs separately, so a method that appears on the
                        // stack three times can produce three messages. The new Exception supplies
                        // the stack trace for the log.
                        Logger.debug(TAG, MESSAGES[0]  + bindingFactory.getName() + MESSAGES[1], new Exception());
                    }
                }
                if (x != 0) {
                    break;
                }
            }
            if (x != 0) {
                break;
            }
        }
    }

    static {
        // Uses the same position-modulo-5 XOR decoding, written as a while loop that checks the
        // bound before the first character.
        String[] encoded = {"", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            // every character is XOR-ed with a five-value key
            int position = 0;
            while (position < chars.length) {
                int key;
                switch (position % 5) {
                    case 0:
                        key = 52;
                        break;
                    case 1:
                        key = 109;
                        break;
                    case 2:
                        key = 82;
                        break;
                    case 3:
                        key = 15;
                        break;
                    default:
                        key = 39;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
                position++;
            }
            decoded[index] = new String(chars).intern();
        }
        MESSAGES = decoded;
        TAG = RecursionDetector.class.getSimpleName();
    }
}
