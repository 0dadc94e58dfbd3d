/*
 * Drives the app ad's download and install paths. A tap on the bottom bar or the end cover starts
 * DownloadService, which the download helper then runs by hand, and the tests check the listener
 * calls, the file left in the external cache and the labels. Other tests fake an apk already
 * present or an app already installed, and check which activity a tap starts instead.
 */
package com.pelridex.sdk.ad.video;

import static com.pelridex.sdk.ad.video.AdRun.clock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.pelridex.sdk.ad.component.DownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    static File apk() {
        // The activity treats a file here, named after the app's package, as the downloaded apk;
        // the tests create or check it directly.
        return new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "ad_cache/com.example.demo.apk");
    }

    /** Runs the download that the tap started, as Android runs a started service, to its end. */
    static void download(final AdRun run) throws Exception {
        // Robolectric only records a started service, so the test takes its intent and runs the
        // service itself.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
        // The started callback has already come by the time startCommand returns, while the
        // outcome needs the wait below for either ending.
        assertTrue(run.calls.contains("started Demo"));
        AdRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return run.calls.contains("finished Demo") || run.calls.contains("failed Demo");
            }
        });
    }

    static void install() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPackage("com.example.demo");
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.demo";
        launcher.activityInfo.name = "com.example.demo.Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.demo"), launcher);
    }

    @Test
    public void bottomBarTapDownloadsTheApkWithProgress() throws Exception {
        AdRun run = new AdRun(5);
        RewardVideoActivity activity = run.show(1, 20000, 100);
        activity.bottomBar.performClick();
        download(run);
        assertEquals(Arrays.asList("show", "click", "started Demo", "finished Demo"), run.calls);
        assertEquals(100, activity.downloadProgress);
        assertEquals(40000, apk().length());
        assertEquals("安装", activity.bottomActionButton.getText().toString());
    }

    @Test
    public void coverTapAfterTheVideoDownloadsAndStopsTheWobble() throws Exception {
        AdRun run = new AdRun(5);
        run.model.adData.appInfo.downloadUrl += "?chunked";
        RewardVideoActivity activity = run.show(1, 3000, 100);
        // 3200 ms runs past the 3000 ms video, so the end cover is showing when it is tapped.
        clock(3200);
        activity.findViewById(com.pelridex.sdk.R.id.reward_ad_cover).performClick();
        download(run);
        // an answer without its length gives a total of 0, and so 0 %
        assertEquals(0, activity.downloadProgress);
        assertEquals("安装", activity.coverActionButton.getText().toString());
        // First waits out any wobble under way. Then 4000 ms, longer than the 3-second repeat that
        // EndScreenTest checks, must pass with no animation at all.
        AdRun.clockUntil(EndScreenTest.still(activity));
        for (int i = 0; i < 4000; i++) {
            clock(1);
            assertEquals(null, activity.coverActionButton.getAnimation());
        }
    }

    @Test
    public void failedDownloadResetsTheButtonAndSaysSo() throws Exception {
        AdRun run = new AdRun(5);
        run.model.adData.appInfo.downloadUrl = run.server.url() + "/missing.apk";
        RewardVideoActivity activity = run.show(1, 20000, 100);
        activity.bottomBar.performClick();
        download(run);
        // Lets the UI work that the failure posted to the main looper run before the checks.
        clock(1);
        assertTrue(run.calls.contains("failed Demo"));
        assertEquals("立即下载", activity.bottomActionButton.getText().toString());
        assertEquals(0, activity.downloadState);
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
        // No partial file is left behind.
        assertFalse(apk().exists());
    }

    @Test
    public void tapInstallsAnApkInPlaceOrLaunchesTheInstalledApp() throws Exception {
        AdRun run = new AdRun(5);
        RewardVideoActivity activity = run.show(1, 20000, 100);
        apk().getParentFile().mkdirs();
        // An empty file is enough: the tap goes by the file's presence and opens the installer on
        // it rather than downloading.
        apk().createNewFile();
        activity.bottomBar.performClick();
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(apk().getAbsolutePath(), installer.getData().getPath());

        install();
        activity.bottomBar.performClick();
        assertEquals("com.example.demo.Main", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Neither tap started a download.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void nonAppTapOpensTheLandingAddress() throws Exception {
        // Type 3 has no app, so the tap opens the item's landingUrl.
        AdRun run = new AdRun(3);
        RewardVideoActivity activity = run.show(1, 20000, 100);
        activity.bottomBar.performClick();
        Intent landing = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, landing.getAction());
        assertEquals(run.item().landingUrl, landing.getDataString());
    }

    @Test
    public void returningShowsInstallOrLaunchAndRecordsTheState() throws Exception {
        AdRun run = new AdRun(5);
        RewardVideoActivity activity = run.show(1, 3000, 100);
        clock(3200);
        apk().getParentFile().mkdirs();
        apk().createNewFile();
        // The pause and resume make the activity check the apk file and the installed package
        // again. installState records 2 when the file is present and 3 when the app is installed.
        run.controller.pause().resume();
        assertEquals("立即安装", activity.bottomActionButton.getText().toString());
        assertEquals("安装", activity.coverActionButton.getText().toString());
        assertEquals(2, run.model.installState);
        install();
        run.controller.pause().resume();
        assertEquals("立即打开", activity.bottomActionButton.getText().toString());
        assertEquals("打开", activity.coverActionButton.getText().toString());
        assertEquals(3, run.model.installState);
    }
}
