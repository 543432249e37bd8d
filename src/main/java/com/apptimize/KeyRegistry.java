package com.apptimize;

final class KeyRegistry {
    private static final AttributeGroup keys = new AttributeGroup(AttributeType.USER_ATTRIBUTES);

    private KeyRegistry() {
    }

    /**
     * The same user-attribute group every time, created at class load.
     */
    static AttributeGroup current() {
        return keys;
    }
}
