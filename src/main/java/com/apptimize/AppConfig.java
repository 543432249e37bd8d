/*
 * Holds one package-visible key string with no accessors or checks.
 */
package com.apptimize;

public class AppConfig {
    String key;
}
