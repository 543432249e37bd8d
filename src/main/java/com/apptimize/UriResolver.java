/*
 * Collects URIs without duplicates, in the order first added; getUris returns a copy, so callers
 * can't change the set through it.
 */
package com.apptimize;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class UriResolver {
    private final Set<URI> uris = new LinkedHashSet<>();

    void add(URI uri) {
        uris.add(uri);
    }

    public void clear() {
        uris.clear();
    }

    public List<URI> getUris() {
        return new ArrayList<>(uris);
    }
}
