/*
 * Static helpers for the reward video flow. An in-memory map hands ads from WNRewardVideoAd to the
 * activity under increasing string indexes. isValid guards the fields that the rest of the flow
 * reads without a check. startDownload decides what a tap does: launch the app, install the APK,
 * download it through DownloadService, or open a landing address. The APK path built here is the
 * same file that DownloadService fills, which is how a later tap finds a finished download.
 */
package com.pelridex.sdk.ad;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.pelridex.sdk.R;
import com.pelridex.sdk.ad.component.DownloadService;
import com.pelridex.sdk.ad.model.AdCacheEntry;
import com.pelridex.sdk.ad.model.AdModel;
import com.pelridex.sdk.ad.utils.AppInstallChecker;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the ads waiting for their activity, checks that an ad can be shown, and carries out a
 * tap on it.
 */
public class AdHelper {

    /**
     * The adType value of an app ad.
     */
    private static final int TYPE_APP = 5;
    /**
     * Indexed by star count, so it must keep six entries, for 0 through 5 stars.
     */
    private static final int[] STAR_DRAWABLES = {R.drawable.ad_star_0, R.drawable.ad_star_1, R.drawable.ad_star_2,
            R.drawable.ad_star_3, R.drawable.ad_star_4, R.drawable.ad_star_5};

    /**
     * Guarded by the class lock of the two synchronized methods below; keys are the decimal
     * strings of nextIndex.
     */
    private static final Map<String, AdCacheEntry> CACHE = new HashMap<>();
    private static int nextIndex;

    /**
     * Indexes go "0", "1", "2" in call order, so two entries never share a key within a process.
     */
    public static synchronized String putCacheEntry(AdCacheEntry entry) {
        String index = String.valueOf(nextIndex++);
        CACHE.put(index, entry);
        return index;
    }

    public static synchronized AdCacheEntry getCacheEntry(String index) {
        return CACHE.get(index);
    }

    /**
     * True only when every part that the activity reads without a check is there: the ad data,
     * its item 0 with a video URL, and the app info.
     */
    public static boolean isValid(AdModel model) {
        if (model == null || model.adData == null || model.adData.appInfo == null) {
            return false;
        }
        List<AdModel.Item> items = model.adData.items;
        return items != null && !items.isEmpty() && items.get(0) != null
                && items.get(0).videoUrl != null && !items.get(0).videoUrl.isEmpty();
    }

    /**
     * Clamps before indexing: 7 stars gives entry 5, and -1 gives entry 0.
     */
    public static int getStarDrawable(int stars) {
        return STAR_DRAWABLES[Math.max(0, Math.min(5, stars))];
    }

    /**
     * Carries out a tap on the ad (from: 0 bottom bar, 1 cover). An app ad launches the app when
     * it is installed, opens the installer on an APK already downloaded, or else downloads it;
     * any other ad opens its landing address.
     */
    public static void startDownload(Context context, AdModel model, int from, DownloadService.DownloadCallback callback) {
        // A non-app ad reads only item 0's landing address, so the app info is not touched on this
        // path.
        if (model.adType != TYPE_APP) {
            openView(context, Uri.parse(model.adData.items.get(0).landingUrl), null);
            return;
        }
        AdModel.AppInfo appInfo = model.adData.appInfo;
        if (AppInstallChecker.isInstalled(context, appInfo.packageName)) {
            // getLaunchIntentForPackage returns null for a package without a launcher activity,
            // and the tap then does nothing.
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(appInfo.packageName);
            if (launch != null) {
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launch);
            }
            return;
        }
        // Package p maps to ad_cache/p.apk under the external cache directory. DownloadService
        // renames into this path only after the whole file has arrived, so an existing file is
        // complete.
        File apk = new File(new File(context.getExternalCacheDir(), "ad_cache"), appInfo.packageName + ".apk");
        if (apk.exists()) {
            openView(context, Uri.fromFile(apk), "application/vnd.android.package-archive");
        } else {
            DownloadService.start(context, appInfo.downloadUrl, apk, appInfo.name, callback);
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets the start work from a context that is not an Activity. A null
     * type leaves the handler to be chosen by the URI alone.
     */
    private static void openView(Context context, Uri uri, String type) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, type);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
