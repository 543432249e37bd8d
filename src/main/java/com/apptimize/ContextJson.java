package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/* package */ class ContextJson extends JSONObject {
    /*package*/ final ContextInfo outer;

    /*package*/ ContextJson(ContextInfo outer) throws JSONException {
        int count = Counters.count;

        this.outer = outer;
        this.put("", ConfigSnapshot.toJsonArray(outer.entries));
        this.put("", outer.detail);
        this.put("", outer.value);

        if (Logger.enabled) {
            count++;
            Counters.count = count;
        }
    }

}
