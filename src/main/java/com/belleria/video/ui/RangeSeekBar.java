/*
 * Draws a track with two thumbs over a range of whole numbers and lets the user drag either one.
 * setRangeValues sets the bounds and moves both thumbs to the ends. onDraw turns values into x
 * positions with valueToX, and onTouchEvent turns a touch x back into a clamped value with
 * xToValue. A press picks the thumb to move, and the following moves update only that thumb while
 * keeping left ≤ right. The listener hears the pair on every press, move and release.
 */
package com.belleria.video.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs that pick a range of whole numbers (the seconds of a clip) between the
 * values of setRangeValues, reported to the listener while the user drags.
 */
public class RangeSeekBar<T extends Number> extends View {
    /**
     * onMeasure always uses this height, whatever height spec the parent gives.
     */
    private static final int HEIGHT_DP = 48;
    /**
     * The radius also insets the track from both edges, so a thumb at either end stays inside the
     * view.
     */
    private static final int THUMB_RADIUS_DP = 12;

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, int leftValue, int rightValue);
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Pixels per dp. At density 2 the view is 96 px high and a thumb radius is 24 px.
     */
    private final float mDensity;
    private boolean mLableDisplay = true;
    private int mMin;
    private int mMax;
    private int mLeft;
    private int mRight;
    private boolean mDraggingLeft;
    private OnRangeSeekBarChangeListener<T> mListener;

    public RangeSeekBar(Context context, String videoPath) {
        super(context);
        mDensity = context.getResources().getDisplayMetrics().density;
        mPaint.setTextSize(12 * mDensity);
    }

    public void setLableDisplay(boolean display) {
        mLableDisplay = display;
        invalidate();
    }

    /**
     * intValue truncates, so 12.9 becomes 12. Until this is called, min, max and both thumbs are
     * 0.
     */
    public void setRangeValues(T min, T max) {
        mMin = min.intValue();
        mMax = max.intValue();
        mLeft = mMin;
        mRight = mMax;
        invalidate();
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        mListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), Math.round(HEIGHT_DP * mDensity));
    }

    private float radius() {
        return THUMB_RADIUS_DP * mDensity;
    }

    /**
     * The track runs from radius to width − radius. With width 500 and radius 24 the track is 452;
     * for min 0, max 10 and value 5 this gives 24 + 226 = 250. When min equals max, every value
     * sits at the left end, which avoids a division by zero.
     */
    private float valueToX(int value) {
        float width = getWidth() - 2 * radius();
        return radius() + (mMax == mMin ? 0 : width * (value - mMin) / (mMax - mMin));
    }

    /**
     * This is the inverse of valueToX, rounded and clamped. x = 250 gives 0 + 226/452 × 10 = 5,
     * and a touch left of the track gives min.
     */
    private int xToValue(float x) {
        float width = getWidth() - 2 * radius();
        int value = Math.round(mMin + (x - radius()) / width * (mMax - mMin));
        return Math.max(mMin, Math.min(mMax, value));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draw order: the full grey track first, then the coloured selected part over it, then
        // both thumbs, then the labels.
        float y = getHeight() / 2f;
        mPaint.setStrokeWidth(4 * mDensity);
        mPaint.setColor(isEnabled() ? Color.GRAY : Color.DKGRAY);
        canvas.drawLine(radius(), y, getWidth() - radius(), y, mPaint);
        mPaint.setColor(isEnabled() ? Color.rgb(255, 140, 0) : Color.LTGRAY);
        canvas.drawLine(valueToX(mLeft), y, valueToX(mRight), y, mPaint);
        canvas.drawCircle(valueToX(mLeft), y, radius(), mPaint);
        canvas.drawCircle(valueToX(mRight), y, radius(), mPaint);
        if (mLableDisplay) {
            mPaint.setColor(Color.WHITE);
            canvas.drawText(String.valueOf(mLeft), valueToX(mLeft) - radius(), y - radius(), mPaint);
            canvas.drawText(String.valueOf(mRight), valueToX(mRight) - radius(), y - radius(), mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns false so a disabled bar does not consume the gesture.
        if (!isEnabled()) {
            return false;
        }
        int value = xToValue(event.getX());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The left thumb is chosen when the touch is at least as near to it as to the
                // right thumb and not past the right thumb. With both thumbs at 5, a touch at 3
                // picks left and a touch at 7 picks right.
                mDraggingLeft = Math.abs(value - mLeft) <= Math.abs(value - mRight) && value <= mRight;
                // Keeps an enclosing container from taking the drag away once it starts.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                break;
            // Other actions, such as cancel, are consumed with no change and no callback.
            default:
                return true;
        }
        // Each thumb stops at the other one, so dragging left past right leaves left equal to
        // right.
        if (mDraggingLeft) {
            mLeft = Math.min(value, mRight);
        } else {
            mRight = Math.max(value, mLeft);
        }
        invalidate();
        // Called on every handled event, even when the values did not change.
        if (mListener != null) {
            mListener.onRangeSeekBarValuesChanged(this, mLeft, mRight);
        }
        return true;
    }
}
