/*
 * Gathers app and device properties into a ContextProvider. It reads the package name, then the
 * version name and version code from the PackageManager, then OS release, API level, model and
 * manufacturer from Build. Numbers are stored as long. The provider also gets a set that names the
 * app-version and OS-version keys.
 */
package com.apptimize;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

final class AppMetadata {
    static final String TAG = AppMetadata.class.getSimpleName();
    static final String PACKAGE = "appPackage";
    static final String APP_VERSION = "appVersion";
    static final String APP_BUILD = "appBuild";
    static final String OS_VERSION = "osVersion";
    static final String API_LEVEL = "apiLevel";
    static final String MODEL = "deviceModel";
    static final String MANUFACTURER = "deviceManufacturer";
    static final String LANGUAGE = "language";
    static final String COUNTRY = "country";
    static final String TIME_ZONE = "timeZone";

    /**
     * Static-only helper, never instantiated.
     */
    private AppMetadata() {
    }

    static ContextProvider collect(Context context, AppContext appContext) {
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put(PACKAGE, context.getPackageName());
        try {
            // Flag 0 asks for no extra package data. If the lookup fails, a warning with the
            // package name is logged, the version keys are left out and the OS and device
            // properties are still collected.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            properties.put(APP_VERSION, info.versionName);
            // versionCode is widened to long to match the API level entry.
            properties.put(APP_BUILD, (long) info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.warn(TAG, context.getPackageName());
        }
        properties.put(OS_VERSION, Build.VERSION.RELEASE);
        properties.put(API_LEVEL, (long) Build.VERSION.SDK_INT);
        properties.put(MODEL, Build.MODEL);
        properties.put(MANUFACTURER, Build.MANUFACTURER);
        return new ContextProvider(properties, new HashSet<String>(Arrays.asList(APP_VERSION, OS_VERSION)));
    }
}
