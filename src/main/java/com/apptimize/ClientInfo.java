/*
 * Holds a platform name and version and joins them with a slash as a user agent, so platform x and
 * version 2 give x/2.
 */
package com.apptimize;

public class ClientInfo {
    private final String platform;
    private final String platformVersion;

    public ClientInfo(String platform, String platformVersion) {
        this.platform = platform;
        this.platformVersion = platformVersion;
    }

    public String getUserAgent() {
        return platform + "/" + platformVersion;
    }
}
