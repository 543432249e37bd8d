/*
 * Mutable options for setup. Each setter stores its value and returns this, so calls chain, as in
 * new ApptimizeOptions().setMultiprocessModeEnabled(true).setDeviceName(name). Booleans start
 * false and the device name starts null. setup uses a fresh default instance when given null, and
 * reads multiprocess mode to decide whether to initialize the session manager and how to build the
 * config cache.
 */
package com.apptimize;

public class ApptimizeOptions {
    /**
     * setup uses WARN and skip() uses VERBOSE when asking the config cache's logMessage whether to
     * stop.
     */
    public enum LogLevel { VERBOSE, DEBUG, INFO, WARN, ERROR }

    private String deviceName;
    private boolean developerModeDisabled;
    private boolean explicitEnablingRequired;
    private boolean multiprocessModeEnabled;
    private boolean thirdPartyEventExportingEnabled;
    private boolean thirdPartyEventImportingEnabled;

    public String getDeviceName() { return deviceName; }
    public ApptimizeOptions setDeviceName(String name) { deviceName = name; return this; }

    public boolean isDeveloperModeDisabled() { return developerModeDisabled; }
    public ApptimizeOptions setDeveloperModeDisabled(boolean disabled) { developerModeDisabled = disabled; return this; }

    public boolean isExplicitEnablingRequired() { return explicitEnablingRequired; }
    public ApptimizeOptions setExplicitEnablingRequired(boolean required) { explicitEnablingRequired = required; return this; }

    public boolean isMultiprocessModeEnabled() { return multiprocessModeEnabled; }
    public ApptimizeOptions setMultiprocessModeEnabled(boolean enabled) { multiprocessModeEnabled = enabled; return this; }

    public boolean isThirdPartyEventExportingEnabled() { return thirdPartyEventExportingEnabled; }
    public ApptimizeOptions setThirdPartyEventExportingEnabled(boolean enabled) { thirdPartyEventExportingEnabled = enabled; return this; }

    public boolean isThirdPartyEventImportingEnabled() { return thirdPartyEventImportingEnabled; }
    public ApptimizeOptions setThirdPartyEventImportingEnabled(boolean enabled) { thirdPartyEventImportingEnabled = enabled; return this; }
}
