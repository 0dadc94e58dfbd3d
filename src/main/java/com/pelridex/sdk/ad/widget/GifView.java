/*
 * Plays a Movie frame by frame. Each onDraw picks the frame from the time elapsed since the first
 * movie draw, scales it to fit the view with its aspect kept, and centres it. It then calls
 * invalidate, so drawing repeats every frame.
 */
package com.pelridex.sdk.ad.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that plays its movie (a GIF) in a loop; with no movie it draws as an ImageView,
 * showing its bitmap or picture.
 */
public class GifView extends ImageView {

    public Movie movie;
    public Bitmap bitmap;
    /**
     * Zero until the first movie frame is drawn, which sets it; it is never reset, so a movie set
     * later continues from the same start.
     */
    private long movieStart;

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null) {
            super.onDraw(canvas);
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (movieStart == 0) {
            movieStart = now;
        }
        // A duration of 0 falls back to a one-second loop. Otherwise the frame time is elapsed
        // modulo duration: 2100 ms into an 800 ms movie gives 500.
        int duration = movie.duration() > 0 ? movie.duration() : 1000;
        movie.setTime((int) ((now - movieStart) % duration));
        // A 300x200 view and a 100x100 movie give scale 2. Drawing at ((150 - 100) / 2, 0) in
        // scaled units then puts the movie 50 pixels in from the left.
        float scale = Math.min((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
        canvas.save();
        canvas.scale(scale, scale);
        movie.draw(canvas, (getWidth() / scale - movie.width()) / 2, (getHeight() / scale - movie.height()) / 2);
        canvas.restore();
        invalidate();
    }
}
