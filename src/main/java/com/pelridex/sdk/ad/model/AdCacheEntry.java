/*
 * Pairs a cached ad with the two listeners given when the ad was shown; either listener may be
 * null when the app set none.
 */
package com.pelridex.sdk.ad.model;

import com.pelridex.sdk.WNAdDownloadListener;
import com.pelridex.sdk.WNRewardVideoAd;

/**
 * An ad waiting in AdHelper's cache for its activity, with the app's listeners.
 */
public class AdCacheEntry {

    /**
     * Public and reassignable, unlike the listeners, which are fixed at construction.
     */
    public AdModel adModel;
    private final WNRewardVideoAd.InteractionListener interactionListener;
    private final WNAdDownloadListener downloadListener;

    public AdCacheEntry(AdModel adModel, WNRewardVideoAd.InteractionListener interactionListener,
                        WNAdDownloadListener downloadListener) {
        this.adModel = adModel;
        this.interactionListener = interactionListener;
        this.downloadListener = downloadListener;
    }

    public WNRewardVideoAd.InteractionListener getInteractionListener() {
        return interactionListener;
    }

    public WNAdDownloadListener getDownloadListener() {
        return downloadListener;
    }
}
