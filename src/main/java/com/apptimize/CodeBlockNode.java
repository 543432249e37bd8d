/*
 * Config node wrapping a list of visitable children that dispatches to the visitor's overload for
 * this type.
 */
package com.apptimize;

import java.util.List;

public class CodeBlockNode extends ConfigInfo {
    public CodeBlockNode(List<? extends Visitable> children) {
        super(children);
    }

    @Override
    public boolean accept(Visitor visitor) {
        return visitor.accept(this);
    }
}
