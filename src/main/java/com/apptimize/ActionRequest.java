package com.apptimize;

import java.util.Arrays;
import java.util.HashMap;

class ActionRequest extends HashMap<String, Object>
{
    final ServiceClient serviceClient;
    final String providerName;
    final String actionName;
    final Object[] args;
    final long msgChecksum;
    final long myChecksum;
    private static final String[] STRINGS;

    // Decodes the string table.
    static {
        String[] decoded = new String[7];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int next = -1;
        outer: while (true) {
            int stage = next;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int position = 0;
            int limit = length;
            char[] buffer = chars;
            int mode;
            if (length == 1) {
                mode = 0;
            } else {
                mode = 1;
            }
            while (true) {
                if (mode == 0) {
                    char[] work = buffer;
                    int offset = position;
                    while (true) {
                        char ch = work[offset];
                        int key;
                        switch (position % 5) {
                            case 0:
                                key = 38;
                                break;
                            case 1:
                                key = 89;
                                break;
                            case 2:
                                key = 48;
                                break;
                            case 3:
                                key = 38;
                                break;
                            default:
                                key = 102;
                                break;
                        }
                        work[offset] = (char) (ch ^ key);
                        position++;
                        if ((limit = limit) != 0) {
                            break;
                        }
                        work = buffer;
                        offset = limit;
                    }
                    mode = 1;
                    continue;
                }
                if ((limit = limit) <= position) {
                    String value = new String(buffer).intern();
                    int end = limit;
                    switch (stage) {
                        case 0:
                            target[index] = value;
                            target = decoded;
                            index = 2;
                            encoded = "";
                            next = 1;
                            continue outer;
                        case 1:
                            target[index] = value;
                            target = decoded;
                            index = 3;
                            encoded = "";
                            next = 2;
                            continue outer;
                        case 2:
                            target[index] = value;
                            target = decoded;
                            index = 4;
                            encoded = "";
                            next = 3;
                            continue outer;
                        case 3:
                            target[index] = value;
                            target = decoded;
                            index = 5;
                            encoded = "";
                            next = 4;
                            continue outer;
                        case 4:
                            target[index] = value;
                            target = decoded;
                            index = 6;
                            encoded = "";
                            next = 5;
                            continue outer;
                        case 5:
                            target[index] = value;
                            break outer;
                        default:
                            target[index] = value;
                            target = decoded;
                            index = 1;
                            encoded = "";
                            next = 0;
                            continue outer;
                    }
                }
                mode = 0;
            }
        }
        STRINGS = decoded;
    }

    ActionRequest(
        ServiceClient serviceClient,
        String providerName,
        String actionName,
        Object[] args,
        long msgChecksum,
        long myChecksum)
    {
        int count = CallCounter.count;
        this.serviceClient = serviceClient;
        this.providerName = providerName;
        this.actionName = actionName;
        this.args = args;
        this.msgChecksum = msgChecksum;
        this.myChecksum = myChecksum;

        put(STRINGS[1], STRINGS[2]);
        put(STRINGS[4], providerName);
        put(STRINGS[5], actionName);
        put(STRINGS[3], Arrays.toString(args));
        put(STRINGS[6], msgChecksum);
        put(STRINGS[0], myChecksum);
        if (Logger.counting) {
            count++;
            CallCounter.count = count;
        }
    }

}
