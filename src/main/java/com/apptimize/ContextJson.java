/*
 * JSON object built once from a ContextInfo, holding its entries as an array plus its detail and
 * value, and keeping the info for later reads.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/* package */ class ContextJson extends JSONObject {
    /*package*/ final ContextInfo info;

    /*package*/ ContextJson(ContextInfo info) throws JSONException {
        int count = Counters.count;

        this.info = info;
        this.put("", ConfigSnapshot.toJsonArray(info.entries));
        this.put("", info.detail);
        this.put("", info.value);

        // The counter is read before the puts and written back only after they succeed and logging
        // is on, so a throwing put leaves it unchanged.
        if (Logger.enabled) {
            count++;
            Counters.count = count;
        }
    }

}
