/*
 * Set of attribute kinds built from varargs, with duplicates collapsing, exposed to callers as a
 * read-only view.
 */
package com.apptimize;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public final class AttributeGroup {
    /**
     * EnumSet iterates in declaration order, so getTypes follows AttributeType order whatever the
     * argument order.
     */
    private final Set<AttributeType> types = EnumSet.noneOf(AttributeType.class);

    public AttributeGroup(AttributeType... types) {
        this.types.addAll(Arrays.asList(types));
    }

    public Set<AttributeType> getTypes() {
        return Collections.unmodifiableSet(types);
    }
}
