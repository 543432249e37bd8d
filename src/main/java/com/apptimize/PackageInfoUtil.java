/*
 * Returns the firstInstallTime field of the given PackageInfo.
 */
package com.apptimize;

import android.content.pm.PackageInfo;

class PackageInfoUtil {
    public static long getFirstInstallTime(PackageInfo packageInfo) {
        return packageInfo.firstInstallTime;
    }
}
