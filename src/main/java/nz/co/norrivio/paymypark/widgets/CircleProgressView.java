/*
 * Progress bar that draws its own ring arc from progress and max values kept in this view, using a
 * fixed green, rounded 15dp stroke that sweeps clockwise from the top.
 */
package nz.co.norrivio.paymypark.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.widget.ProgressBar;

import nz.co.norrivio.paymypark.R;

public class CircleProgressView extends ProgressBar {
    private int passed;
    private int max;

    public CircleProgressView(Context context) {
        super(context);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public synchronized void onDraw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(getResources().getColor(R.color.iconic_green));
        float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
        paint.setStrokeWidth(strokeWidth);

        Log.d("CPV", "Stroke width " + strokeWidth);

        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.STROKE);
        RectF oval = new RectF();

        // Fraction complete: progress 30 of max 120 gives 0.25, a 90° sweep from 12 to 3 o'clock,
        // since the start angle is -90.
        double perc = ((double) passed) / max;
        // Insets the arc by half the stroke so the whole stroke stays inside the canvas; at
        // density 2 the 15dp stroke is 30px and the inset is 15px.
        float padding = strokeWidth / 2;
        oval.set(padding, padding, canvas.getWidth() - padding, canvas.getHeight() - padding);
        canvas.drawArc(oval, -90, (float) perc * 360, false, paint);
    }

    @Override
    public synchronized void setMax(int max) {
        // Stored here for onDraw to read; postInvalidate schedules the redraw and may be called
        // from threads other than the UI thread.
        this.max = max;
        postInvalidate();
    }

    @Override
    public synchronized void setProgress(int progress) {
        passed = progress;
        postInvalidate();
    }


}
