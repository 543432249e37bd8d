/*
 * Callback interface that receives an open event, JSON object payloads and a close event.
 */
package com.apptimize;

import org.json.JSONObject;

public interface JsonListener {
    public void onData(JSONObject object);
    public void onOpen();
    public void onClose();
}
