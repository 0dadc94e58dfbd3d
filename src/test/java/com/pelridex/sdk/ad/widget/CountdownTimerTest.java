/*
 * Checks a 1000 ms CountdownTimer with 300 ms ticks: nothing counts before the first resume or
 * while paused, a second resume adds nothing, and the count ends with a tick at 0.
 */
package com.pelridex.sdk.ad.widget;

import static com.pelridex.sdk.ad.video.AdRun.clock;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CountdownTimerTest {

    @Test
    public void countsOnlyWhileRunningAndEndsWithATickAtZero() {
        final List<Long> ticks = new ArrayList<>();
        CountdownTimer timer = new CountdownTimer(1000, 300) {
            @Override
            public void onTick(long millisUntilFinished, int percentComplete) {
                ticks.add(millisUntilFinished);
            }
        };
        clock(500);
        timer.resume();
        timer.resume();
        // The first resume ticks 1000 at once and 700 after 300 ms, and pausing at 350 ms leaves
        // 650.
        clock(350);
        timer.pause();
        clock(5000);
        assertEquals(Arrays.asList(1000L, 700L), ticks);
        timer.resume();
        // From 650 the ticks drop by 300 to 350 and 50, then the end adds 0; resuming a finished
        // timer adds no tick.
        clock(5000);
        timer.resume();
        clock(1000);
        assertEquals(Arrays.asList(1000L, 700L, 650L, 350L, 50L, 0L), ticks);
    }
}
