/*
 * Static helpers for time, maps, exceptions and files. They share a two-entry string table that
 * the static initializer decodes before any method can read it. The three loops read
 * LoopGuard.stop once at entry; when it is set, each loop stops after handling its first element.
 */
package com.apptimize;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

public class Utils {
    private static final String TAG;
    /**
     * Index 0 is the separator used by stackTraceToString, and index 1 is returned by getLabel.
     */
    private static final String[] STRINGS;

    static {
        // decodes the XOR-encoded string table
        String[] encoded = new String[]{"", ""};
        String[] decoded = new String[2];
        for (int slot = 0; slot < decoded.length; slot++) {
            char[] chars = encoded[slot].toCharArray();
            int length = chars.length;
            int index = 0;
            // strings of at most one character skip the first bounds check
            boolean checked = length > 1 || length == 0;
            while (!checked || index < length) {
                int key;
                switch (index % 5) {
                    case 0:
                        key = 40;
                        break;
                    case 1:
                        key = 6;
                        break;
                    case 2:
                        key = 66;
                        break;
                    case 3:
                        key = 60;
                        break;
                    default:
                        key = 67;
                        break;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
                checked = true;
            }
            decoded[slot] = new String(chars).intern();
        }
        STRINGS = decoded;
        TAG = Utils.class.getSimpleName();
    }

    /**
     * Dividing by 1000.0 keeps the fraction: 1500 ms gives 1.5.
     */
    public static double currentTimeSeconds() {
        return System.currentTimeMillis() / 1000.0;
    }

    public static String getLabel() {
        return STRINGS[1];
    }

    /**
     * Type inference lets a caller write Map<String, Integer> m = Utils.create() without repeating
     * the type parameters.
     */
    public static <K, V> Map<K, V> create() {
        return new HashMap<K, V>();
    }

    /**
     * Counts the arguments that are not null. An empty call returns 0, and countNonNull(a, null,
     * b) returns 2. Passing a null array itself throws a NullPointerException on values.length.
     */
    public static int countNonNull(Object ... values) {
        boolean stop = LoopGuard.stop;
        int count = 0;
        int length = values.length;
        int index = 0;
        while (index < length) {
            count += values[index] != null ? 1 : 0;
            ++index;
            // The flag is read once before the loop, so a change made while the loop runs has no
            // effect.
            if (stop) break;
        }
        return count;
    }

    /**
     * Copies each entry whose key is an instance of clazz into a new HashMap typed by that key
     * class, leaving the input map unchanged. Example: keys 1, "a" and 2 filtered with
     * Integer.class keep 1 and 2. A null key fails isInstance and is dropped.
     */
    public static <T, U extends T, V> Map<U, V> filterByKeyType(Map<T, V> map, Class<U> clazz) {
        boolean stop = LoopGuard.stop;
        HashMap<U, V> filtered = new HashMap<U, V>();
        for (Map.Entry<T, V> entry : map.entrySet()) {
            if (clazz.isInstance(entry.getKey())) {
                filtered.put(clazz.cast(entry.getKey()), entry.getValue());
            }
            if (stop) break;
        }
        return filtered;
    }

    /**
     * Writes a header line of class name, separator and message, then the full printed stack
     * trace. A null message appears as the text null, because string concatenation turns null into
     * that text.
     */
    public static String stackTraceToString(Exception exception) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        printWriter.println(exception.getClass().getName() + STRINGS[0] + exception.getMessage());
        exception.printStackTrace(printWriter);
        return stringWriter.toString();
    }

    /**
     * Deletes children depth-first before the path itself, because File.delete fails on a
     * non-empty directory. listFiles returns null for an I/O error or an unreadable directory, and
     * in that case only the final delete is attempted. The boolean results of delete are not
     * checked, so failures pass silently.
     */
    public static void deleteRecursively(File file) {
        boolean stop = LoopGuard.stop;
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                int length = children.length;
                int index = 0;
                while (index < length) {
                    File child = children[index];
                    if (child != null) {
                        Utils.deleteRecursively(child);
                    }
                    // Breaking before the increment means that, when the flag is set, only the
                    // first child is visited.
                    if (stop) break;
                    ++index;
                }
            }
        }
        file.delete();
    }

}
