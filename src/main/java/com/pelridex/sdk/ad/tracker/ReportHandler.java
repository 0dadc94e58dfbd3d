/*
 * Builds and fires the report requests. Each event becomes one GET made of the report address,
 * then event and time, then each param URL-encoded. The params follow HashMap order, which is not
 * fixed. The answer and any failure are discarded.
 */
package com.pelridex.sdk.ad.tracker;

import com.pelridex.sdk.WNAdSdk;
import com.pelridex.sdk.ad.SdkInfo;
import com.pelridex.sdk.ad.utils.HttpUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Sends events to the report address set through WNAdSdk, as a GET off the main thread:
 * {reportUrl}?event=…&time=…&{params}.
 */
public class ReportHandler {

    /**
     * Discards both outcomes, so reports are fire-and-forget.
     */
    private static final HttpUtil.Callback IGNORE = new HttpUtil.Callback() {
        @Override
        public void onSuccess(String response) {
        }

        @Override
        public void onFailure(Exception e) {
        }
    };

    public static void onEvent(String event, Map<String, String> params, long time) {
        String reportUrl = WNAdSdk.getReportUrl();
        // Before WNAdSdk.init, or after init with null, events are dropped without notice.
        if (reportUrl == null) {
            return;
        }
        // Joins with & when the address already has a query: an address ending in ?k=v gets
        // &event=show&time=…, and one without a query gets ?event=show&time=….
        StringBuilder url = new StringBuilder(reportUrl).append(reportUrl.contains("?") ? "&" : "?")
                .append("event=").append(encode(event)).append("&time=").append(time);
        for (Map.Entry<String, String> param : params.entrySet()) {
            url.append('&').append(encode(param.getKey())).append('=').append(encode(param.getValue()));
        }
        HttpUtil.sendRequest(url.toString(), SdkInfo.getInstance().getUserAgent(), IGNORE);
    }

    /**
     * null becomes an empty value, so a missing uuid is sent as uuid=.
     */
    private static String encode(String value) {
        try {
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
