/*
 * Config node with child nodes that sends a visitor to the visitor's accept overload for this node
 * type.
 */
package com.apptimize;

import java.util.List;

public class UpdateNode extends ConfigInfo {
    public UpdateNode(List<? extends Visitable> children) {
        super(children);
    }

    @Override
    public boolean accept(Visitor visitor) {
        return visitor.accept(this);
    }
}
