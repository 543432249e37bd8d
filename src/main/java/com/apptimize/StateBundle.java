package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class StateBundle {
    public final StateData state;
    public final StateMeta meta;
    private static final String[] STRINGS;

    // Decodes the string table.
    static {
        String[] decoded = new String[5];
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
                                key = 15;
                                break;
                            case 1:
                                key = 4;
                                break;
                            case 2:
                                key = 53;
                                break;
                            case 3:
                                key = 100;
                                break;
                            default:
                                key = 82;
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

    public StateBundle(StateData state, StateMeta meta) {
        if (state == null || meta == null) {
            throw new NullPointerException();
        }
        this.state = state;
        this.meta = meta;
    }

    public static StateBundle of(StateData state) {
        return new StateBundle(state, StateMeta.create());
    }

    public static StateBundle merge(StateData state, StateBundle bundle) {
        if (state.getVariantId() != bundle.state.getVariantId()) {
            throw new IllegalStateException(STRINGS[4]);
        }

        return new StateBundle(state, bundle.meta);
    }

    public static StateBundle fromJson(JSONObject json, AppContext appContext) throws JSONException {
        StateMeta meta = StateMeta.fromJson(json.getJSONObject(STRINGS[2]));
        StateData state = StateData.fromJson(json.getJSONObject(STRINGS[3]), appContext);
        return new StateBundle(state, meta);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(STRINGS[1], state.toJson());
        json.put(STRINGS[0], meta.toJson());
        return json;
    }

    void validate() {
        boolean strict = RuntimeFlags.strict;
        boolean onlySnapshots = true;
        for (MessageBuilder message : state.getMessages()) {
            if (!(message instanceof SnapshotMessage)) {
                onlySnapshots = false;
            }
            if (strict) {
                break;
            }
        }
        if (onlySnapshots) {
            meta.markComplete();
            if (!strict) {
                return;
            }
        }
        meta.markPartial();
    }
}
