/*
 * Hands a loaded ad to the full-screen player. The app sets its listeners first and then calls
 * showRewardVideoAd. That call stores the ad and both listeners in AdHelper's process-wide cache.
 * It then starts RewardVideoActivity with only the cache index and the orientation as extras, so
 * the listeners are reached by that index rather than carried inside the Intent.
 */
package com.pelridex.sdk;

import android.app.Activity;
import android.content.Intent;

import com.pelridex.sdk.ad.AdHelper;
import com.pelridex.sdk.ad.model.AdCacheEntry;
import com.pelridex.sdk.ad.model.AdModel;
import com.pelridex.sdk.ad.video.RewardVideoActivity;

/**
 * The reward video ad that the app holds. Showing it caches the ad with its listeners and opens
 * RewardVideoActivity on it.
 */
public class WNRewardVideoAd {

    /**
     * Values for the orientation extra, which showRewardVideoAd passes on unchanged.
     */
    public static final int ORIENTATION_LANDSCAPE = 0;
    public static final int ORIENTATION_PORTRAIT = 1;

    public interface InteractionListener {
        void onAdShow();

        void onAdClick();

        void onAdClose();

        void onVideoComplete();

        void onRewardedVideoVerify(boolean verify);
    }

    private final AdModel adModel;
    private InteractionListener interactionListener;
    private WNAdDownloadListener downloadListener;

    public WNRewardVideoAd(AdModel adModel) {
        this.adModel = adModel;
    }

    public void setInteractionListener(InteractionListener listener) {
        this.interactionListener = listener;
    }

    public void setDownloadListener(WNAdDownloadListener listener) {
        this.downloadListener = listener;
    }

    /**
     * The listeners are read at this call, so setting one afterwards does not reach an ad already
     * shown. Each call caches a new entry under a new index, even for the same ad.
     */
    public void showRewardVideoAd(Activity activity, int orientation) {
        // Listener objects cannot go into Intent extras, so the entry stays in memory and only its
        // string index travels with the Intent.
        String cacheIndex = AdHelper.putCacheEntry(new AdCacheEntry(adModel, interactionListener, downloadListener));
        Intent intent = new Intent(activity, RewardVideoActivity.class);
        intent.putExtra("ad_cache_index", cacheIndex);
        intent.putExtra("orientation", orientation);
        activity.startActivity(intent);
    }
}
