/*
 * Factory that chooses the refresh interval and builds an update coordinator with it.
 */
package com.apptimize;

import java.util.List;
import java.util.Properties;

public final class UpdateCoordinators {
    private static final long DEFAULT_INTERVAL_MILLIS = 15 * 60 * 1000L;
    private static final long DEVELOPER_INTERVAL_MILLIS = 60 * 1000L;

    private UpdateCoordinators() {
    }

    public static UpdateCoordinator create(ConnectionManager connectionManager, ExperimentManager manager, Properties properties, List<?> metadataListeners, Apptimize.EventHub eventHub, ForegroundTracker foreground, SettingsStore settings, AppContext appContext, boolean developerMode) {
        Long override = ApptimizeTestRunner.getRefreshInterval(properties);
        // An interval from the properties takes priority; otherwise developer mode polls every
        // 60000 ms and normal mode every 900000 ms (15 * 60 * 1000).
        long interval = override != null ? override : developerMode ? DEVELOPER_INTERVAL_MILLIS : DEFAULT_INTERVAL_MILLIS;
        return new UpdateCoordinator(connectionManager, manager, foreground, appContext, interval);
    }
}
