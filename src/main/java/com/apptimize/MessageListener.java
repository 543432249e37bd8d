package com.apptimize;

import org.json.JSONObject;

/**
 * One callback per incoming message kind, plus refresh, which takes no message.
 */
public interface MessageListener {
    void handleUpdate(JSONObject message);

    void handleQuery(JSONObject message);

    void handleEvent(JSONObject message);

    void handleTrack(JSONObject message);

    void handleLoad(JSONObject message);

    void handleBlocks(JSONObject message);

    void refresh();
}
