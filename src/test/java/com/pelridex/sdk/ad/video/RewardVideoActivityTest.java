package com.pelridex.sdk.ad.video;

import static com.pelridex.sdk.ad.video.AdRun.clock;
import static com.pelridex.sdk.ad.video.AdRun.clockUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelridex.sdk.R;
import com.pelridex.sdk.WNAdSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class RewardVideoActivityTest {

    static Callable<Boolean> prepared(final RewardVideoActivity activity) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.videoPrepared;
            }
        };
    }

    static String text(RewardVideoActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static int image(RewardVideoActivity activity, int id) {
        // The resource id the drawable was created from, so tests compare it with R.drawable and
        // R.mipmap ids.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void opensFullScreenInTheLayoutOfItsOrientationLockedOnEveryResume() throws Exception {
        AdRun run = new AdRun(5);
        RewardVideoActivity portrait = run.show(1, 20000, 100);
        // Orientation 1 gives the portrait layout with a RelativeLayout root; orientation 0 below
        // gives a FrameLayout root.
        assertTrue(((ViewGroup) portrait.findViewById(android.R.id.content)).getChildAt(0) instanceof RelativeLayout);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, portrait.getRequestedOrientation());
        assertTrue((portrait.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(Collections.singletonList("show"), run.calls);

        RewardVideoActivity landscape = run.show(0, 20000, 100);
        assertTrue(((ViewGroup) landscape.findViewById(android.R.id.content)).getChildAt(0) instanceof FrameLayout);
        // Unlocking the orientation by hand is undone on the next resume.
        landscape.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        run.controller.pause().resume();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, landscape.getRequestedOrientation());
    }

    @Test
    public void unknownOrInvalidAdClosesAtOnce() throws Exception {
        AdRun run = new AdRun(5);
        // A key that matches no cached ad makes create finish at once.
        Intent unknown = run.open(1).putExtra("ad_cache_index", "no such ad");
        assertTrue(Robolectric.buildActivity(RewardVideoActivity.class, unknown).create().get().isFinishing());
        run.item().videoUrl = null;
        // An item without a video URL fails validation, and the activity also finishes during
        // create.
        assertTrue(Robolectric.buildActivity(RewardVideoActivity.class, run.open(1)).create().get().isFinishing());
    }

    @Test
    public void playsTheCachedVideoWithTheSpinnerOnlyWhenSlowAndReportsAndClosesOnError() throws Exception {
        AdRun run = new AdRun(5);
        File cacheDir = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "ad_cache");
        cacheDir.mkdirs();
        byte[] md5 = MessageDigest.getInstance("MD5").digest(run.item().videoUrl.getBytes("UTF-8"));
        // The cache file name is the MD5 of the video URL as 32 lowercase hex digits, zero-padded,
        // in cache/ad_cache. Finding it makes the player read the file rather than the URL.
        File cached = new File(cacheDir, String.format("%032x", new BigInteger(1, md5)));
        cached.createNewFile();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(20000, 1500));
        RewardVideoActivity activity = run.show(1, 20000, 1500);
        assertEquals(DataSource.toDataSource(cached.getAbsolutePath()), shadowOf(activity.videoView.mediaPlayer).getDataSource());
        // Preparation takes 1500 ms. The spinner is still hidden at 999 ms and shown at 1001, so
        // it appears only after a second without the video prepared, and it hides again once
        // preparation ends.
        clock(999);
        assertEquals(View.GONE, activity.loadingView.getVisibility());
        clock(2);
        assertEquals(View.VISIBLE, activity.loadingView.getVisibility());
        clockUntil(prepared(activity));
        assertEquals(View.GONE, activity.loadingView.getVisibility());

        cached.delete();
        // With the file gone, the URL is played. A 500 ms preparation ends before the spinner's
        // second is up, so the spinner never shows.
        RewardVideoActivity fast = run.show(1, 20000, 500);
        clock(1500);
        assertEquals(View.GONE, fast.loadingView.getVisibility());
        // A player error finishes the activity and reports the first error value as code=1.
        shadowOf(fast.videoView.mediaPlayer).invokeErrorListener(1, -1004);
        assertTrue(fast.isFinishing());
        String error = run.requests("/report?event=error", 1).get(0);
        for (String param : Arrays.asList("&code=1", "&slot_id=slot-1", "&uuid=uuid-1", "&adx_info=adx-1")) {
            assertTrue(error, error.contains(param));
        }
    }

    @Test
    public void countdownStartsWhenPreparedAndGrantsTheRewardOnce() throws Exception {
        AdRun run = new AdRun(5);
        RewardVideoActivity activity = run.show(1, 20000, 2000);
        TextView countdown = activity.countdownView;
        // The countdown text stays empty until preparation ends at 2000 ms.
        clock(1900);
        assertEquals("", countdown.getText().toString());
        clockUntil(prepared(activity));
        clock(1);
        assertEquals("15 秒", countdown.getText().toString());
        // Ticks are about a second apart from preparation: 15 at 990 ms after it, 14 by 1030 ms
        // after it.
        clock(989);
        assertEquals("15 秒", countdown.getText().toString());
        clock(40);
        assertEquals("14 秒", countdown.getText().toString());
        // 14 more seconds run the count out: the countdown hides, the reward is granted once with
        // true, and the reward_ad_jump view appears.
        clock(14000);
        assertEquals(View.GONE, countdown.getVisibility());
        assertEquals(Arrays.asList("show", "reward true"), run.calls);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.reward_ad_jump).getVisibility());
        activity.findViewById(R.id.reward_ad_jump).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Arrays.asList("show", "reward true", "close"), run.calls);
    }

    @Test
    public void eachMuteTapFlipsTheSoundAndTheIcon() throws Exception {
        RewardVideoActivity activity = new AdRun(5).show(1, 20000, 100);
        assertEquals(R.mipmap.ad_video_mute_off, image(activity, R.id.reward_ad_mute));
        activity.muteView.performClick();
        assertEquals(R.mipmap.ad_video_mute_on, image(activity, R.id.reward_ad_mute));
        // Muting sets the player volume to 0, and unmuting sets it back to 1.
        assertEquals(0f, shadowOf(activity.videoView.mediaPlayer).getLeftVolume(), 0);
        activity.muteView.performClick();
        assertEquals(R.mipmap.ad_video_mute_off, image(activity, R.id.reward_ad_mute));
        assertEquals(1f, shadowOf(activity.videoView.mediaPlayer).getLeftVolume(), 0);
    }

    @Test
    public void bottomBarShowsEachType() throws Exception {
        // type, icon, name, second line, button
        Object[][] rows = {
                {9, R.mipmap.ad_video_app_wechat, "微信号", "Sub", "立即添加"},
                {12, R.mipmap.ad_video_app_wechat, "公众号", "Sub", "立即关注"},
                {10, R.mipmap.ad_video_app_alipay, "支付宝", "Sub", "立即关注"},
                {11, R.mipmap.ad_video_app_qq, "QQ号", "Sub", "立即咨询"},
        };
        for (Object[] row : rows) {
            RewardVideoActivity activity = new AdRun((Integer) row[0]).show(1, 20000, 100);
            assertEquals(row[1], image(activity, R.id.reward_ad_bottom_bar_app_icon));
            assertEquals(row[2], text(activity, R.id.reward_ad_bottom_bar_app_name));
            assertEquals(row[3], text(activity, R.id.reward_ad_bottom_bar_app_comment));
            assertEquals(row[4], activity.bottomActionButton.getText().toString());
            assertEquals(View.GONE, activity.findViewById(R.id.reward_ad_bottom_bar_app_score).getVisibility());
        }

        // The app type shows stars, name, comment count and the download label, where the types
        // above hide the score.
        RewardVideoActivity app = new AdRun(5).show(1, 20000, 100);
        assertEquals(R.drawable.ad_star_4, image(app, R.id.reward_ad_bottom_bar_app_score));
        assertEquals("Demo", text(app, R.id.reward_ad_bottom_bar_app_name));
        assertEquals("12 条评论", text(app, R.id.reward_ad_bottom_bar_app_comment));
        assertEquals("立即下载", app.bottomActionButton.getText().toString());

        AdRun generic = new AdRun(3);
        // With init(false, ...) and a title, the description line is prefixed and adxName does not
        // appear. After init(true, null) and an empty title, the description moves to the title
        // line and the second line names adxName.
        generic.model.adxName = "X";
        RewardVideoActivity titled = generic.show(1, 20000, 100);
        assertEquals("Title", text(titled, R.id.reward_ad_ad_bottom_bar_info_title));
        assertEquals("(广告)Desc", text(titled, R.id.reward_ad_ad_bottom_bar_info_description));
        assertEquals("查看详情", titled.bottomActionButton.getText().toString());
        WNAdSdk.init(true, null);
        generic.item().title = "";
        RewardVideoActivity untitled = generic.show(1, 20000, 100);
        assertEquals("Desc", text(untitled, R.id.reward_ad_ad_bottom_bar_info_title));
        assertEquals("广告(X)", text(untitled, R.id.reward_ad_ad_bottom_bar_info_description));
    }

    @Test
    public void closeAsksBeforeTheRewardAndClosesAtOnceAfterIt() throws Exception {
        AdRun run = new AdRun(5);
        RewardVideoActivity activity = run.show(1, 20000, 100);
        clock(3000);
        // Back is ignored while the video plays.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.reward_ad_close).performClick();
        // Before the reward, close pauses the video and the countdown and opens a confirm dialog.
        assertEquals(UniversalVideoView.STATE_PAUSED, activity.videoView.getCurrentState());
        int position = activity.videoView.getCurrentPosition();
        String countdown = activity.countdownView.getText().toString();
        clock(3000);
        // Three seconds with the dialog open leave the countdown unchanged.
        assertEquals(countdown, activity.countdownView.getText().toString());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        clock(1);
        assertEquals(UniversalVideoView.STATE_PLAYING, activity.videoView.getCurrentState());
        // Cancelling resumes at the same position, within a millisecond.
        assertEquals(position, activity.videoView.getCurrentPosition(), 1.0);
        clock(2500);
        // Preparation ends at 100 ms, so 2900 ms count before the pause and 2500 after, about 5.4
        // s in all, and 15 - 5 = 10.
        assertEquals("10 秒", activity.countdownView.getText().toString());
        activity.findViewById(R.id.reward_ad_close).performClick();
        // Confirming finishes the activity with only show and close reported, and no reward.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        clock(1);
        assertTrue(activity.isFinishing());
        assertEquals(Arrays.asList("show", "close"), run.calls);

        RewardVideoActivity rewarded = run.show(1, 20000, 100);
        // After 16 s the reward has been granted, and close then finishes without a dialog.
        clock(16000);
        rewarded.findViewById(R.id.reward_ad_close).performClick();
        assertTrue(rewarded.isFinishing());
    }

    @Test
    public void timeLimitReportsAndShowsTimeoutAndCloses() throws Exception {
        AdRun run = new AdRun(5);
        run.item().durationSeconds = 10;
        RewardVideoActivity activity = run.show(1, 20000, 100);
        // The 10-second limit counts from the show, not from preparation at 100 ms: the activity
        // is still open at 9990 ms and finishing by 10010.
        clock(9990);
        assertFalse(activity.isFinishing());
        clock(20);
        assertTrue(activity.isFinishing());
        assertEquals("视频加载超时", ShadowToast.getTextOfLatestToast());
        // The timeout is reported as an error with its own code.
        assertTrue(run.requests("/report?event=error", 1).get(0).contains("&code=60012"));
    }

    @Test
    public void leavingPausesAndReturningResumesVideoAndCountdown() throws Exception {
        AdRun run = new AdRun(5);
        RewardVideoActivity activity = run.show(1, 20000, 100);
        // 2400 ms of countdown after preparation show 13. Five paused seconds leave it there, and
        // one more second after the resume gives 12.
        clock(2500);
        run.controller.pause();
        assertEquals(UniversalVideoView.STATE_PAUSED, activity.videoView.getCurrentState());
        clock(5000);
        assertEquals("13 秒", activity.countdownView.getText().toString());
        run.controller.resume();
        assertEquals(UniversalVideoView.STATE_PLAYING, activity.videoView.getCurrentState());
        clock(1000);
        assertEquals("12 秒", activity.countdownView.getText().toString());

        RewardVideoActivity early = run.show(1, 20000, 1000);
        // Pausing before preparation leaves the player idle. After the resume it starts once
        // prepared, and the countdown starts from 15.
        run.controller.pause();
        assertEquals(UniversalVideoView.STATE_IDLE, early.videoView.getCurrentState());
        run.controller.resume();
        clockUntil(prepared(early));
        clock(1);
        assertEquals(UniversalVideoView.STATE_PLAYING, early.videoView.getCurrentState());
        assertEquals("15 秒", early.countdownView.getText().toString());
    }
}
