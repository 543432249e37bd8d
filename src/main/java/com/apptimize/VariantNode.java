/*
 * A config tree node that passes its children to the base class and dispatches itself to the
 * visitor's VariantNode overload.
 */
package com.apptimize;

import java.util.List;

public class VariantNode extends ConfigInfo {
    public VariantNode(List<? extends Visitable> children) {
        super(children);
    }

    @Override
    public boolean accept(Visitor visitor) {
        return visitor.accept(this);
    }
}
