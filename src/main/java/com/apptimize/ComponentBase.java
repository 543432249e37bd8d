/*
 * Base for named components that build an Android Drawable and resolve themselves into another
 * value through a converter from a BindingRegistry. getDrawable is a fixed sequence: the
 * subclass's createDrawable builds the base, and the shared DrawableInfo decorates it. resolveFor
 * looks up a converter by getName(), checks that this object is of the converter's component type,
 * then converts it. All errors leave resolveFor unchanged and undeclared.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ComponentBase {
    /**
     * Used by getDrawable for decoration and by fillJson for output, so replacing it through
     * setInfo changes both from then on.
     */
    private DrawableInfo info;

    /**
     * Static and shared by all instances. It is only raised by resolveFor calls made while
     * Logger.debug is on.
     */
    public static int hitCount;

    public ComponentBase(DrawableInfo info) {
        this.info = info;
    }

    protected void setInfo(DrawableInfo info)
    {
        this.info = info;
    }


    public abstract String getName();

    /**
     * A null from createDrawable is passed straight back and skips decoration.
     */
    public final Drawable getDrawable(ComponentBase original) {
        Drawable base = createDrawable(original);
        if (null == base) {
            return null;
        } else {
            return decorateDrawable(base);
        }
    }

    public abstract Drawable createDrawable(ComponentBase original);

    public abstract void applyStyle(DrawableBridge bridge);

    protected void fillJson(JSONObject json) throws JSONException {
        this.info.writeJson(json);
    }

    /**
     * Throws CheckedFault with the name appended when no converter is registered, and a formatted
     * CheckedFault when this object is not an instance of the converter's component type. Any
     * Throwable, checked or not, is rethrown as is through rethrow.
     */
    @SuppressWarnings({"unchecked", "UnusedDeclaration"})
    public final Object resolveFor(BindingRegistry registry) {
        try {
            int count = hitCount;
            ComponentConverter converter = registry.find(getName());
            if (converter == null) {
                throw new CheckedFault(strings[1] + getName());
            }
            if (!converter.componentType().isInstance(this)) {
                throw new CheckedFault(String.format(strings[0], this, converter, getName()));
            }
            Object value = convertValue(converter);
            if (Logger.debug) {
                ++count;
                hitCount = count;
            }
            return value;
        } catch (Throwable err) {
            throw rethrow(err);
        }
    }

    /**
     * The type parameter binds the cast to the converter's own component type, so convert receives
     * the exact type it declares.
     */
    private <E extends ComponentBase> Object convertValue(ComponentConverter<?, E> converter) {
        return converter.convert(converter.componentType().cast(this));
    }

    private Drawable decorateDrawable(Drawable baseDrawable) {
        return this.info.decorate(baseDrawable);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Message texts for resolveFor: index 1 prefixes the missing-converter error and index 0
     * formats the type-mismatch error with the object, the converter and the name.
     */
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
