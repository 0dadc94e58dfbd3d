package com.pelridex.sdk.ad.video;

import static com.pelridex.sdk.ad.video.AdRun.clock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.pelridex.sdk.ad.tracker.AdTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    @Test
    public void completionPingsEachTrackUrlAndReportsVideoCompleteWithOneTime() throws Exception {
        AdRun run = new AdRun(5);
        run.show(1, 3000, 100);
        clock(3200);
        List<String> tracks = run.requests("/track/", 2);
        // The two pings come in no fixed order, so sorting makes the comparison stable; both carry
        // the same ctime, taken here from the first.
        Collections.sort(tracks);
        String time = tracks.get(0).replaceAll(".*ctime=(\\d+).*", "$1");
        assertEquals(Arrays.asList("/track/a?x=1&ctime=" + time + "&userId=user-1&mediaExtra=extra-1",
                "/track/b?y=2&ctime=" + time + "&userId=user-1&mediaExtra=extra-1"), tracks);
        String complete = run.requests("/report?event=video_complete", 1).get(0);
        // The completion report's time is the same value as the pings' ctime.
        assertTrue(complete, complete.startsWith("/report?event=video_complete&time=" + time + "&"));
        for (String param : Arrays.asList("slot_id=slot-1", "uuid=uuid-1", "adx_info=adx-1", "video_duration=14",
                "video_url=http%3A%2F%2F127.0.0.1%3A" + run.server.url().replaceAll(".*:", "") + "%2Fvideo.mp4")) {
            assertTrue(complete, complete.contains("&" + param));
        }
        assertEquals(Arrays.asList("show", "complete"), run.calls);

        AdRun bare = new AdRun(5);
        // An empty userId and a null mediaExtra drop both parameters, leaving only ctime after the
        // URL's own query.
        bare.model.userId = "";
        bare.model.mediaExtra = null;
        bare.show(1, 3000, 100);
        clock(3200);
        assertTrue(bare.requests("/track/a", 1).get(0).matches("/track/a\\?x=1&ctime=\\d+"));
    }

    // the playable page's stage 2: EndScreenTest
    @Test
    public void showAndStagesAreReported() throws Exception {
        AdRun run = new AdRun(5);
        // Preset to 7, yet the stage report below is expected to carry install_state=0.
        run.model.installState = 7;
        run.show(1, 3000, 100);
        assertTrue(run.requests("/report?event=show", 1).get(0).contains("&slot_id=slot-1"));
        assertTrue(run.requests("/report?event=stage", 1).get(0).matches("(?=.*&stage=0)(?=.*&install_state=0).*"));
        clock(3200);
        // Stage 1 is reported once the 3000 ms video has ended.
        assertTrue(run.requests("/report?event=stage", 2).get(1).contains("&stage=1"));
    }

    @Test
    public void playbackTimeIsReportedOnEachPauseAndResumeButNotAfterFinish() throws Exception {
        AdRun run = new AdRun(5);
        // Orientation 0 is reported as landscape=1.
        RewardVideoActivity activity = run.show(0, 20000, 100);
        clock(3000);
        run.controller.pause();
        run.requests("/report?event=playback", 1);
        clock(2000);
        run.controller.resume();
        // kind 0 comes with the pause and kind 1 with the resume.
        List<String> playback = run.requests("/report?event=playback", 2);
        // the times are the wall clock's, which the test does not move
        assertTrue(playback.get(0).matches("(?=.*&kind=0)(?=.*&landscape=1)(?=.*&millis=\\d+).*"));
        assertTrue(playback.get(1).matches("(?=.*&kind=1)(?=.*&landscape=1)(?=.*&millis=\\d+).*"));
        activity.finish();
        run.controller.pause();
        // Real time for any late request to arrive; the count stays 2, so the pause after finish
        // sent nothing.
        Thread.sleep(500);
        assertEquals(2, run.requests("/report?event=playback", 2).size());
    }

    @Test
    public void pageEventsArriveAsEvents() throws Exception {
        AdRun run = new AdRun(3);
        run.item().playableUrl = run.server.url() + "/play.html";
        RewardVideoActivity activity = run.show(1, 20000, 100);
        AdTracker.JsTracker tracker = (AdTracker.JsTracker) shadowOf(activity.playableWebView).getJavascriptInterface("jsTracker");
        // The page's event name becomes the event parameter of the report.
        tracker.onEvent("play_start");
        run.requests("/report?event=play_start&time=", 1);
    }
}
