/*
 * Binds a named view property to a field reference and a type converter. appliesTo checks whether
 * a view is an instance of the field's owner class. getValue reads the field and converts it to
 * JSON form, while setValue converts a JSON value back, writes it and makes the view redraw.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BindingFactory<S, T, V> {
    private final String name;
    private final BindingKey<T> key;
    private final TypeRef<V> type;
    private final FieldRef<S, V> field;

    private BindingFactory(String name, BindingKey<T> key, TypeRef<V> type, FieldRef<S, V> field) {
        this.name = name;
        this.key = key;
        this.type = type;
        this.field = field;
    }

    public static <S, T, V> BindingFactory<S, T, V> create(String name, BindingKey<T> key, TypeRef<V> type, FieldRef<S, V> field) {
        return new BindingFactory<>(name, key, type, field);
    }

    public String getName() {
        return name;
    }

    public List<Method> getBoundMethods() {
        return Collections.emptyList();
    }

    boolean appliesTo(View view) {
        return field.owner().isInstance(view);
    }

    Class<V> valueClass() {
        return type.getValueClass();
    }

    public Object getValue(View view) throws CheckedFault, JSONException {
        return type.toJson(field.get(field.owner().cast(view)));
    }

    public void setValue(View view, Object value) throws CheckedFault {
        // Refresh and invalidate follow the write so the view redraws with the new value; if
        // conversion or the write throws, neither runs.
        field.set(field.owner().cast(view), type.fromJson(value));
        view.refreshDrawableState();
        view.invalidate();
    }

    JSONObject toJson(View view) throws CheckedFault, JSONException {
        return new JSONObject().put("", name).put("", getValue(view)).put("", key.serialize(name));
    }
}
