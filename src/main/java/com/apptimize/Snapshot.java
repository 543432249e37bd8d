/*
 * Immutable bundle of one configuration state: the root ConfigState, variant and alternate value
 * changes by key, experiment ids by name, selected ids, keys and the events that produced it. The
 * constructor copies every collection into an unmodifiable wrapper, so getters hand out read-only
 * views that later changes to the caller's collections cannot reach. getExperiments derives the
 * list of root experiments whose id is in the selected id set. Creating the snapshot logs its
 * events, and each getEvents call logs a message.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Snapshot {
    private static final String[] strings;

    static {
        // Each entry is stored XOR-scrambled with a five-value key.
        int[] key = {114, 25, 121, 45, 104};
        String[] encoded = {"", ""};
        strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int i = 0;
            while (i < chars.length) {
                chars[i] = (char) (chars[i] ^ key[i % key.length]);
                i++;
            }
            strings[n] = new String(chars).intern();
        }
    }

    public static final String simpleName = Snapshot.class.getSimpleName();

    /**
     * Must not be null. getExperiments reads its config on every call.
     */
    private final ConfigState root;
    private final Map<String, ValueChange> variants;
    private final Map<String, ValueChange> alternates;
    private final Map<String, Long> experimentIds;
    private final List<ConfigSnapshot> events;
    /**
     * Ids used by getExperiments to choose which root experiments are returned.
     */
    private final Set<Long> ids;
    private final Set<String> keys;

    public Snapshot(ConfigState root, Map<String, ValueChange> variants, Map<String, ValueChange> alternates, Map<String, Long> experimentIds, Set<Long> ids, Set<String> keys, List<ConfigSnapshot> events) {
        this.root = root;
        // ensure everything is immutable
        this.variants = Collections.unmodifiableMap(new HashMap<>(variants));
        this.alternates = Collections.unmodifiableMap(new HashMap<>(alternates));
        this.experimentIds = Collections.unmodifiableMap(new HashMap<>(experimentIds));
        this.ids = Collections.unmodifiableSet(new HashSet<>(ids));
        this.keys = Collections.unmodifiableSet(new HashSet<>(keys));
        this.events = Collections.unmodifiableList(new ArrayList<>(events));

        // Logs the copied events, not the caller's list.
        DebugLog.logRules(strings[1], this.events);
        // Of the arguments, only root is not dereferenced above, so this check is what rejects a
        // null root.
        if (root != null && variants != null && alternates != null && experimentIds != null && ids != null && keys != null) {
            return;
        }
        throw new NullPointerException();
    }

    /**
     * Logs on every call, and returns the same read-only list each time.
     */
    public List<ConfigSnapshot> getEvents() {
        DebugLog.logMessage(strings[0]);
        return events;
    }

    public ConfigState getRoot() {
        return root;
    }

    public Map<String, ValueChange> getVariants() {
        return variants;
    }


    public Map<String, ValueChange> getAlternates() {
        return alternates;
    }

    public Set<String> getKeys() {
        return keys;
    }

    public Map<String, Long> getExperimentIds() {
        return experimentIds;
    }

    public Set<Long> getIds() {
        return ids;
    }

    /**
     * Builds a new list on each call, in the order the Rootset gives its experiments. The list is
     * empty when the root config is not a Rootset or no id matches.
     */
    public List<BasicExperimentInfo> getExperiments() {
        List<BasicExperimentInfo> experiments = new ArrayList<>();
        if (root.getConfig() instanceof Rootset) {
            for (BasicExperimentInfo experiment : ((Rootset) root.getConfig()).getExperiments()) {
                // An experiment is included only when its id is in ids. Ids that match no
                // experiment are ignored.
                if (ids.contains(experiment.getId())) {
                    experiments.add(experiment);
                }
            }
        }
        return experiments;
    }
}
