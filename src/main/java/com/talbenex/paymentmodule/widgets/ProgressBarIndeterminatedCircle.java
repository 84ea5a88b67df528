package com.talbenex.paymentmodule.widgets;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * An animated circle used as part of the {@link ProgressBarIndeterminated} composition.
 *
 * @see ProgressBarIndeterminated
 */
public final class ProgressBarIndeterminatedCircle implements ValueAnimator.AnimatorUpdateListener {
    /**
     * alpha holds the current faded value; red, green and blue never change after construction.
     */
    private int alpha, red, green, blue;
    private int radius;
    private int centerX, centerY;
    private double currentRadius;

    private float strokeWidth;
    private int color;

    private Paint paint = new Paint();
    private ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);

    /**
     * Initializes a new instance of {@link ProgressBarIndeterminatedCircle}, having set parameters (e.g. stroke width in pixels, color, etc.) here.
     *
     * @param delay  Start delay of the animation in milliseconds.
     * @param color  The circle's color.
     * @param strokeWidth  The stroke width in pixels. This is rounded down for effective circle bounds.
     */
    public ProgressBarIndeterminatedCircle(int delay, int color, float strokeWidth) {
        // Each cycle lasts 1500 ms and repeats forever; with a 650 ms delay the inner circle
        // trails by about 43% of a cycle.
        animator.setDuration(1500); animator.setStartDelay(delay); animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(this);

        this.strokeWidth = strokeWidth;
        this.color = color;

        // The base alpha stays in color, so each update scales from the original value rather than
        // compounding.
        alpha = Color.alpha(this.color);
        red   = Color.red(this.color);
        green = Color.green(this.color);
        blue  = Color.blue(this.color);

        radius = 0;
        currentRadius = 0;
        centerX = 0;
        centerY = 0;

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
    }

    /**
     * Sets the circle's full radius and center point according to the supplied bounds.
     * Said bounds are simply the width and height of the enclosing {@link ProgressBarIndeterminated} view.
     *
     * @param width  The bounding box width.
     * @param height  The bounding box height.
     *
     * @see ProgressBarIndeterminated
     */
    public final void setBounds(int width, int height) {
        // Subtracting the truncated stroke keeps the ring inside the view; for example 100x80 with
        // a stroke of 8.7 gives 40 - 8 = 32. A stroke over half the short side makes the radius
        // negative.
        radius = (Math.min(width, height) / 2) - (int) strokeWidth;
        centerX = width / 2;
        centerY = height / 2;
    }

    /**
     * Updates the circle's radius and alpha: both grow during the first 80% of a cycle,
     * afterwards the radius stays full while the alpha fades out.
     *
     * @param valueAnimator  Parameter passed by {@link ValueAnimator#addUpdateListener(ValueAnimator.AnimatorUpdateListener)}.
     */
    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        float value = (float) valueAnimator.getAnimatedValue();

        double factor;

        // A value of 0.4 gives factor 0.5, so half radius and half alpha; 0.9 gives factor 0.5 at
        // full radius. The factor ranges from 0 to 1 and peaks at 0.8.
        if(value >= 0 && value <= 0.8) {
            factor = value / 0.8;
            currentRadius = radius * factor;
        } else {
            factor = (1f - value) / 0.2;
            currentRadius = radius;
        }

        // A base alpha of 255 at factor 0.5 gives 127, since the cast truncates.
        alpha = (int) (Color.alpha(color) * factor);
    }

    /**
     * Draws the circle on the passed {@link Canvas} with the current alpha and radius,
     * using the {@link Paint} instance stored in the {@link ProgressBarIndeterminatedCircle#paint} member.
     *
     * @param canvas  The canvas to draw on.
     *
     * @see ProgressBarIndeterminated
     */
    public final void onDraw(Canvas canvas){
        paint.setColor(Color.argb(alpha, red, green, blue));
        canvas.drawCircle(centerX, centerY, (float) currentRadius, paint);
    }

    /**
     * Simply delegates to {@link ValueAnimator#setInterpolator(TimeInterpolator)}.
     * {@link ProgressBarIndeterminated} supplies a {@link android.view.animation.DecelerateInterpolator}.
     */
    public final void setInterpolator(TimeInterpolator interpolator) { animator.setInterpolator(interpolator); }

    /** Delegate for {@link ValueAnimator#start()}. */
    public final void start() { animator.start(); }

    /** Delegate for {@link ValueAnimator#cancel()}. */
    public final void stop() { animator.cancel(); }
}
