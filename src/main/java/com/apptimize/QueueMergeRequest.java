/*
 * Builds an event that carries a set of test ids, a list of experiment records passed through
 * ExperimentRecord.toMaps, and a merge identity map. Its Builder copies each collection when it is
 * set, so later changes by the caller don't reach the event. The timing and identity setters come
 * from the self-typed base.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QueueMergeRequest extends EventMeta {
    QueueMergeRequest(Builder builder) {
        super(builder, 5, "");
        put("testIds", builder.testIds);
        put("actions", ExperimentRecord.toMaps(builder.actions));
        put("mergeIdentity", builder.mergeIdentity);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder extends ParamsBuilderBase<Builder, QueueMergeRequest> {
        HashSet<Long> testIds;
        ArrayList<ExperimentRecord> actions;
        HashMap<String, Object> mergeIdentity;

        public Builder setTestIds(Set<Long> testIds) {
            this.testIds = testIds == null ? null : new HashSet<Long>(testIds);
            return this;
        }

        public Builder setActions(List<ExperimentRecord> actions) {
            this.actions = actions == null ? null : new ArrayList<ExperimentRecord>(actions);
            return this;
        }

        public Builder setMergeIdentity(Map<String, Object> mergeIdentity) {
            this.mergeIdentity = mergeIdentity == null ? null : new HashMap<String, Object>(mergeIdentity);
            return this;
        }

        /**
         * Returning this lets the base class setters return Builder, so calls can chain.
         */
        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public QueueMergeRequest build() {
            return new QueueMergeRequest(this);
        }
    }
}
