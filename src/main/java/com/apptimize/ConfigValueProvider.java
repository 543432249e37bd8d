/*
 * Supplies one config string taken from the active test runner. It returns null when
 * logGate.logMessage returns true for its verbose message, or when no test runner is set, which
 * also logs a warning. Otherwise it reads ApptimizeTestRunner.sharedKey from the runner's CONFIG
 * attributes.
 */
package com.apptimize;

final class ConfigValueProvider implements BinderSource<String> {
    private static final String[] strings = { decode(""), decode("") };

    @Override
    public String get() {
        // All reads of the shared Apptimize fields logGate and testRunner happen inside this lock,
        // so each null check and the use that follows it see the same value.
        synchronized (Apptimize.lock) {
            if (Apptimize.logGate != null
                    && Apptimize.logGate.logMessage(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, strings[0])) {
                return null;
            }

            if (Apptimize.testRunner != null) {
                // The cast requires a String to be stored under the key, and any other type throws
                // ClassCastException. A missing key gives null.
                return (String) Apptimize.testRunner.getAttributes(AttributeType.CONFIG).get(ApptimizeTestRunner.sharedKey);
            }
            Logger.warn(Apptimize.TAG, strings[1]);
            return null;
        }
    }

    // XOR-decodes an obfuscated string constant
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 68;
                    break;
                case 1:
                    key = 117;
                    break;
                case 2:
                    key = 75;
                    break;
                case 3:
                    key = 17;
                    break;
                default:
                    key = 21;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
