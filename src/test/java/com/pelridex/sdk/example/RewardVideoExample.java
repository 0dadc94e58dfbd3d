/*
 * Runs a reward video ad end to end. The SDK reports to the stub server, and an app activity shows
 * the ad with a listener that prints each callback. The activity that the show call started is
 * then built and played through, with the visible texts printed every 4 s. Last, the close control
 * is clicked and the server is stopped.
 */
package com.pelridex.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelridex.sdk.R;
import com.pelridex.sdk.WNAdSdk;
import com.pelridex.sdk.WNRewardVideoAd;
import com.pelridex.sdk.ad.video.AdRun;
import com.pelridex.sdk.ad.video.RewardVideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The start (README): an app shows a reward video ad, and Robolectric, the host, plays it to its
 * end. It prints the listener's callbacks and what the screen shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class RewardVideoExample {

    @Test
    public void showRewardVideo() throws Exception {
        // the ad server stand-in of stubs/ and an app ad that it sent
        AdRun ad = new AdRun(5);
        // Reports go to the stub server's /report path, which the stub always answers with 200.
        WNAdSdk.init(true, ad.server.url() + "/report");

        // the app's part: an activity of the app calls the show call
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        WNRewardVideoAd rewardVideoAd = new WNRewardVideoAd(ad.model);
        // Each callback only prints, so the output shows which ones fired and in what order.
        rewardVideoAd.setInteractionListener(new WNRewardVideoAd.InteractionListener() {
            @Override
            public void onAdShow() {
                System.out.println("listener: onAdShow");
            }

            @Override
            public void onAdClick() {
                System.out.println("listener: onAdClick");
            }

            @Override
            public void onAdClose() {
                System.out.println("listener: onAdClose");
            }

            @Override
            public void onVideoComplete() {
                System.out.println("listener: onVideoComplete");
            }

            @Override
            public void onRewardedVideoVerify(boolean verify) {
                System.out.println("listener: onRewardedVideoVerify " + verify);
            }
        });
        rewardVideoAd.showRewardVideoAd(app, WNRewardVideoAd.ORIENTATION_PORTRAIT);

        // the host's part: open the started activity; the player stand-in learns the video's length
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ad.item().videoUrl), new ShadowMediaPlayer.MediaInfo(15000, 300));
        // getNextStartedActivity returns the intent that the show call started, so
        // RewardVideoActivity is built with whatever that call passed to it.
        RewardVideoActivity video = Robolectric.buildActivity(RewardVideoActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // Snapshots come at 0, 4, 8, 12 and 16 s, and the 300 ms preparation plus the 15000 ms
        // video ends at 15.3 s, between the last two.
        for (int second = 0; second <= 16; second += 4) {
            System.out.println("screen at " + second + " s:" + screen(video.getWindow().getDecorView()));
            AdRun.clock(4000);
        }
        video.findViewById(R.id.reward_ad_close_wrapper).performClick();
        System.out.println("closed: " + video.isFinishing());
        ad.server.stop();
    }

    /** The texts that show, with their view's name. */
    static String screen(View view) {
        // An invisible view returns nothing for its whole subtree, even for visible children.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        String shown = "";
        // Only TextViews with an id and non-empty text are printed, e.g. " [title: Skip]" for a
        // view with id title that shows Skip.
        if (view instanceof TextView && view.getId() != View.NO_ID && ((TextView) view).getText().length() > 0) {
            shown = " [" + view.getResources().getResourceEntryName(view.getId()) + ": " + ((TextView) view).getText() + "]";
        }
        // The instanceof test in the loop condition ends the loop at once for a plain view, and
        // children are appended depth first in child order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            shown += screen(((ViewGroup) view).getChildAt(i));
        }
        return shown;
    }
}
