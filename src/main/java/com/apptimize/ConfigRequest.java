/*
 * A rule filter that accepts every config info and rejects every JSON rule. It also records the
 * group ids it has handed out, so each id can be claimed once per request.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;

class ConfigRequest extends RuleFilter {
    private final String environment;
    private final Set<Long> claimedGroups = new HashSet<Long>();

    ConfigRequest(String environment, Visitor target) {
        super(target);
        this.environment = environment;
    }

    @Override
    public boolean shouldAccept(ConfigInfo configInfo) {
        return true;
    }

    @Override
    public boolean shouldAccept(JsonRule rule) {
        return false;
    }

    boolean claim(Long groupId) {
        // A null id is always allowed. A repeated id fails because HashSet.add returns false:
        // claim(5) then claim(5) gives true, then false with a log line.
        if (groupId == null || claimedGroups.add(groupId)) {
            return true;
        }
        Logger.verbose(SyncManager.tag, environment + ": group " + groupId + " already assigned");
        return false;
    }
}
