package com.talbenex.paymentmodule.widgets;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.talbenex.paymentmodule.R;

/** An indeterminate progressbar: two circles rendered on a {@link Canvas} that expand and fade out continuously. */
public final class ProgressBarIndeterminated extends View {
    private TimeInterpolator interpolator;
    private ProgressBarIndeterminatedCircle outerCircle;
    private ProgressBarIndeterminatedCircle innerCircle;

    /**
     * {@inheritDoc}
     *
     * <p>Inflates XML-defined values by parsing {@link com.talbenex.paymentmodule.R.styleable#ProgressBarIndeterminated} attributes.
     * In addition to platform defaults, these are:
     * <ul>
     *     <li>{@code outerLineWidth}: stroke width in pixels for the outer circle of the view (defaults to {@code 8});</li>
     *     <li>{@code innerLineWidth}: stroke width in pixels for the inner circle of the view (defaults to {@code outerLineWidth});</li>
     *     <li>{@code outerCircleColor}: similarly, the color for the outer circle (defaults to {@link Color#BLUE});</li>
     *     <li>{@code innerCircleColor}: color for the inner circle (defaults to {@code outerCircleColor});</li>
     *     <li>{@code innerCircleDelay}: delay in ms for displaying the inner circle (defaults to {@code 650}).</li>
     * </ul>
     * </p>
     *
     * <p>The minimum dimensions are set to 64x64.</p>
     */
    public ProgressBarIndeterminated(Context context, AttributeSet attrs) {
        super(context, attrs);

        // A View that does not draw itself skips onDraw by default; clearing the flag makes the
        // circles render.
        setWillNotDraw(false);

        // 64 is in pixels, not dp, so it is the same raw size on every screen density.
        setMinimumHeight(64);
        setMinimumWidth(64);

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ProgressBarIndeterminated, 0, 0);
        float outerLineWidth, innerLineWidth;
        int outerColor, innerColor, innerDelay;

        try {
            outerLineWidth = typedArray.getDimension(R.styleable.ProgressBarIndeterminated_outerLineWidth, 8f);
            // The inner width falls back to the outer width already read, so this must follow the
            // outer lookup.
            innerLineWidth = typedArray.getDimension(R.styleable.ProgressBarIndeterminated_innerLineWidth, outerLineWidth);

            outerColor = typedArray.getColor(R.styleable.ProgressBarIndeterminated_outerCircleColor, Color.BLUE);
            // Falls back to the outer color, so it is read after the outer color.
            innerColor = typedArray.getColor(R.styleable.ProgressBarIndeterminated_innerCircleColor, outerColor);

            innerDelay = typedArray.getInt(R.styleable.ProgressBarIndeterminated_innerCircleDelay, 650);
        } finally {
            // The TypedArray is a shared resource and must be recycled even if a lookup throws.
            typedArray.recycle();
        }

        // One interpolator instance is shared by both circles, giving them the same easing curve.
        interpolator = new DecelerateInterpolator();

        // The outer circle starts at once while the inner circle lags by innerDelay, which
        // staggers the two rings.
        outerCircle = new ProgressBarIndeterminatedCircle(0, outerColor, outerLineWidth);
        innerCircle = new ProgressBarIndeterminatedCircle(innerDelay, innerColor, innerLineWidth);

        outerCircle.setInterpolator(interpolator);
        innerCircle.setInterpolator(interpolator);
    }

    /**
     * {@inheritDoc}
     *
     * <p>Renders the two concentric circles by passing the {@link Canvas} to
     * {@link ProgressBarIndeterminatedCircle#onDraw(Canvas)}, then invalidates to keep the animation going.</p>
     */
    @Override
    public final void onDraw(Canvas canvas)  {
        super.onDraw(canvas);

        outerCircle.onDraw(canvas);
        innerCircle.onDraw(canvas);

        // Invalidating from onDraw schedules the next frame, so the view redraws every frame while
        // it is attached, even when the animators are stopped.
        invalidate();
    }

    /** {@inheritDoc} */
    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);

        // onSizeChanged can run from the super constructor before the circles are created, hence
        // the null checks.
        if(outerCircle != null)
            outerCircle.setBounds(width, height);

        if(innerCircle != null)
            innerCircle.setBounds(width, height);
    }

    /**
     * {@inheritDoc}
     *
     * <p>Starts both animations unless visibility is {@link View#GONE} or {@link View#INVISIBLE}, in which case they are stopped.</p>
     */
    @Override
    public final void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // onVisibilityChanged can run from the super constructor before the circles are created.
        if(outerCircle == null || innerCircle == null)
            return;

        // Covers the visibility of this view or any ancestor, since changedView may be a parent.
        if(visibility == GONE || visibility == INVISIBLE) {
            outerCircle.stop();
            innerCircle.stop();
        } else {
            outerCircle.start();
            innerCircle.start();
        }
    }

    /** {@inheritDoc} */
    @Override
    public final void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        invalidate();
    }

    /** {@inheritDoc} */
    @Override
    public final void setVisibility(int visibility) {
        // Skipping an unchanged visibility avoids restarting the animators, which would reset the
        // cycle and the inner circle's delay.
        if(getVisibility() != visibility) {
            super.setVisibility(visibility);

            if(visibility == GONE || visibility == INVISIBLE) {
                outerCircle.stop();
                innerCircle.stop();
            } else {
                outerCircle.start();
                innerCircle.start();
            }
        }
    }
}
