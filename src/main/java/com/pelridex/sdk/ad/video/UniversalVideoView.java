/*
 * Plays one video path on a SurfaceView through a MediaPlayer that it creates, owns and replaces.
 * currentState tracks what the player has reached, and targetState records what the caller last
 * asked for. That way a start() that comes before preparation is carried out by onPrepared.
 * Surface callbacks attach and detach the display independently of the player's life. Every
 * playback error, whether from the player or from opening, is reported through AdTracker before
 * the optional listener sees it.
 */
package com.pelridex.sdk.ad.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.pelridex.sdk.ad.tracker.AdTracker;

import java.io.IOException;

/**
 * A video surface that drives its own MediaPlayer. Its states follow VideoView's; a player that
 * someone else resets goes back to idle, and start() then opens the video again.
 */
public class UniversalVideoView extends SurfaceView implements SurfaceHolder.Callback {

    public static final int STATE_ERROR = -1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_PLAYBACK_COMPLETED = 5;

    public interface OnCompletionListener {
        void onCompletion(MediaPlayer mp);
    }

    public interface OnErrorListener {
        boolean onError(MediaPlayer mp, int what, int extra);
    }

    /**
     * Replaced by every openVideo and null after release(), so callers outside must check it
     * before use.
     */
    public MediaPlayer mediaPlayer;
    /**
     * The ad's ids, carried by the report of a playback error.
     */
    public String slotId;
    public String uuid;
    public String adxInfo;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String path;
    private SurfaceHolder surfaceHolder;
    /**
     * What the player has actually reached; only the player callbacks, openVideo, start, pause and
     * release change it.
     */
    private int currentState = STATE_IDLE;
    /**
     * What the caller last asked for. onPrepared reads it to decide whether to begin playing.
     */
    private int targetState = STATE_IDLE;
    /**
     * Remembered so that each new player gets the same volume.
     */
    private boolean muted;
    private MediaPlayer.OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnErrorListener onErrorListener;

    public UniversalVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    /**
     * Opens the video at once. Playback begins only after start() sets targetState, whether that
     * call comes before or after preparation finishes.
     */
    public void setVideoPath(String path) {
        this.path = path;
        openVideo();
    }

    private void openVideo() {
        // Frees any earlier player first, so only one player and one set of callbacks is ever
        // live.
        release();
        // Any reset, including the one inside release(), returns the state to idle, so a later
        // start() opens the video again.
        mediaPlayer = new MediaPlayer() {
            @Override
            public void reset() {
                super.reset();
                currentState = STATE_IDLE;
            }
        };
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                currentState = STATE_PREPARED;
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared(mp);
                }
                // start() during preparation cannot play yet and only sets targetState; this call
                // finishes it once the player is ready.
                if (targetState == STATE_PLAYING) {
                    start();
                }
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                currentState = STATE_PLAYBACK_COMPLETED;
                // Also moves the target away from playing, so nothing restarts by itself.
                targetState = STATE_PLAYBACK_COMPLETED;
                if (onCompletionListener != null) {
                    onCompletionListener.onCompletion(mp);
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true tells MediaPlayer the error is handled; false makes it call the
                // completion listener too. With no listener set, this is always true.
                return onPlaybackError(what, extra);
            }
        });
        try {
            mediaPlayer.setDataSource(path);
            // The surface may not exist yet; surfaceCreated attaches it when it does.
            if (surfaceHolder != null) {
                mediaPlayer.setDisplay(surfaceHolder);
            }
            // Applies the remembered mute to the new player.
            setSound(muted);
            mediaPlayer.prepareAsync();
            currentState = STATE_PREPARING;
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            // Set at once, so isInPlaybackState is false before the posted report runs.
            currentState = STATE_ERROR;
            // reported from the main loop, as the player reports its own errors
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onPlaybackError(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                }
            });
        }
    }

    /**
     * Both states become ERROR, so start() neither plays nor reopens afterwards; only setVideoPath
     * opens the video again.
     */
    private boolean onPlaybackError(int what, int extra) {
        currentState = STATE_ERROR;
        targetState = STATE_ERROR;
        AdTracker.trackError(slotId, uuid, adxInfo, what, "视频播放错误 " + extra);
        return onErrorListener == null || onErrorListener.onError(mediaPlayer, what, extra);
    }

    /**
     * True in PREPARED, PLAYING, PAUSED and PLAYBACK_COMPLETED with a live player, the states in
     * which MediaPlayer accepts start, pause and seek.
     */
    private boolean isInPlaybackState() {
        return mediaPlayer != null && currentState != STATE_ERROR && currentState != STATE_IDLE
                && currentState != STATE_PREPARING;
    }

    public int getCurrentState() {
        return currentState;
    }

    /**
     * Plays once prepared. An idle player (reset or released) opens the video again first.
     */
    public void start() {
        // From PLAYBACK_COMPLETED, MediaPlayer.start plays again from the beginning.
        if (isInPlaybackState()) {
            mediaPlayer.start();
            currentState = STATE_PLAYING;
        } else if (currentState == STATE_IDLE) {
            openVideo();
        }
        // Set on every path, so a start during preparation still plays once the player is ready.
        targetState = STATE_PLAYING;
    }

    public void pause() {
        // Only a playing player is paused; a preparing one just has its target changed.
        if (isInPlaybackState() && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            currentState = STATE_PAUSED;
        }
        // Keeps onPrepared from starting playback when pause came first.
        targetState = STATE_PAUSED;
    }

    public void resume() {
        start();
    }

    public void seekTo(int msec) {
        // Ignored until prepared, so an early seek is lost rather than queued.
        if (isInPlaybackState()) {
            mediaPlayer.seekTo(msec);
        }
    }

    public int getCurrentPosition() {
        // 0 whenever the player is missing, preparing, idle or in error.
        return isInPlaybackState() ? mediaPlayer.getCurrentPosition() : 0;
    }

    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Set even with no player, so the next start() goes through openVideo with the stored
        // path.
        currentState = STATE_IDLE;
    }

    public void setSound(boolean muted) {
        this.muted = muted;
        if (mediaPlayer != null) {
            // Full volume or silence, the same on both channels.
            float volume = muted ? 0f : 1f;
            mediaPlayer.setVolume(volume, volume);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
        if (mediaPlayer != null) {
            // Detaches the dead surface from the player; surfaceCreated attaches the next one.
            mediaPlayer.setDisplay(null);
        }
    }
}
