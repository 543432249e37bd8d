/*
 * Registers one binding with the registry it is given. The binding pairs the first table string
 * with the STATE key and a Boolean value type, and reads a boolean field of CompoundButton named
 * by the second table string. The table is filled once, when the class loads, by passing each
 * entry through decode.
 */
package com.apptimize;

import android.widget.CompoundButton;

public class CheckedBindingRegistrar
{
    private static final String[] strings = { decode(""), decode("") };

    // Obfuscated literals: each character is XORed with a rotating five-value key.
    private static String decode( String encoded )
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 96;
                    break;
                case 1:
                    key = 35;
                    break;
                case 2:
                    key = 98;
                    break;
                case 3:
                    key = 110;
                    break;
                default:
                    key = 58;
                    break;
            }
            // XOR is its own inverse, so running decode on its own output gives back the input,
            // and the key sequence restarts every five characters.
            chars[i] = (char) (chars[i] ^ key);
        }
        // intern returns the pooled instance, so equal decoded strings share one object.
        return new String(chars).intern();
    }

    public static void register( BindingRegistry bindingRegistry )
    {
        // The binding is built and handed over in one step, and nothing is kept here, so calling
        // register twice registers two bindings.
        bindingRegistry.registerBinding(BindingFactory.create(strings[0], BindingKey.STATE, TypeRef.of(Boolean.class), FieldRef.of(CompoundButton.class, Boolean.TYPE, strings[1])));
    }
}
