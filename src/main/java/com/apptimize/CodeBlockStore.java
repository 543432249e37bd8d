/*
 * Tracks, per experiment id, when the experiment was first seen as a rollout and which ids are
 * currently tested. The rollout times are persisted as JSON through the event tracker. update
 * recomputes both sets from a snapshot, and the getters answer rollout questions from that state
 * under the object lock.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class CodeBlockStore {
    private static final String TAG = CodeBlockStore.class.getSimpleName();
    private static final String KEY = "rollout_times";

    private final EventTracker tracker;
    private final AppContext appContext;
    /**
     * Experiment id mapped to the scheduler time when it was first seen as a rollout.
     */
    private final Map<Long, Long> rolloutTimes = new HashMap<Long, Long>();
    private final Set<Long> tested = new HashSet<Long>();

    public CodeBlockStore(EventTracker tracker, AppContext appContext) {
        this.tracker = tracker;
        this.appContext = appContext;
        // Restores times saved by update; if the JSON turns unreadable, the error is logged and
        // entries parsed before it remain.
        String stored = tracker.read(KEY);
        if (stored != null) {
            try {
                JSONObject json = new JSONObject(stored);
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    rolloutTimes.put(Long.valueOf(key), json.getLong(key));
                }
            } catch (JSONException e) {
                Logger.warn(TAG, "unreadable rollout times", e);
            }
        }
    }

    public synchronized void update(Snapshot snapshot) {
        if (snapshot == null) {
            return;
        }
        // Copy of the previous state, so that an unchanged map skips the write.
        Map<Long, Long> before = new HashMap<Long, Long>(rolloutTimes);
        tested.clear();
        long now = appContext.getScheduler().now();
        // Ids in the snapshot's id set count as tested and lose any rollout time. Others keep
        // their first-seen time or get now, so an id first seen at 100 still reads 100 on later
        // updates.
        for (Long id : snapshot.getExperimentIds().values()) {
            if (snapshot.getIds().contains(id)) {
                tested.add(id);
                rolloutTimes.remove(id);
            } else if (!rolloutTimes.containsKey(id)) {
                rolloutTimes.put(id, now);
            }
        }
        // Drops ids that no longer appear in the snapshot's experiment map.
        rolloutTimes.keySet().retainAll(snapshot.getExperimentIds().values());
        if (rolloutTimes.equals(before)) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<Long, Long> entry : rolloutTimes.entrySet()) {
                json.put(entry.getKey().toString(), entry.getValue().longValue());
            }
        } catch (JSONException e) {
            Logger.warn(TAG, "rollout times not stored", e);
            // On a JSON error nothing is written, though memory already holds the new times.
            return;
        }
        tracker.write(KEY, json.toString());
    }

    public synchronized Map<Long, Long> getRolloutTimes() {
        return new HashMap<Long, Long>(rolloutTimes);
    }

    /**
     * TRUE for a rollout, FALSE for a tested id, and null for an id the last update did not see.
     */
    public synchronized Boolean getRolloutState(Long experimentId) {
        if (rolloutTimes.containsKey(experimentId)) {
            return Boolean.TRUE;
        }
        return tested.contains(experimentId) ? Boolean.FALSE : null;
    }

    public synchronized boolean isRollout(long experimentId, int variantIndex) {
        return rolloutTimes.containsKey(experimentId);
    }
}
