/*
 * Holds the two process-wide settings that the rest of the SDK reads through static getters.
 */
package com.pelridex.sdk;

/**
 * The SDK's settings. The app sets them once, before any ad is shown: the debug flag and the
 * address of the ad server that reports are sent to.
 */
public class WNAdSdk {

    private static boolean debug;
    /**
     * Stays null until init runs, and ReportHandler drops every event while it is null.
     */
    private static String reportUrl;

    public static void init(boolean debug, String reportUrl) {
        WNAdSdk.debug = debug;
        WNAdSdk.reportUrl = reportUrl;
    }

    public static boolean isDebug() {
        return debug;
    }

    public static String getReportUrl() {
        return reportUrl;
    }
}
