/*
 * Checks what follows the video. After clock(3200) a 3000 ms video has ended, and the activity
 * shows either the end cover, filled by ad type, or the playable page under its GIF overlay. The
 * helpers turn view state into conditions for AdRun's clock and wait loops, so image loads from
 * other threads and the button's wobble animation can be waited for.
 */
package com.pelridex.sdk.ad.video;

import static com.pelridex.sdk.ad.video.AdRun.clock;
import static com.pelridex.sdk.ad.video.RewardVideoActivityTest.image;
import static com.pelridex.sdk.ad.video.RewardVideoActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import com.pelridex.sdk.R;
import com.pelridex.sdk.ad.widget.GifView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class EndScreenTest {

    /** True once the cover button does not wobble. */
    static Callable<Boolean> still(final RewardVideoActivity activity) {
        // getAnimation returns null when no wobble is set on the button at that moment, which
        // includes the gaps between wobbles.
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.coverActionButton.getAnimation() == null;
            }
        };
    }

    static void waitForBitmap(final ImageView view) throws Exception {
        AdRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == 48;
            }
        });
    }

    @Test
    public void iconAndCoverPictureLoadFromTheirUrls() throws Exception {
        AdRun run = new AdRun(5);
        RewardVideoActivity activity = run.show(1, 3000, 100);
        waitForBitmap(activity.findViewById(R.id.reward_ad_bottom_bar_app_icon));
        waitForBitmap(activity.coverImage);
        // The pictures load during playback; only after the end does the cover become visible and
        // its own icon load.
        clock(3200);
        assertEquals(View.VISIBLE, activity.coverImage.getVisibility());
        waitForBitmap(activity.findViewById(R.id.reward_ad_cover_app_icon));

        // An empty iconUrl hides the bottom bar icon rather than leaving an empty slot.
        run.item().iconUrl = "";
        RewardVideoActivity noIcon = run.show(1, 3000, 100);
        assertEquals(View.GONE, noIcon.findViewById(R.id.reward_ad_bottom_bar_app_icon).getVisibility());
    }

    @Test
    public void appCoverShowsTheAppAndItsDownloadState() throws Exception {
        AdRun run = new AdRun(5);
        final RewardVideoActivity activity = run.show(1, 3000, 100);
        // Setting the state and progress before the video ends makes the cover show the download
        // under way, with its percent, and no wobble.
        activity.downloadState = 1;
        activity.downloadProgress = 40;
        // Runs the clock only until the video has completed, so the cover is checked as it first
        // appears.
        AdRun.clockUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.videoCompleted;
            }
        });
        for (int id : new int[]{R.id.reward_ad_countdown, R.id.reward_ad_mute, R.id.reward_ad_bottom_bar}) {
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.reward_ad_cover).getVisibility());
        assertEquals("Demo", text(activity, R.id.reward_ad_cover_app_name));
        assertEquals(R.drawable.ad_star_4, image(activity, R.id.reward_ad_cover_app_score));
        assertEquals("12 条评论", text(activity, R.id.reward_ad_cover_app_comment));
        assertEquals("下载中 40%", activity.coverActionButton.getText().toString());
        assertEquals(null, activity.coverActionButton.getAnimation());
        run.model.adData.appInfo.name = "Other";
        // The test expects a second call to leave the name as first filled, though the model has
        // changed.
        activity.showCoverAd();
        assertEquals("Demo", text(activity, R.id.reward_ad_cover_app_name));
        activity.closeWrapper.performClick();
        assertTrue(activity.isFinishing());
        // The list has no reward entry for this 3-second video.
        assertEquals(Arrays.asList("show", "complete", "close"), run.calls);

        // Each row is a download state and the label the cover then shows. Each row gets a fresh
        // activity whose state is set before its video ends.
        String[][] states = {{"2", "安装"}, {"3", "打开"}, {"0", "立即下载"}};
        for (String[] state : states) {
            RewardVideoActivity other = run.show(1, 3000, 100);
            other.downloadState = Integer.parseInt(state[0]);
            clock(3200);
            assertEquals(state[1], other.coverActionButton.getText().toString());
        }
    }

    @Test
    public void coverOfEachOtherTypeShowsItsTexts() throws Exception {
        // type, icon, name, button
        Object[][] rows = {
                {9, R.mipmap.ad_video_app_wechat, "微信号 Sub", "立即添加"},
                {12, R.mipmap.ad_video_app_wechat, "公众号 Sub", "立即关注"},
                {10, R.mipmap.ad_video_app_alipay, "支付宝 Sub", "立即关注"},
                {11, R.mipmap.ad_video_app_qq, "QQ号 Sub", "立即咨询"},
        };
        for (Object[] row : rows) {
            RewardVideoActivity activity = new AdRun((Integer) row[0]).show(1, 3000, 100);
            clock(3200);
            assertEquals(row[1], image(activity, R.id.reward_ad_cover_app_icon));
            assertEquals(row[2], text(activity, R.id.reward_ad_cover_app_name));
            // For these types the title goes into the line where an app shows its comment count.
            assertEquals("Title", text(activity, R.id.reward_ad_cover_app_comment));
            assertEquals(row[3], activity.coverActionButton.getText().toString());
        }
        AdRun generic = new AdRun(3);
        // A generic ad without a title shows the info panel with the description.
        generic.item().title = null;
        RewardVideoActivity activity = generic.show(1, 3000, 100);
        clock(3200);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.reward_ad_cover_info).getVisibility());
        assertEquals("Desc", text(activity, R.id.reward_ad_cover_info_detail));
        assertEquals("查看详情", activity.coverActionButton.getText().toString());
    }

    @Test
    public void coverButtonWobblesAgainThreeSecondsAfterEachWobble() throws Exception {
        RewardVideoActivity activity = new AdRun(5).show(1, 3000, 100);
        clock(3200);
        // Waits for the first wobble to end, then checks that the next one starts between 2950 and
        // 3050 ms later.
        AdRun.clockUntil(still(activity));
        clock(2950);
        assertNull(activity.coverActionButton.getAnimation());
        clock(100);
        assertNotNull(activity.coverActionButton.getAnimation());
    }

    @Test
    public void playableEndScreenShowsThePageUnderAnOverlay() throws Exception {
        AdRun run = new AdRun(3);
        run.item().playableUrl = run.server.url() + "/play.html";
        run.item().playableGifUrl = run.server.url() + "/play.gif";
        RewardVideoActivity activity = run.show(1, 3000, 100);
        // The playable page is loaded as soon as the activity starts, before the video has ended.
        assertEquals(run.item().playableUrl, shadowOf(activity.playableWebView).getLastLoadedUrl());
        assertNotNull(shadowOf(activity.playableWebView).getJavascriptInterface("jsTracker"));
        clock(3200);
        assertEquals(View.VISIBLE, activity.playableLayout.getVisibility());
        // Showing the playable page is reported as stage 2.
        assertTrue(run.requests("/report?event=stage", 1).get(0).contains("&stage=2"));
        assertEquals(View.VISIBLE, activity.closeWrapper.getVisibility());
        assertEquals(View.GONE, activity.bottomBar.getVisibility());
        View overlay = activity.findViewById(R.id.ad_playable_cover);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        final GifView gif = activity.playableGifView;
        // The GIF arrives from another thread, hence waitFor rather than clock.
        AdRun.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return gif.bitmap != null && gif.getDrawable() instanceof BitmapDrawable;
            }
        });
        // The overlay action hides the overlay and uncovers the page.
        activity.findViewById(R.id.ad_playable_cover_action).performClick();
        assertEquals(View.GONE, overlay.getVisibility());

        // A weixin: address is taken over and opens nothing, while an https address starts a view
        // intent with that URL.
        assertTrue(shadowOf(activity.playableWebView).getWebViewClient().shouldOverrideUrlLoading(activity.playableWebView, "weixin://x"));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        shadowOf(activity.playableWebView).getWebViewClient().shouldOverrideUrlLoading(activity.playableWebView, "https://example.com/a");
        assertEquals("https://example.com/a", shadowOf(activity).getNextStartedActivity().getDataString());
        // A single click is recorded across the overlay tap and the two addresses.
        assertEquals(Arrays.asList("show", "complete", "click"), run.calls);

        // Without a GIF URL the playable end screen is skipped and the ordinary cover is shown
        // instead.
        run.item().playableGifUrl = null;
        RewardVideoActivity noGif = run.show(1, 3000, 100);
        clock(3200);
        assertEquals(View.GONE, noGif.findViewById(R.id.reward_ad_playable).getVisibility());
        assertEquals(View.VISIBLE, noGif.findViewById(R.id.reward_ad_cover).getVisibility());

        // Below API 17 page scripts could reflect through the bridge, so none is added there.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 16);
        try {
            assertNull(shadowOf(run.show(1, 3000, 100).playableWebView).getJavascriptInterface("jsTracker"));
        } finally {
            // The finally block puts SDK_INT back to 35 even when the assertion fails, so later
            // tests do not run as API 16.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }
}
