/*
 * Values are milliseconds from 0 to maxValue. The thumb setters keep leftProgress before
 * rightProgress and progressMinDiff apart where the range allows. Values are mapped to x positions
 * on a track inset by thumbRadius from the padded edges. A down touch picks the nearer thumb, a
 * move drags it through setLeftProgress or setRightProgress, and up or cancel releases it; each of
 * these steps ends in a listener call. onDraw paints the track, the selected range and both
 * thumbs, plus a red marker at playingProgress while playing is set.
 */
package com.solvivel.strawberry.video.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Two-thumb range bar over a video's duration in milliseconds. While a playing position is shown
 * (videoPlayingProgress) the thumbs are blocked until setSliceBlocked(false).
 */
public class VideoSliceSeekBar extends View {

    /**
     * Values of selectedThumb; getSelectedThumb hands them out as these plain ints.
     */
    private static final int THUMB_NONE = 0;
    private static final int THUMB_LEFT = 1;
    private static final int THUMB_RIGHT = 2;

    /** Told the thumbs' positions whenever one of them changes. */
    public interface SeekBarChangeListener {
        void SeekBarValueChanged(int leftThumb, int rightThumb);
    }

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Pixels, set from 8 dp in init; it also insets both track ends, so a thumb at either end is
     * drawn fully inside the padding.
     */
    private float thumbRadius;

    /**
     * Until setMaxValue runs, the range is 0–100 with the thumbs at its two ends.
     */
    private int maxValue = 100;
    private int leftProgress = 0;
    private int rightProgress = 100;
    private int progressMinDiff = 0;
    private int selectedThumb = THUMB_NONE;
    /**
     * sliceBlocked stops touch handling; playing only decides whether the marker is drawn.
     */
    private boolean sliceBlocked;
    private boolean playing;
    private int playingProgress;
    /**
     * May stay null; notifyListener then does nothing.
     */
    private SeekBarChangeListener listener;

    public VideoSliceSeekBar(Context context) {
        super(context);
        init();
    }

