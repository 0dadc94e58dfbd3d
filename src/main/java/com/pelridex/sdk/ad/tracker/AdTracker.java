/*
 * Turns reward-video events into ReportHandler calls. Ad events carry the ad's slot id, uuid and
 * adx info. Playback and page events carry only their own keys. Every event is stamped with the
 * wall-clock time at which it is built.
 */
package com.pelridex.sdk.ad.tracker;

import android.webkit.JavascriptInterface;

import com.pelridex.sdk.ad.model.AdModel;

import java.util.HashMap;
import java.util.Map;

/**
 * What the reward video reports to the ad server, each through ReportHandler.
 */
public class AdTracker {

    /**
     * The object that the playable page calls as window.jsTracker.
     */
    public static class JsTracker {

        @JavascriptInterface
        public void onEvent(String event) {
            // Events from the page carry no ad ids, only the event name and the time.
            ReportHandler.onEvent(event, new HashMap<String, String>(), System.currentTimeMillis());
        }
    }

    public static void trackShow(AdModel model) {
        ReportHandler.onEvent("show", adParams(model.slotId, model.uuid, model.adxInfo), System.currentTimeMillis());
    }

    /**
     * The install state sent is whatever the model holds at this call, so it must be updated first
     * for a fresh value to be reported.
     */
    public static void trackStage(AdModel model, int stage) {
        Map<String, String> params = adParams(model.slotId, model.uuid, model.adxInfo);
        params.put("stage", String.valueOf(stage));
        params.put("install_state", String.valueOf(model.installState));
        ReportHandler.onEvent("stage", params, System.currentTimeMillis());
    }

    public static void trackError(AdModel model, int code, String message) {
        trackError(model.slotId, model.uuid, model.adxInfo, code, message);
    }

    /**
     * Takes the ids one by one, so UniversalVideoView can report without an AdModel.
     */
    public static void trackError(String slotId, String uuid, String adxInfo, int code, String message) {
        Map<String, String> params = adParams(slotId, uuid, adxInfo);
        params.put("code", String.valueOf(code));
        params.put("message", message);
        ReportHandler.onEvent("error", params, System.currentTimeMillis());
    }

    /**
     * landscape: 1 landscape, 0 portrait; kind: 0 time on screen, 1 time away.
     */
    public static void trackPlayback(int landscape, int kind, long millis) {
        Map<String, String> params = new HashMap<>();
        params.put("landscape", String.valueOf(landscape));
        params.put("kind", String.valueOf(kind));
        params.put("millis", String.valueOf(millis));
        ReportHandler.onEvent("playback", params, System.currentTimeMillis());
    }

    /**
     * Builds a new HashMap each time, so callers may add keys to it. Null ids are sent as empty
     * values by ReportHandler.
     */
    private static Map<String, String> adParams(String slotId, String uuid, String adxInfo) {
        Map<String, String> params = new HashMap<>();
        params.put("slot_id", slotId);
        params.put("uuid", uuid);
        params.put("adx_info", adxInfo);
        return params;
    }
}
