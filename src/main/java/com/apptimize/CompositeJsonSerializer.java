/*
 * Builds a JSON object for a raw value by taking the base class's serialization and adding, under
 * one fixed key, a container object that maps registered names to the JSON their serializers
 * produce from the same raw value. The set of named serializers is fixed once the object is
 * constructed.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CompositeJsonSerializer  extends BindingKey<JSONObject>{

    private static final String[] STRINGS;

    static {
        String[] encoded = { "", "" };
        STRINGS = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            STRINGS[i] = decode(encoded[i]);
        }
    }

    private Map<String,BindingKey<?>> serializers = new HashMap<String,BindingKey<?>>();

    /** Reverses the XOR masking applied to the string table. */
    private static String decode(String value) {
        // The mask repeats every five characters by index, so a seven-character string reuses the
        // first two masks at indexes 5 and 6; interning lets equal results share one instance.
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 37;
                    break;
                case 1:
                    mask = 118;
                    break;
                case 2:
                    mask = 69;
                    break;
                case 3:
                    mask = 12;
                    break;
                default:
                    mask = 50;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    CompositeJsonSerializer(Map<String,BindingKey<?>> serializers){
        super(STRINGS[1], JSONObject.class);
        // Copying the caller's map means later changes to that map are not seen here.
        this.serializers = new HashMap<String, BindingKey<?>>(serializers);
    }

    @Override
    protected JSONObject serialize(String rawValue) throws JSONException {
        int flag = BindingKey.flag;
        // The base result is the object that gets returned, so the container is attached to it
        // rather than to a new root.
        JSONObject json = super.serialize(rawValue);

        JSONObject containerJson = new JSONObject();

        for(Map.Entry<String, BindingKey<?>> entry : serializers.entrySet()) {
            containerJson.put(entry.getKey(), entry.getValue().serialize(rawValue));
            if (flag != 0) {
                Logger.verbose = !Logger.verbose;
                break;
            }
        }

        json.put(STRINGS[0], containerJson);

        return json;
    }
}
