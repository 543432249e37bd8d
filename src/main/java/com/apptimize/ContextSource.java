package com.apptimize;

/**
 * Resolves a named property from the settings' variables, giving null when it is absent, and asks
 * the settings whether that name is a version key.
 */
public class ContextSource extends Source {
    public ContextSource(String property, AppContext appContext) {
        super(Criterion.strings[77], property);
    }

    @Override
    public Object resolve(ClientConfig context) {
        return context.getSettings().getVariables().get(getName());
    }

    @Override
    public boolean isVersion(ClientConfig context) {
        return context.getSettings().isVersion(getName());
    }
}
