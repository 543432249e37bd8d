/*
 * A tree node that dispatches itself to a Visitor and exposes its children for traversal.
 */
package com.apptimize;

import java.util.List;

public interface Visitable {
    boolean accept(Visitor visitor);

    List<Visitable> getChildren();
}
