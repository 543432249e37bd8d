/*
 * Supplies variables for lookup: a fixed copy of the given properties plus the current default
 * locale's language and country and the default time zone id. The locale and time zone values are
 * read again on each getVariables call and overwrite any property with the same key. isVersion
 * reports whether a key was registered as a version key.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class ContextProvider {
    private final Map<String, Object> properties;
    private final Set<String> versionKeys;

    ContextProvider(Map<String, Object> properties, Set<String> versionKeys) {
        this.properties = Collections.unmodifiableMap(new HashMap<String, Object>(properties));
        this.versionKeys = Collections.unmodifiableSet(new HashSet<String>(versionKeys));
    }

    public Map<String, Object> getVariables() {
        Map<String, Object> variables = new HashMap<String, Object>(properties);
        Locale locale = Locale.getDefault();
        variables.put(AppMetadata.LANGUAGE, locale.getLanguage());
        variables.put(AppMetadata.COUNTRY, locale.getCountry());
        variables.put(AppMetadata.TIME_ZONE, TimeZone.getDefault().getID());
        return variables;
    }

    public boolean isVersion(String key) {
        return versionKeys.contains(key);
    }
}
