/*
 * Request event carrying a generation number, a set of test ids and a list of experiment records,
 * assembled through a fluent Builder. The constructor passes 4 and an empty string to EventMeta,
 * then writes the builder's fields as named entries.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SnapshotRequest extends EventMeta {
    SnapshotRequest(Builder builder) {
        super(builder, 4, "");
        // generation is 0 when setGeneration was never called; testIds and actions stay null when
        // unset or set to null.
        put("generation", builder.generation);
        put("testIds", builder.testIds);
        put("actions", ExperimentRecord.toMaps(builder.actions));
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder extends ParamsBuilderBase<Builder, SnapshotRequest> {
        int generation;
        HashSet<Long> testIds;
        ArrayList<ExperimentRecord> actions;

        public Builder setGeneration(int generation) {
            this.generation = generation;
            return this;
        }

        public Builder setTestIds(Set<Long> testIds) {
            // Copied so changes to the caller's set after this call do not reach the request.
            this.testIds = testIds == null ? null : new HashSet<Long>(testIds);
            return this;
        }

        public Builder setActions(List<ExperimentRecord> actions) {
            this.actions = actions == null ? null : new ArrayList<ExperimentRecord>(actions);
            return this;
        }

        /**
         * Lets inherited setters of ParamsBuilderBase return this concrete Builder type.
         */
        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public SnapshotRequest build() {
            return new SnapshotRequest(this);
        }
    }
}
