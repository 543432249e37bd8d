/*
 * A ComponentBase that does nothing. It is constructed with null, applyStyle leaves the bridge
 * untouched, and createDrawable always returns null, so callers must handle a missing drawable.
 * getName returns a constant that is computed once when the class loads.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

public class EmptyComponent extends ComponentBase {
    private static final String name = decode("");

    public EmptyComponent() {
        super(null);
    }

    @Override
    public void applyStyle(DrawableBridge drawableBridge) {
    }

    @Override
    public Drawable createDrawable(ComponentBase other) {
        // Returns null whatever component is passed in.
        return null;
    }

    @Override
    public String getName() {
        return name;
    }

    // Reverses the XOR obfuscation of the string constant.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            // The mask depends on index % 5, so index 8 gives 3 and uses mask 99.
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 69;
                    break;
                case 1:
                    mask = 106;
                    break;
                case 2:
                    mask = 65;
                    break;
                case 3:
                    mask = 99;
                    break;
                default:
                    mask = 95;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }
}
