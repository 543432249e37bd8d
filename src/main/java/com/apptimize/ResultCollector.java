package com.apptimize;

import java.util.List;
import java.util.Map;

class ResultCollector extends AcceptingVisitor {
    private final Map<String, ValueChange> variablesByName;
    private final Map<String, Long> experimentIdsByName;
    private final List<ConfigSnapshot> entries;
    private final AppContext context;
    private SessionState sessionState;
    private ExperimentStateTracker stateTracker;
    private static final String[] STRINGS;

    // Decodes the string table.
    static {
        String[] decoded = new String[7];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int next = -1;
        outer: while (true) {
            int stage = next;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int position = 0;
            int limit = length;
            char[] buffer = chars;
            int mode;
            if (length == 1) {
                mode = 0;
            } else {
                mode = 1;
            }
            while (true) {
                if (mode == 0) {
                    char[] work = buffer;
                    int offset = position;
                    while (true) {
                        char ch = work[offset];
                        int key;
                        switch (position % 5) {
                            case 0:
                                key = 96;
                                break;
                            case 1:
                                key = 33;
                                break;
                            case 2:
                                key = 46;
                                break;
                            case 3:
                                key = 110;
                                break;
                            default:
                                key = 59;
                                break;
                        }
                        work[offset] = (char) (ch ^ key);
                        position++;
                        if ((limit = limit) != 0) {
                            break;
                        }
                        work = buffer;
                        offset = limit;
                    }
                    mode = 1;
                    continue;
                }
                if ((limit = limit) <= position) {
                    String value = new String(buffer).intern();
                    int end = limit;
                    switch (stage) {
                        case 0:
                            target[index] = value;
                            target = decoded;
                            index = 2;
                            encoded = "";
                            next = 1;
                            continue outer;
                        case 1:
                            target[index] = value;
                            target = decoded;
                            index = 3;
                            encoded = "";
                            next = 2;
                            continue outer;
                        case 2:
                            target[index] = value;
                            target = decoded;
                            index = 4;
                            encoded = "";
                            next = 3;
                            continue outer;
                        case 3:
                            target[index] = value;
                            target = decoded;
                            index = 5;
                            encoded = "";
                            next = 4;
                            continue outer;
                        case 4:
                            target[index] = value;
                            target = decoded;
                            index = 6;
                            encoded = "";
                            next = 5;
                            continue outer;
                        case 5:
                            target[index] = value;
                            break outer;
                        default:
                            target[index] = value;
                            target = decoded;
                            index = 1;
                            encoded = "";
                            next = 0;
                            continue outer;
                    }
                }
                mode = 0;
            }
        }
        STRINGS = decoded;
    }

    public ResultCollector(Map<String, ValueChange> variablesByName, Map<String, Long> experimentIdsByName, List<ConfigSnapshot> entries, AppContext context) {
        this.variablesByName = variablesByName;
        this.experimentIdsByName = experimentIdsByName;
        this.entries = entries;
        this.context = context;
    }

    @Override
    public boolean accept(BasicExperimentInfo experiment) {
        if (!stateTracker.isVisible() && !stateTracker.isActive()) {
            Logger.debug(SyncManager.tag, STRINGS[0] + experiment.getId());
        }

        if (!stateTracker.isEnabled()) {
            Logger.debug(SyncManager.tag, STRINGS[1] + experiment.getId());
        }

        return true;
    }

    @Override
    public boolean accept(MessageBuilder change) {
        if (sessionState.getCurrentExperiment() != null) {
            collect(sessionState.getCurrentExperiment(), change);
        }
        return true;
    }

    private void collect(BasicExperimentInfo experiment, MessageBuilder change) {
        boolean strict = RuntimeFlags.strict;
        if (stateTracker.isEnabled()) {
            return;
        }

        if (!stateTracker.isVisible() && !stateTracker.isActive()) {
            Logger.debug(SyncManager.tag, STRINGS[3] + experiment.getId());
            return;
        }

        if (change instanceof ValueChange) {
            ValueChange variable = (ValueChange)change;
            String name = variable.getName();

            if (variablesByName.containsKey(name)) {
                if (variable instanceof TestMethod) {
                    Logger.warn(SyncManager.tag, STRINGS[5] + MessageBuilder.format(name) + STRINGS[4]);
                    if (strict) {
                        Logger.warn(SyncManager.tag, STRINGS[6] + MessageBuilder.format(name) + STRINGS[2]);
                    }
                } else {
                    Logger.warn(SyncManager.tag, STRINGS[6] + MessageBuilder.format(name) + STRINGS[2]);
                }
            }
            variablesByName.put(name, variable);
            experimentIdsByName.put(name, experiment.getId());
            if (!strict) {
                return;
            }
        }
        if (change instanceof SnapshotMessage) {
            entries.add(((SnapshotMessage)change).getSnapshot());
        }
    }

    // Sets the session state from outside this class.
    static SessionState setSessionState(ResultCollector collector, SessionState sessionState) {
        collector.sessionState = sessionState;
        return sessionState;
    }

    // Sets the state tracker from outside this class.
    static ExperimentStateTracker setStateTracker(ResultCollector collector, ExperimentStateTracker stateTracker) {
        collector.stateTracker = stateTracker;
        return stateTracker;
    }
}
