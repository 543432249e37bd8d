/*
 * install registers a MethodHook on one method declared by Throwable and one public method of
 * Thread. The Throwable method name is chosen by the HookManager.isNougatOrLater check. Each
 * lookup has its own try block, so a missing method is logged and the other hook is still
 * attempted. Both hooks are passed to HookManager.addHookIfAbsent.
 */
package com.apptimize;

public class ThrowableHooks {
    private static final String[] strings = {decode(""), decode(""), decode(""), decode(""), decode("")};
    static final String tag = ThrowableHooks.class.getSimpleName();

    public static void install() {
        String throwableMethodName = strings[4];
        // The default name is replaced only when isNougatOrLater returns true.
        if (HookManager.isNougatOrLater()) {
            throwableMethodName = strings[3];
        }
        String threadMethodName = strings[1];
        try {
            // getDeclaredMethod finds the no-argument method declared in Throwable itself whatever
            // its access, while the lookup on Thread below uses getMethod, which finds only public
            // methods, inherited ones included.
            HookManager.addHookIfAbsent(Throwable.class.getDeclaredMethod(throwableMethodName), new MethodHook(null));
        } catch (NoSuchMethodException unused) {
            Logger.error(tag, strings[2]);
        }
        try {
            HookManager.addHookIfAbsent(Thread.class.getMethod(threadMethodName), new MethodHook(null));
        } catch (NoSuchMethodException unused) {
            Logger.error(tag, strings[0]);
        }
    }

    // Reverses the XOR obfuscation of the string constants.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            // The mask repeats every five positions, so index 9 gives 4 and uses mask 14.
            switch (index % 5) {
                case 0:
                    mask = 25;
                    break;
                case 1:
                    mask = 83;
                    break;
                case 2:
                    mask = 57;
                    break;
                case 3:
                    mask = 16;
                    break;
                default:
                    mask = 14;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }
}
