/*
 * Draws a button whose fill and text colours split at one x position. onDraw works out that edge
 * from the state and the progress, paints the fill up to it, then draws the label twice, each pass
 * clipped to one side of the edge. The setters only store a value and ask for a redraw, so every
 * look comes from onDraw reading the fields.
 */
package com.pelridex.sdk.ad.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The ad's action button. In state 0 (normal) it shows its text on a full fill; in state 1
 * (downloading) the fill covers the progress only and the text carries the percent. Text over
 * the fill takes the cover colour, the rest the fill colour.
 */
public class DownloadProgressButton extends TextView {

    private static final int STATE_NORMAL = 0;
    private static final int STATE_DOWNLOADING = 1;

    /**
     * Any value other than 1 draws the full fill, since onDraw tests only for the downloading
     * state.
     */
    private int state = STATE_NORMAL;
    /**
     * Taken as a percent; onDraw clamps it to 0..100, so values outside that range only show as an
     * empty or a full fill.
     */
    private float progress;
    private int fillColor = Color.GRAY;
    private int textCoverColor = Color.WHITE;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DownloadProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCurrentText(CharSequence text) {
        setText(text);
    }

    /**
     * Sets the field and the label but not the state, so the fill follows progress only once
     * setState(1) has been called; the redraw that setText asks for picks up the new value.
     */
    public void updateProgress(String text, float percent) {
        progress = percent;
        setText(text + " " + (int) percent + "%");
    }

    public void setProgress(float percent) {
        progress = percent;
        invalidate();
    }

    public void setState(int state) {
        this.state = state;
        invalidate();
    }

    public void setTextCoverColor(int color) {
        textCoverColor = color;
        invalidate();
    }

    /**
     * The fill colour; the view's background stays as it is.
     */
    @Override
    public void setBackgroundColor(int color) {
        fillColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With width 200 and progress 40 in state 1 the edge is at 80; progress 150 clamps to 100
        // and gives 200, and -5 gives 0.
        float fillRight = state == STATE_DOWNLOADING ? getWidth() * Math.max(0, Math.min(100, progress)) / 100f : getWidth();
        fillPaint.setColor(fillColor);
        canvas.drawRect(0, 0, fillRight, getHeight(), fillPaint);

        Paint textPaint = getPaint();
        String text = getText().toString();
        float x = (getWidth() - textPaint.measureText(text)) / 2;
        // Centres the baseline vertically. Ascent is negative, so with height 100, ascent -30 and
        // descent 8, y = (100 - 8 + 30) / 2 = 61.
        float y = (getHeight() - textPaint.descent() - textPaint.ascent()) / 2;
        // super.onDraw is not called, so these two passes are the only text drawn: the first
        // covers the filled part, the second the rest.
        drawText(canvas, text, x, y, textCoverColor, 0, fillRight);
        drawText(canvas, text, x, y, fillColor, fillRight, getWidth());
    }

    private void drawText(Canvas canvas, String text, float x, float y, int color, float left, float right) {
        // save and restore bracket the clip, so one pass's clip does not carry into the next draw.
        canvas.save();
        canvas.clipRect(left, 0, right, getHeight());
        getPaint().setColor(color);
        canvas.drawText(text, x, y, getPaint());
        canvas.restore();
    }
}
