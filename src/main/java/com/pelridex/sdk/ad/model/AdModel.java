/*
 * Plain data holder for one ad. AdHelper.isValid decides which fields a shown ad must have: the ad
 * data, the app info, and a first item with a video address. The SDK reads and writes these public
 * fields directly.
 */
package com.pelridex.sdk.ad.model;

import java.util.List;

/**
 * One ad as the ad server sends it.
 */
public class AdModel {

    /**
     * 5 app, 9 WeChat, 10 Alipay, 11 QQ, 12 WeChat official account; any other value is a
     * generic ad.
     */
    public int adType;
    /**
     * slotId, uuid and adxInfo go with every ad event that AdTracker sends.
     */
    public String slotId;
    public String uuid;
    public String adxInfo;
    public String adxName;
    public String userId;
    public String mediaExtra;
    /**
     * The download state that the activity last found on the device.
     */
    public int installState;
    /**
     * Must be non-null, with appInfo set, for isValid to pass.
     */
    public AdData adData;

    public static class AdData {
        /**
         * Item 0 is the one shown.
         */
        public List<Item> items;
        public AppInfo appInfo;
    }

    public static class Item {
        public String videoUrl;
        public String coverUrl;
        public String iconUrl;
        public String title;
        public String subtitle;
        public String description;
        public String playableUrl;
        public String playableGifUrl;
        /**
         * The address that a tap on a non-app ad opens.
         */
        public String landingUrl;
        /**
         * Seconds.
         */
        public double videoDuration;
        /**
         * Seconds the ad may stay on screen.
         */
        public double durationSeconds;
        /**
         * Stars, 0 to 5.
         */
        public double score;
        public int commentCount;
    }

    public static class AppInfo {
        public String name;
        /**
         * Used for both the install check and the cached APK file name,
         * ad_cache/<packageName>.apk.
         */
        public String packageName;
        /**
         * The address that DownloadService fetches when the APK is not yet cached.
         */
        public String downloadUrl;
        public List<String> completeTrackUrls;
    }
}
