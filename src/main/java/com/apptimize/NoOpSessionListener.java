package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NoOpSessionListener implements SessionListener {
    final Monitor monitor;

    public NoOpSessionListener(Monitor host) {
        monitor = host;
    }

    @Override
    public void onStart() {
        //empty
    }

    @Override
    public void onStop() {
        //empty
    }

    @Override
    public String findKey(String bindingKey) {
        return null;
    }

    @Override
    public List<JSONObject> pendingEvents() {
        return new ArrayList<JSONObject>();
    }

    @Override
    public int pendingCount() {
        return 0;
    }

    @Override
    public JSONObject lastEvent() {
        return null;
    }
}
