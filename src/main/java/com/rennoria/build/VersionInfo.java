/*
 * Holds the version, build time stamp and product name as compile-time constants.
 */
package com.rennoria.build;

public class VersionInfo {
    public static final String version = "8.18.1";
    public static final String buildTime = "20250108152849";
    public static final String productName = "rennoria";

    public VersionInfo() {
    }
}
