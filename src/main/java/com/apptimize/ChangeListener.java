/*
 * Callback for change notices, either for a path with a set of attribute names or for one target.
 */
package com.apptimize;

import java.util.Set;

interface ChangeListener {
    void notifyChanged(String path, Set<String> uniqueAttributeNames);

    void notifyChanged(String target);
}
