/*
 * Base for typed forced values with an optional id. Each value is written to JSON tagged with its
 * subclass's simple name. toJson writes the kind, id and value, converting list values item by
 * item. fromJson reads the kind back and builds the matching subclass. StringValue is the fallback
 * for any kind it does not recognize.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ForcedValue {
    static int flowGuard;
    static final String ID = "id";

    private final Long id;

    protected ForcedValue(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public abstract Object getValue();

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(MessageBuilder.KIND, getClass().getSimpleName());
        // putOpt skips null, so a null id or a null value leaves its key out entirely.
        json.putOpt(ID, id);
        Object value = getValue();
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List<?>) value) {
                // List values must hold VariableValue items; each item is serialized with its own
                // toJson.
                array.put(((VariableValue) item).toJson());
            }
            value = array;
        }
        json.putOpt(ValueChange.VALUE, value);
        return json;
    }

    public static ForcedValue fromJson(JSONObject json) throws JSONException {
        String kind = json.getString(MessageBuilder.KIND);
        // A missing id reads back as null, which matches putOpt leaving the key out.
        Long id = json.has(ID) ? json.getLong(ID) : null;
        if (kind.equals(MultiVariableValue.class.getSimpleName())) {
            // MultiVariableValue requires a value array; if the array is missing, getJSONArray
            // throws JSONException.
            JSONArray array = json.getJSONArray(ValueChange.VALUE);
            List<VariableValue> values = new ArrayList<VariableValue>();
            for (int i = 0; i < array.length(); i++) {
                values.add(VariableValue.fromJson(array.getJSONObject(i)));
            }
            return new MultiVariableValue(id, values);
        }
        // isNull is true for both a missing key and a JSON null, so either one gives a null value.
        Object value = json.isNull(ValueChange.VALUE) ? null : json.get(ValueChange.VALUE);
        if (kind.equals(BaseValue.class.getSimpleName())) {
            return new BaseValue(id, (String) value);
        }
        if (kind.equals(IntegerValue.class.getSimpleName())) {
            // Numbers are narrowed through Number, so 3.7 read for an IntegerValue becomes 3.
            return new IntegerValue(id, value == null ? null : ((Number) value).intValue());
        }
        if (kind.equals(DoubleValue.class.getSimpleName())) {
            return new DoubleValue(id, value == null ? null : ((Number) value).doubleValue());
        }
        // Any other kind, including unknown names, becomes a StringValue. A value that is not a
        // string throws ClassCastException.
        return new StringValue(id, (String) value);
    }
}
