/*
 * Type reference for colors; subclasses build a value from red, green and blue and report a value
 * as RGBA channels.
 */
package com.apptimize;

import android.graphics.Color;

import java.util.List;

import org.json.JSONArray;

public abstract class ValueAdapter<T> extends TypeRef<T> {
    protected ValueAdapter() {
        super(null);
    }

    protected abstract T createFromRgb(int r, int g, int b);

    protected abstract int[] toRgbaArray(T value);

    @Override
    public abstract Class<T> getValueClass();

    /**
     * A number is read as a packed color and split into channels, with alpha dropped. A list of at
     * least three numbers gives red, green and blue from its first three items. Anything else
     * throws CheckedFault.
     */
    @Override
    T fromJson(Object json) throws CheckedFault {
        Object value = JsonUtils.unwrap(json);
        if (value instanceof Number) {
            int color = ((Number) value).intValue();
            return createFromRgb(Color.red(color), Color.green(color), Color.blue(color));
        }
        if (value instanceof List && ((List<?>) value).size() >= 3) {
            List<?> rgb = (List<?>) value;
            return createFromRgb(((Number) rgb.get(0)).intValue(), ((Number) rgb.get(1)).intValue(), ((Number) rgb.get(2)).intValue());
        }
        throw new CheckedFault(value + " is no color");
    }

    @Override
    Object toJson(T value) {
        // Writes each channel from toRgbaArray into a JSON array, in order.
        JSONArray rgba = new JSONArray();
        for (int channel : toRgbaArray(value)) {
            rgba.put(channel);
        }
        return rgba;
    }
}
