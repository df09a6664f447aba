/*
 * A progress view that draws a gray full ring and a blue arc on top of it. Both use the same
 * stroke width and bounds, and setProgress only stores the sweep and asks for a redraw.
 */
package lct.vdispatch.appBase.ui.commonComponents;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring with an arc over it, swept by setProgress in degrees (0 to 360).
 */
public class ProgressWheel extends View {
    private final Paint mRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private float mProgress;

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The stroke is 6 dp converted to pixels. At density 2.0 that is 12 px.
        float width = 6 * getResources().getDisplayMetrics().density;
        mRimPaint.setStyle(Paint.Style.STROKE);
        mRimPaint.setStrokeWidth(width);
        mRimPaint.setColor(Color.LTGRAY);
        mBarPaint.setStyle(Paint.Style.STROKE);
        mBarPaint.setStrokeWidth(width);
        mBarPaint.setColor(Color.rgb(0x15, 0x65, 0xC0));
    }

    public void setProgress(float degrees) {
        mProgress = degrees;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Half the stroke is inset from each padded edge so the stroke stays inside the view. With
        // a 12 px stroke, the arc's bounds sit 6 px in.
        float inset = mRimPaint.getStrokeWidth() / 2;
        mBounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        canvas.drawArc(mBounds, 0, 360, false, mRimPaint);
        // Starting at -90 degrees puts the start at 12 o'clock, and the arc sweeps clockwise. For
        // example, 90 ends at 3 o'clock and 360 closes the ring.
        canvas.drawArc(mBounds, -90, mProgress, false, mBarPaint);
    }
}
