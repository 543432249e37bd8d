package com.apptimize;

/**
 * Accepts every config info and rejects every JSON rule.
 */
class KeyRequest extends RuleFilter {
    KeyRequest(KeyCollector collector) {
        super(collector);
    }

    @Override
    public boolean shouldAccept(ConfigInfo configInfo) {
        return true;
    }

    @Override
    public boolean shouldAccept(JsonRule rule) {
        return false;
    }
}
