package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MetadataFetcher {
    private static final String TAG = MetadataFetcher.class.getSimpleName();
    private static final String METADATA_URL = "";
    private static final String STORE_KEY = "metadata.filters";
    private final EventTracker tracker;
    private final ConnectionManager connectionManager;
    private final Executor background;
    /**
     * Concurrent, so readers can use it while refresh replaces entries; filterConfig wraps this
     * same map.
     */
    private final Map<String, Set<String>> filters = new ConcurrentHashMap<String, Set<String>>();
    /**
     * Read-only view of the live map, so it shows later refreshes.
     */
    private final GroupSource filterConfig = new GroupSource(Collections.unmodifiableMap(filters));
    private volatile FilterChangeListener listener;

    private final TaskExecutor transformer = new TaskExecutor() {
        @Override
        public void execute(DispatchKey key, final Runnable done) {
            background.execute(() -> {
                refresh();
                done.run();
            });
        }

        @Override
        public void executeDelayed(DispatchKey key, Runnable done) {
            background.execute(MetadataFetcher.this::refresh);
            done.run();
        }
    };

    public MetadataFetcher(EventTracker tracker, AppContext appContext, ConnectionManager connectionManager, Dispatcher dispatcher, Executor background) {
        this.tracker = tracker;
        this.connectionManager = connectionManager;
        this.background = background;
        // Starts from the last stored document; an unreadable one is logged and the map stays
        // empty.
        String stored = tracker.read(STORE_KEY);
        try {
            if (stored != null) {
                filters.putAll(parse(stored));
            }
        } catch (JSONException e) {
            Logger.warn(TAG, "Stored filters unreadable", e);
        }
    }

    public Map<String, Set<String>> getFilters() {
        // Shallow copy: the inner sets are shared with the live map.
        return new HashMap<String, Set<String>>(filters);
    }

    public GroupSource getFilterConfig() {
        return filterConfig;
    }

    public TaskExecutor getTransformer() {
        return transformer;
    }

    public void setChangeListener(FilterChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Expects an object of string arrays, e.g. {"a":["x","y"]} gives a → {x, y}; any other shape
     * throws JSONException.
     */
    private static Map<String, Set<String>> parse(String json) throws JSONException {
        Map<String, Set<String>> result = new HashMap<String, Set<String>>();
        JSONObject object = new JSONObject(json);
        for (Iterator<String> names = object.keys(); names.hasNext(); ) {
            String name = names.next();
            JSONArray members = object.getJSONArray(name);
            Set<String> set = new HashSet<String>();
            for (int i = 0; i < members.length(); i++) {
                set.add(members.getString(i));
            }
            result.put(name, set);
        }
        return result;
    }

    /**
     * Synchronized, so overlapping refreshes apply one at a time.
     */
    private synchronized void refresh() {
        String response = connectionManager.fetch(METADATA_URL, null);
        // A null response leaves the current filters as they are.
        if (response == null) {
            return;
        }
        Map<String, Set<String>> fetched;
        try {
            fetched = parse(response);
        } catch (JSONException e) {
            Logger.warn(TAG, "Bad filter document", e);
            return;
        }
        // An unchanged document causes no write and no listener call.
        if (fetched.equals(filters)) {
            return;
        }
        // Drops names missing from the new document, then puts every fetched set.
        filters.keySet().retainAll(fetched.keySet());
        filters.putAll(fetched);
        // Stores the raw response so the next construction loads the same filters.
        tracker.write(STORE_KEY, response);
        // Reads the volatile listener once, so a concurrent setter cannot null it between the
        // check and the call.
        FilterChangeListener current = listener;
        if (current != null) {
            current.onFiltersChanged();
        }
    }
}