    public VideoSliceSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VideoSliceSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Sizes are given in dp and scaled by the density: at density 2 the radius is 16 px and
        // the track 8 px wide.
        float density = getResources().getDisplayMetrics().density;
        thumbRadius = 8 * density;
        trackPaint.setColor(Color.LTGRAY);
        trackPaint.setStrokeWidth(4 * density);
        rangePaint.setColor(Color.rgb(0x33, 0x99, 0xFF));
        rangePaint.setStrokeWidth(4 * density);
        thumbPaint.setColor(Color.rgb(0x00, 0x66, 0xCC));
        markerPaint.setColor(Color.RED);
        markerPaint.setStrokeWidth(2 * density);
    }

    public void setMaxValue(int maxValue) {
        // A negative maximum becomes 0. The right thumb is pulled inside the new range and the
        // left one behind it: max 5000 with thumbs at 2000 and 8000 leaves 2000 and 5000. Unlike
        // the thumb setters, this does not call the listener.
        this.maxValue = Math.max(0, maxValue);
        rightProgress = Math.min(rightProgress, this.maxValue);
        leftProgress = Math.min(leftProgress, rightProgress);
        invalidate();
    }

    public int getLeftProgress() {
        return leftProgress;
    }

    /** Clamped to [0, rightProgress - minDiff]. */
    public void setLeftProgress(int progress) {
        // With right at 5000 and minDiff 1000, asking for 4500 gives 4000 and −20 gives 0.
        leftProgress = Math.max(0, Math.min(progress, rightProgress - progressMinDiff));
        notifyListener();
        invalidate();
    }

    public int getRightProgress() {
        return rightProgress;
    }

    /** Clamped to [leftProgress + minDiff, max]. */
    public void setRightProgress(int progress) {
        // With left at 2000, minDiff 1000 and max 9000, asking for 2500 gives 3000 and 12000 gives
        // 9000.
        rightProgress = Math.min(maxValue, Math.max(progress, leftProgress + progressMinDiff));
        notifyListener();
        invalidate();
    }

    /** Smallest distance kept between the thumbs. */
    public void setProgressMinDiff(int progressMinDiff) {
        // Only later setter calls apply it; the thumbs are not moved now.
        this.progressMinDiff = Math.max(0, progressMinDiff);
    }

    /** 1 while the left thumb is dragged, 2 for the right one, 0 otherwise. */
    public int getSelectedThumb() {
        return selectedThumb;
    }

    public void setSeekBarChangeListener(SeekBarChangeListener listener) {
        this.listener = listener;
    }

    /** Shows the playing position (ms) as a marker; the thumbs stay blocked while it plays. */
    public void videoPlayingProgress(int progress) {
        playing = true;
        setSliceBlocked(true);
        playingProgress = progress;
        invalidate();
    }

    /** While blocked, touches do not move the thumbs. */
    public void setSliceBlocked(boolean blocked) {
        sliceBlocked = blocked;
        if (blocked) {
            // Blocking drops the dragged thumb, so after unblocking, moves change nothing until a
            // new down touch picks a thumb.
            selectedThumb = THUMB_NONE;
        }
    }

    /** Hides the playing position marker. */
    public void removeVideoStatusThumb() {
        // The thumbs stay blocked after this; only setSliceBlocked(false) frees them.
        playing = false;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false refuses the gesture, so a blocked or disabled bar does not get the rest
        // of it.
        if (sliceBlocked || !isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer thumb by x wins. With thumbs at 100 and 300 px, a touch at 180 is 80
                // px from the left thumb and 120 px from the right, so the left one is taken.
                // Equal distances go to the right thumb, except as the condition's second line
                // allows.
                float leftX = xOf(leftProgress);
                float rightX = xOf(rightProgress);
                // Equal distances: pick the thumb that can still move towards the touch.
                if (Math.abs(event.getX() - leftX) < Math.abs(event.getX() - rightX)
                        || (leftX == rightX && event.getX() < leftX)) {
                    selectedThumb = THUMB_LEFT;
                } else {
                    selectedThumb = THUMB_RIGHT;
                }
                // Keeps a scrolling parent from taking over the horizontal drag.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // A move with no selected thumb is still consumed but changes nothing.
                if (selectedThumb == THUMB_LEFT) {
                    setLeftProgress(progressAt(event.getX()));
                } else if (selectedThumb == THUMB_RIGHT) {
                    setRightProgress(progressAt(event.getX()));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The release calls the listener even without a change, handing it the final
                // positions once the drag ends.
                selectedThumb = THUMB_NONE;
                notifyListener();
                // Only ACTION_UP counts as a click; a cancelled gesture does not.
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    performClick();
                }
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
        float leftX = xOf(leftProgress);
        float rightX = xOf(rightProgress);
        canvas.drawLine(trackStart(), y, trackEnd(), y, trackPaint);
        canvas.drawLine(leftX, y, rightX, y, rangePaint);
        canvas.drawCircle(leftX, y, thumbRadius, thumbPaint);
        canvas.drawCircle(rightX, y, thumbRadius, thumbPaint);
        // The marker spans 1.5 thumb radii above and below the line, and xOf keeps it on the
        // track.
        if (playing) {
            float x = xOf(playingProgress);
            canvas.drawLine(x, y - thumbRadius * 1.5f, x, y + thumbRadius * 1.5f, markerPaint);
        }
    }

    private void notifyListener() {
        if (listener != null) {
            listener.SeekBarValueChanged(leftProgress, rightProgress);
        }
    }

    /**
     * The inverse of xOf, clamped to the ends. On a track from 20 to 220 px with max 10000, x = 70
     * is a fraction of 0.25 and gives 2500. A zero-width track or a zero max gives 0.
     */
    private int progressAt(float x) {
        float width = trackEnd() - trackStart();
        if (width <= 0 || maxValue == 0) {
            return 0;
        }
        float fraction = Math.max(0f, Math.min(1f, (x - trackStart()) / width));
        return Math.round(fraction * maxValue);
    }

    private float xOf(int progress) {
        // Values outside 0..maxValue are drawn at the nearer end; a zero max puts every value at
        // trackStart.
        float fraction = maxValue == 0 ? 0f : Math.max(0f, Math.min(1f, progress / (float) maxValue));
        return trackStart() + (trackEnd() - trackStart()) * fraction;
    }

    private float trackStart() {
        return getPaddingLeft() + thumbRadius;
    }

    private float trackEnd() {
        // Before layout the width is 0, so this is below trackStart, and progressAt returns 0 for
        // any touch.
        return getWidth() - getPaddingRight() - thumbRadius;
    }
}
