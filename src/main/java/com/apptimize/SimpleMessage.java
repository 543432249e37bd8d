/*
 * A BaseMessage subtype that carries no payload of its own: writeJson adds nothing to the JSON.
 * The type name is a constant computed when the class loads, and the type id is fixed at 5. create
 * returns a SimpleMessageBuilder, and the constructor passes the builder straight to BaseMessage.
 */
package com.apptimize;

import org.json.JSONObject;

class SimpleMessage extends BaseMessage {
    private static final String label = decode("");

    public static Builder<?> create() {
        return new SimpleMessageBuilder();
    }

    protected SimpleMessage(Builder<?> builder) {
        super(builder);
    }

    @Override
    protected void writeJson(JSONObject json) {
    }

    @Override
    protected String getTypeName() {
        return label;
    }

    @Override
    protected int getTypeId() {
        return 5;
    }

    // Reverses the XOR obfuscation of the string constant.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            // Masks cycle every five characters, so index 5 gives 0 and uses mask 12.
            switch (index % 5) {
                case 0:
                    mask = 12;
                    break;
                case 1:
                    mask = 19;
                    break;
                case 2:
                    mask = 22;
                    break;
                case 3:
                    mask = 92;
                    break;
                default:
                    mask = 114;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }
}
