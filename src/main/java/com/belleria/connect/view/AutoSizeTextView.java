/*
 * Keeps the text on one line and, after each layout, lowers the text size one pixel at a time
 * until the text fits the width inside the compound padding, with 8 px as the lower limit.
 */
package com.belleria.connect.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * A one-line TextView that shrinks its text until it fits its width.
 */
public class AutoSizeTextView extends AppCompatTextView {
    private static final float MIN_TEXT_SIZE_PX = 8;

    public AutoSizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMaxLines(1);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
        float size = getTextSize();
        // For example, text at 20 px that measures 300 px in a 250 px width steps down until it
        // fits or reaches 8 px. A width of 0 or less, before sizing, skips the loop.
        while (width > 0 && size > MIN_TEXT_SIZE_PX && getPaint().measureText(getText().toString()) > width) {
            size -= 1;
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
