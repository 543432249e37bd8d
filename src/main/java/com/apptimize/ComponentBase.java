package com.apptimize;

import android.graphics.drawable.Drawable;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ComponentBase {
    private DrawableInfo binding;

    public static int hitCount;

    public ComponentBase(DrawableInfo binding) {
        this.binding = binding;
    }

    protected void setBinding(DrawableInfo binding)
    {
        this.binding = binding;
    }


    public abstract String getName();

    public final Drawable getDrawable(ComponentBase originalTypeCallback) {
        Drawable base = createDrawable(originalTypeCallback);
        if (null == base) {
            return null;
        } else {
            return decorateDrawable(base);
        }
    }

    public abstract Drawable createDrawable(ComponentBase originalTypeCallback);

    public abstract void applyStyle(DrawableBridge drawable);

    protected void fillJson(JSONObject obj) throws JSONException {
        this.binding.writeJson(obj);
    }

    @SuppressWarnings({"unchecked", "UnusedDeclaration"})
    public final Object resolveFor(BindingRegistry watchme) {
        try {
            int count = hitCount;
            ComponentConverter binding = watchme.find(getName());
            if (binding == null) {
                throw new CheckedFault(strings[1] + getName());
            }
            if (!binding.componentType().isInstance(this)) {
                throw new CheckedFault(String.format(strings[0], this, binding, getName()));
            }
            Object value = convertValue(binding);
            if (Logger.debug) {
                ++count;
                hitCount = count;
            }
            return value;
        } catch (Throwable err) {
            throw rethrow(err);
        }
    }

    private <E extends ComponentBase> Object convertValue(ComponentConverter<?, E> binding) {
        return binding.convert(binding.componentType().cast(this));
    }

    private Drawable decorateDrawable(Drawable baseDrawable) {
        return this.binding.decorate(baseDrawable);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final String[] strings;

    static {
        // Each entry is stored XOR-scrambled with a five-value key.
        int[] key = {81, 107, 109, 37, 126};
        String[] encoded = {"", ""};
        strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int i = 0;
            while (i < chars.length) {
                chars[i] = (char) (chars[i] ^ key[i % key.length]);
                i++;
            }
            strings[n] = new String(chars).intern();
        }
    }
}
