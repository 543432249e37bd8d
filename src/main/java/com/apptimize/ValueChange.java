/*
 * Base class for a named value change that has an overridden flag, a trigger condition list and a
 * filter, and that converts to and from JSON. toJson writes the kind as the class's simple name,
 * along with name, type, overridden, value and both condition sets. fromJson reads the kind back
 * to choose the concrete class, so a new subclass needs a branch there to keep its own class after
 * a round trip.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ValueChange extends MessageBuilder implements Conditional {
    static final String NAME = "name";
    static final String TYPE = "type";
    static final String NESTED = "nested";
    static final String VALUE = "value";
    static final String OVERRIDDEN = "overridden";

    private final String name;
    private final boolean overridden;
    private final ConditionList trigger;
    private final Filter filter;

    protected ValueChange(String name, boolean overridden, ConditionList trigger, Filter filter) {
        this.name = name;
        this.overridden = overridden;
        // A null trigger or filter is replaced by the shared DEFAULT, so the condition getters and
        // toJson never see null.
        this.trigger = trigger == null ? ConditionList.DEFAULT : trigger;
        this.filter = filter == null ? Filter.DEFAULT : filter;
    }

    public String getName() {
        return name;
    }

    public boolean isOverridden() {
        return overridden;
    }

    public abstract String getType();

    public abstract Object getValue();

    @Override
    public List<Criterion> getPrimaryConditions() {
        return trigger.getConditions();
    }

    @Override
    public List<Criterion> getSecondaryConditions() {
        return filter.getConditions();
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(KIND, getClass().getSimpleName());
        json.put(NAME, name);
        json.put(TYPE, getType());
        json.put(OVERRIDDEN, overridden);
        // JSONObject.wrap turns collections, maps and arrays into their JSON forms before they are
        // stored.
        json.putOpt(VALUE, JSONObject.wrap(getValue()));
        trigger.writeTo(json);
        filter.writeTo(json);
        return json;
    }

    static ValueChange fromJson(JSONObject json, AppContext context) throws JSONException {
        String kind = json.getString(KIND);
        String name = json.getString(NAME);
        // optBoolean gives false when the flag is missing.
        boolean overridden = json.optBoolean(OVERRIDDEN);
        ConditionList trigger = ConditionList.fromJson(json, context);
        Filter filter = Filter.fromJson(json, context);
        // Kinds are matched against each class's simple name, as toJson writes it; a kind not
        // listed here becomes a StringExperiment that keeps its type, optional nested type and
        // unwrapped value.
        if (kind.equals(TestMethod.class.getSimpleName())) {
            return new TestMethod(name, json.getString(VALUE), overridden, trigger, filter);
        }
        if (kind.equals(DefaultVariant.class.getSimpleName())) {
            // DefaultVariant is rebuilt from its name and type only, without the overridden flag
            // or conditions.
            return new DefaultVariant(name, json.getString(TYPE));
        }
        if (kind.equals(StringChange.class.getSimpleName())) {
            return new StringChange(name, json.getString(VALUE), overridden, trigger, filter);
        }
        if (kind.equals(IntegerChange.class.getSimpleName())) {
            return new IntegerChange(name, json.getInt(VALUE), overridden, trigger, filter);
        }
        if (kind.equals(DoubleChange.class.getSimpleName())) {
            return new DoubleChange(name, json.getDouble(VALUE), overridden, trigger, filter);
        }
        return new StringExperiment(name, json.getString(TYPE), json.has(NESTED) ? json.getString(NESTED) : null,
                JsonUtils.unwrap(json.opt(VALUE)), overridden, trigger, filter);
    }
}
