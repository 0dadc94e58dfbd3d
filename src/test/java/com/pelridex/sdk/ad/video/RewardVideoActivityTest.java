package com.pelridex.sdk.ad.video;

import static com.pelridex.sdk.ad.video.AdRun.clock;
import static com.pelridex.sdk.ad.video.AdRun.clockUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.pelridex.sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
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

    @Test
    public void countdownStartsWhenPreparedAndGrantsTheRewardOnce() throws Exception {
        AdRun run = new AdRun(5);
        RewardVideoActivity activity = run.show(1, 20000, 2000);
        TextView countdown = activity.countdownView;
        clock(1900);
        assertEquals("", countdown.getText().toString());
        clockUntil(prepared(activity));
        clock(1);
        assertEquals("15 秒", countdown.getText().toString());
        clock(989);
        assertEquals("15 秒", countdown.getText().toString());
        clock(15);
        assertEquals("14 秒", countdown.getText().toString());
        clock(14000);
        assertEquals(View.GONE, countdown.getVisibility());
        assertEquals(Arrays.asList("show", "reward true"), run.calls);
        activity.findViewById(R.id.reward_ad_jump).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Arrays.asList("show", "reward true", "close"), run.calls);
    }
}
