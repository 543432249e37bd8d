package com.apptimize;

import java.util.List;

/**
 * Gives access to an object's primary and secondary lists of criteria.
 */
public interface Conditional {
    List<Criterion> getPrimaryConditions();

    List<Criterion> getSecondaryConditions();
}
