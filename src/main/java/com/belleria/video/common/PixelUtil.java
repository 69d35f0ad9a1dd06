/*
 * Scales dp by screen density and rounds; 10 dp at density 1.5 gives 15 px.
 */
package com.belleria.video.common;

import android.content.Context;

public class PixelUtil {

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
