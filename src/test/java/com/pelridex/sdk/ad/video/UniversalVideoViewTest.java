/*
 * Checks that the state UniversalVideoView reports follows its MediaPlayer through prepare, play,
 * pause, resume, a reset, completion and an error, with Robolectric's ShadowMediaPlayer in place
 * of real decoding.
 */
package com.pelridex.sdk.ad.video;

import static com.pelridex.sdk.ad.video.AdRun.clock;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class UniversalVideoViewTest {

    @Test
    public void statesFollowThePlayerAndAResetPlayerOpensAgain() {
        // MediaInfo(3000, 100) gives the clip a 3000 ms length and a 100 ms preparation delay, so
        // the view is still preparing right after start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://media/v.mp4"), new ShadowMediaPlayer.MediaInfo(3000, 100));
        UniversalVideoView view = new UniversalVideoView(RuntimeEnvironment.getApplication(), null);
        view.setVideoPath("http://media/v.mp4");
        view.start();
        assertEquals(UniversalVideoView.STATE_PREPARING, view.getCurrentState());
        clock(100);
        assertEquals(UniversalVideoView.STATE_PLAYING, view.getCurrentState());
        view.pause();
        assertEquals(UniversalVideoView.STATE_PAUSED, view.getCurrentState());
        view.resume();
        assertEquals(UniversalVideoView.STATE_PLAYING, view.getCurrentState());
        // The player is stopped and reset directly, not through the view, and the view is still
        // expected to report IDLE.
        view.mediaPlayer.stop();
        view.mediaPlayer.reset();
        assertEquals(UniversalVideoView.STATE_IDLE, view.getCurrentState());
        view.start();
        assertEquals(UniversalVideoView.STATE_PREPARING, view.getCurrentState());
        // 100 ms of preparation plus 3000 ms of play is 3100 ms, so 3200 ms is past the end.
        clock(3200);
        assertEquals(UniversalVideoView.STATE_PLAYBACK_COMPLETED, view.getCurrentState());
        shadowOf(view.mediaPlayer).invokeErrorListener(1, 0);
        assertEquals(UniversalVideoView.STATE_ERROR, view.getCurrentState());

        // No media info is registered for this path, and the view is expected to stay in ERROR.
        view.setVideoPath("http://media/unknown.mp4");
        clock(1);
        assertEquals(UniversalVideoView.STATE_ERROR, view.getCurrentState());
    }
}
