/*
 * Callbacks through which the app follows an ad's APK download; only start and finish carry the
 * download id.
 */
package com.pelridex.sdk;

/**
 * Tells the app about the APK download that a tap on an app ad starts.
 */
public interface WNAdDownloadListener {

    void onDownloadStarted(long id, String url, String name);

    void onDownloadFinished(long id, String url, String name);

    void onDownloadFailed(String url, String name);
}
