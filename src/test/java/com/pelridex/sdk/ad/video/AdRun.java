package com.pelridex.sdk.ad.video;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.pelridex.sdk.WNAdDownloadListener;
import com.pelridex.sdk.WNAdSdk;
import com.pelridex.sdk.WNRewardVideoAd;
import com.pelridex.sdk.ad.model.AdModel;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.AdServerStub;

/**
 * One ad shown as an app shows it: the ad server stand-in with its files, an ad model, listeners
 * that record their calls, and the show call from a host activity.
 */
public class AdRun implements WNRewardVideoAd.InteractionListener, WNAdDownloadListener {

    public final AdServerStub server;
    public final AdModel model;
    /**
     * Every listener callback appends here in arrival order, so tests compare the whole list to
     * check both which callbacks came and their order.
     */
    public final List<String> calls = new ArrayList<>();
    /**
     * Replaced by every show call, so after a second show these refer to the newest activity.
     */
    public ActivityController<RewardVideoActivity> controller;
    public RewardVideoActivity activity;

    public AdRun(int adType) throws IOException {
        // frames wait for the clock instead of moving it, one a millisecond
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
        // A new directory each run, so files from one run never show up in another.
        File root = Files.createTempDirectory("ad-server").toFile();
        Files.copy(Paths.get("src/main/res/mipmap/ad_video_app_qq.png"), new File(root, "icon.png").toPath());
        // The decoded bytes become the play.gif that a playable ad's GIF URL fetches.
        Files.write(new File(root, "play.gif").toPath(), Base64.getDecoder().decode("R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7"));
        // 40000 zero bytes; DownloadTest compares the downloaded file's length with this figure.
        Files.write(new File(root, "app.apk").toPath(), new byte[40000]);
        server = new AdServerStub(root);
        WNAdSdk.init(false, server.url() + "/report");

        model = new AdModel();
        model.adType = adType;
        model.slotId = "slot-1";
        model.uuid = "uuid-1";
        model.adxInfo = "adx-1";
        model.userId = "user-1";
        model.mediaExtra = "extra-1";
        model.adData = new AdModel.AdData();
        AdModel.Item item = new AdModel.Item();
        item.videoUrl = server.url() + "/video.mp4";
        item.coverUrl = server.url() + "/icon.png";
        item.iconUrl = server.url() + "/icon.png";
        item.title = "Title";
        item.subtitle = "Sub";
        item.description = "Desc";
        item.landingUrl = server.url() + "/landing";
        // Reported as video_duration=14 in ReportTest; durationSeconds is the time limit that
        // RewardVideoActivityTest lowers to 10.
        item.videoDuration = 14.2;
        item.durationSeconds = 60;
        // The tests expect this score as the 4-star drawable, and commentCount as the 12 in the
        // comment text.
        item.score = 4.7;
        item.commentCount = 12;
        // A mutable list, so tests can replace the first item or set it to null.
        model.adData.items = new ArrayList<>(Arrays.asList(item));
        model.adData.appInfo = new AdModel.AppInfo();
        model.adData.appInfo.name = "Demo";
        model.adData.appInfo.packageName = "com.example.demo";
        model.adData.appInfo.downloadUrl = server.url() + "/app.apk";
        // Both track URLs already carry a query, so the values added on completion arrive after an
        // ampersand.
        model.adData.appInfo.completeTrackUrls = new ArrayList<>(Arrays.asList(server.url() + "/track/a?x=1", server.url() + "/track/b?y=2"));
    }

    public AdModel.Item item() {
        return model.adData.items.get(0);
    }

    /**
     * The show call from a host activity, then the started RewardVideoActivity run through
     * onResume. The player stand-in knows the video: videoMs long, prepared after prepareMs.
     */
    public RewardVideoActivity show(int orientation, int videoMs, int prepareMs) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item().videoUrl), new ShadowMediaPlayer.MediaInfo(videoMs, prepareMs));
        Intent intent = open(orientation);
        // setup runs create, start and resume, so the activity is already under way when this
        // returns.
        controller = Robolectric.buildActivity(RewardVideoActivity.class, intent).setup();
        return activity = controller.get();
    }

    /** The show call alone: the intent that it starts. */
    public Intent open(int orientation) {
        // A fresh host for each call, so the started intent read below can only come from this
        // show.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        WNRewardVideoAd ad = new WNRewardVideoAd(model);
        ad.setInteractionListener(this);
        ad.setDownloadListener(this);
        // The orientation value is passed through unchanged: the tests use 1 for portrait and 0
        // for landscape.
        ad.showRewardVideoAd(host, orientation);
        // Null if the show call started nothing.
        return shadowOf(host).getNextStartedActivity();
    }

    /** Runs the clock a millisecond at a time, so that work held for the next frame goes on too. */
    public static void clock(long millis) {
        for (long i = 0; i < millis; i++) {
            // clock(3200) thus makes 3200 separate one-millisecond steps.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        }
    }

    /** Moves the clock a millisecond at a time until the condition holds. */
    public static void clockUntil(Callable<Boolean> condition) throws Exception {
        // Gives up after 100000 steps, that is 100 seconds of looper time, and the assertion then
        // fails.
        for (int i = 0; i < 100000 && !condition.call(); i++) {
            clock(1);
        }
        assertTrue(condition.call());
    }

    /** Runs the main loop until the condition holds, as work from other threads arrives. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Each round moves the looper one millisecond, checks, then sleeps 10 ms of real time so
        // other threads can post work. The 500 rounds bound the wait at about five seconds plus
        // the checks.
        for (int i = 0; i < 500; i++) {
            clock(1);
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** The requests that reached the stand-in and start with prefix, waiting for count of them. */
    public List<String> requests(final String prefix, final int count) throws Exception {
        final List<String> found = new ArrayList<>();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Starts each scan empty, since the same requests are seen again on every round.
                found.clear();
                for (String request : server.requests()) {
                    if (request.startsWith(prefix)) {
                        found.add(request);
                    }
                }
                // At least count, not exactly: the returned list holds every match found, so a
                // caller checking its size sees extras too.
                return found.size() >= count;
            }
        });
        return found;
    }

    @Override
    public void onAdShow() {
        calls.add("show");
    }

    @Override
    public void onAdClick() {
        calls.add("click");
    }

    @Override
    public void onAdClose() {
        calls.add("close");
    }

    @Override
    public void onVideoComplete() {
        calls.add("complete");
    }

    @Override
    public void onRewardedVideoVerify(boolean verify) {
        // The flag is part of the entry, so tests expect "reward true".
        calls.add("reward " + verify);
    }

    @Override
    public void onDownloadStarted(long id, String url, String name) {
        // Only the name is kept, so the download entries read "started Demo" and so on.
        calls.add("started " + name);
    }

    @Override
    public void onDownloadFinished(long id, String url, String name) {
        calls.add("finished " + name);
    }

    @Override
    public void onDownloadFailed(String url, String name) {
        calls.add("failed " + name);
    }
}
