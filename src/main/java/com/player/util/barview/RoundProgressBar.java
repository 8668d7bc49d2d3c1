/*
 * Draws a circular progress indicator: a full ring in circleColor, an arc over it in
 * circleProgressColor sweeping clockwise from twelve o'clock in proportion to progress/max, and
 * the whole percentage centred as text. The setters only store values that onDraw reads, and only
 * setProgress asks for a redraw, so the other setters show at the next draw.
 */
package com.player.util.barview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆形进度条: a ring in the circle colour, the progress drawn over it clockwise from the top, and
 * the percentage in the middle.
 */
public class RoundProgressBar extends View {
    /**
     * One Paint is restyled for the ring, the arc and the text in each draw, so each step must set
     * the style, colour and size it needs.
     */
    private Paint paint = new Paint();
    private RectF oval = new RectF();
    private int circleColor = Color.GRAY;
    private int circleProgressColor = Color.WHITE;
    private float textSize = 15;
    private float roundWidth = 5;
    private int max = 100;
    private int progress;

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Half the stroke width is taken off so the stroke, which is centred on the radius, stays
        // inside the view: a 100 x 80 view with width 5 has radius 40 - 2.5 = 37.5.
        float radius = Math.min(cx, cy) - roundWidth / 2;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(roundWidth);
        paint.setColor(circleColor);
        canvas.drawCircle(cx, cy, radius, paint);

        paint.setColor(circleProgressColor);
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // Start angle -90 is the top of the circle; the sweep is a float share of 360, so progress
        // 25 of max 100 sweeps 90 degrees.
        canvas.drawArc(oval, -90, 360f * progress / max, false, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(textSize);
        // Integer division truncates the shown percentage: progress 1 of max 3 shows 33%. max must
        // not be zero.
        String percent = 100 * progress / max + "%";
        // The text is centred horizontally by its measured width; adding a third of the text size
        // to the baseline roughly centres it vertically.
        canvas.drawText(percent, cx - paint.measureText(percent) / 2, cy + textSize / 3, paint);
    }

    public void setMax(int max) {
        // Progress set earlier is not clamped again against the new max, and no redraw is
        // requested.
        this.max = max;
    }

    public void setProgress(int progress) {
        // Only the upper bound is clamped; a negative value is stored as given.
        this.progress = Math.min(progress, max);
        invalidate();
    }

    public void setCircleColor(int circleColor) {
        this.circleColor = circleColor;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public void setRoundWidth(float roundWidth) {
        this.roundWidth = roundWidth;
    }
}
