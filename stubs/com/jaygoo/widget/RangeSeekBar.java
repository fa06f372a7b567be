// Stand-in for the jaygoo RangeSeekBar view (com.jaygoo.widget): one thumb over 0..100 that stops
// at sixths (0, 16.7, 33.3, 50, 66.7, 83.3, 100), with the names the app calls.
package com.jaygoo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RangeSeekBar extends View {

    private static final int STEPS = 6;

    private final SeekBar leftSeekBar = new SeekBar();
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    /**
     * The attrs reach View alone, so the jaygoo view's own XML settings, such as mode, minimum,
     * maximum and steps, have no effect here. Only the size and colours set below are used.
     */
    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        thumbRadius = 10 * density;
        trackPaint.setColor(Color.LTGRAY);
        trackPaint.setStrokeWidth(3 * density);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        thumbPaint.setColor(Color.DKGRAY);
    }

    /** Moves the thumb to the sixth nearest to progress (0..100). */
    public void setProgress(float progress) {
        int step = Math.round(progress * STEPS / 100f);
        leftSeekBar.step = Math.max(0, Math.min(STEPS, step));
        invalidate();
    }

    public SeekBar getLeftSeekBar() {
        return leftSeekBar;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                setProgress(progressAt(event.getX()));
                return true;
            case MotionEvent.ACTION_MOVE:
                setProgress(progressAt(event.getX()));
                return true;
            case MotionEvent.ACTION_UP:
                setProgress(progressAt(event.getX()));
                performClick();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = getHeight() / 2f;
        canvas.drawLine(trackStart(), y, trackEnd(), y, trackPaint);
        float x = trackStart() + (trackEnd() - trackStart()) * leftSeekBar.getProgress() / 100f;
        canvas.drawCircle(x, y, thumbRadius, thumbPaint);
    }

    private float progressAt(float x) {
        float width = trackEnd() - trackStart();
        if (width <= 0) {
            return 0;
        }
        return (x - trackStart()) * 100f / width;
    }

    private float trackStart() {
        return getPaddingLeft() + thumbRadius;
    }

    private float trackEnd() {
        return getWidth() - getPaddingRight() - thumbRadius;
    }

    /** The thumb; its progress is in 0..100. */
    public static class SeekBar {

        private int step;

        public float getProgress() {
            return step * 100f / STEPS;
        }
    }
}
