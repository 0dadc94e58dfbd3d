/*
 * Builds the User-Agent string that ReportHandler sends with each report, once per process.
 */
package com.pelridex.sdk.ad;

import android.os.Build;

/**
 * Facts about the device that requests to the ad server carry.
 */
public class SdkInfo {

    private static final SdkInfo INSTANCE = new SdkInfo();

    /**
     * Fixed at class load from the OS release and the device model: release R on model M gives
     * "Mozilla/5.0 (Linux; Android R; M)".
     */
    private final String userAgent = "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";

    public static SdkInfo getInstance() {
        return INSTANCE;
    }

    public String getUserAgent() {
        return userAgent;
    }
}
