package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MessageBuilder implements Visitable {
    static final String KIND = "kind";
    private static final String SEPARATOR = ":";

    @Override
    public boolean accept(Visitor visitor) {
        return visitor.accept(this);
    }

    @Override
    public List<Visitable> getChildren() {
        return Collections.emptyList();
    }

    public void collectStyles(List styles) {
    }

    public abstract JSONObject toJson() throws JSONException;

    /**
     * Only a kind equal to "SnapshotMessage" gives a snapshot; any other kind parses as a
     * ValueChange, and a missing kind throws JSONException.
     */
    public static MessageBuilder parse(JSONObject json, AppContext context) throws JSONException {
        if (SnapshotMessage.class.getSimpleName().equals(json.getString(KIND))) {
            return SnapshotMessage.fromJson(json);
        }
        return ValueChange.fromJson(json, context);
    }

    /**
     * Example: ("List", "Integer", "color") gives "List<Integer>:color"; a null nestedType gives
     * "List:color".
     */
    public static String build(String type, String nestedType, String name) {
        String prefix = nestedType == null ? type : type + "<" + nestedType + ">";
        return prefix + SEPARATOR + name;
    }

    public static String describe(String key) {
        // Splits at the first colon: "Integer:size" gives "size (Integer)". A key without a colon
        // comes back as is, and null gives "null".
        int at = key == null ? -1 : key.indexOf(SEPARATOR);
        if (at < 0) {
            return String.valueOf(key);
        }
        return key.substring(at + 1) + " (" + key.substring(0, at) + ")";
    }

    public static String format(String key) {
        return "'" + describe(key) + "'";
    }
}
