/*
 * Visitor that collects the results of walking a config tree into maps and lists owned by the
 * caller. Each requested experiment's state goes into the sticky map, and its id goes into the
 * sticky id set. Each value change is stored by name, along with the id of the experiment that the
 * session state reports as current, and snapshot messages are added to the snapshot list. The
 * session state and requester must be set through the static setters before visiting.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

class VariantFulfiller extends AcceptingVisitor {
    private final Map<Long, StateBundle> existing;
    private final Map<Long, StateBundle> sticky;
    private final Set<Long> stickyIds;
    private final Map<String, ValueChange> variants;
    private final Map<String, Long> experimentIds;
    private final List<ConfigSnapshot> snapshots;
    private SessionState sessionState;
    private Requester requester;

    VariantFulfiller(Map<Long, StateBundle> existing, Map<Long, StateBundle> sticky, Set<Long> stickyIds,
            Map<String, ValueChange> variants, Map<String, Long> experimentIds, List<ConfigSnapshot> snapshots,
            AppContext appContext) {
        this.existing = existing;
        this.sticky = sticky;
        this.stickyIds = stickyIds;
        this.variants = variants;
        this.experimentIds = experimentIds;
        this.snapshots = snapshots;
    }

    @Override
    public boolean accept(BasicExperimentInfo info) {
        if (!requester.isRequested()) {
            return false;
        }
        StateData state = StateData.of(info);
        StateBundle previous = existing.get(info.getId());
        stickyIds.add(info.getId());
        // Previous state is merged only when its variant id matches the new one; for example, a
        // previous variant 7 with a new variant 7 merges, while a new variant 8 starts a fresh
        // bundle.
        sticky.put(info.getId(), previous != null && previous.state.getVariantId() == state.getVariantId()
                ? StateBundle.merge(state, previous) : StateBundle.of(state));
        return true;
    }

    @Override
    public boolean accept(MessageBuilder message) {
        if (message instanceof ValueChange) {
            String name = ((ValueChange) message).getName();
            if (variants.containsKey(name)) {
                // A duplicate name is logged, and the later change replaces the earlier one.
                Logger.warn(SyncManager.tag, "duplicate " + MessageBuilder.format(name));
            }
            variants.put(name, (ValueChange) message);
            BasicExperimentInfo info = sessionState.getCurrentExperiment();
            // Changes visited while no experiment is current get no experiment id entry.
            if (info != null) {
                experimentIds.put(name, info.getId());
            }
        } else if (message instanceof SnapshotMessage) {
            snapshots.add(((SnapshotMessage) message).getSnapshot());
        }
        return true;
    }

    static SessionState setSessionState(VariantFulfiller fulfiller, SessionState sessionState) {
        fulfiller.sessionState = sessionState;
        return sessionState;
    }

    static Requester setRequester(VariantFulfiller fulfiller, Requester requester) {
        fulfiller.requester = requester;
        return requester;
    }
}
