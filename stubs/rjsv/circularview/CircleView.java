/*
 * Draws a stroked arc clockwise from the top, sweeping the progress's share of the min-to-max
 * range; a range of zero or less draws none.
 */
package rjsv.circularview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the CircleView of the rjsv CircularView library (not served by the registry): a ring
 * that shows a value between a minimum and a maximum, with the setters HBProgressDialog calls.
 */
public class CircleView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float minimumValue = 0;
    private float maximumValue = 100;
    private float progressValue = 0;
    private float progressStep = 1;

    public CircleView(Context context) {
        this(context, null);
    }

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(8);
        paint.setColor(Color.rgb(0x0A, 0x5A, 0xA0));
    }

    public void setMinimumValue(int value) {
        minimumValue = value;
        invalidate();
    }

    public void setMaximumValue(int value) {
        maximumValue = value;
        invalidate();
    }

    public void setProgressValue(int value) {
        progressValue = value;
        invalidate();
    }

    public void setProgressStep(int step) {
        progressStep = step;
    }

    public float getProgressValue() {
        return progressValue;
    }

    public float getMaximumValue() {
        return maximumValue;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float range = maximumValue - minimumValue;
        float sweep = range <= 0 ? 0 : 360f * (progressValue - minimumValue) / range;
        oval.set(8, 8, getWidth() - 8, getHeight() - 8);
        canvas.drawArc(oval, -90, sweep, false, paint);
    }
}
