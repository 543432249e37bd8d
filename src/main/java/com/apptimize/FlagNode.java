/*
 * A config tree node holding child visitables. accept passes this node to the visitor's matching
 * accept method.
 */
package com.apptimize;

import java.util.List;

public class FlagNode extends ConfigInfo {
    public FlagNode(List<? extends Visitable> children) {
        super(children);
    }

    @Override
    public boolean accept(Visitor visitor) {
        return visitor.accept(this);
    }
}
