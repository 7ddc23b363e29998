/*
 * Reads two resource values a grid uses to choose its column count: whether to fit the count to
 * its width, and the width its initial count suits.
 */
package com.valdario.maya;

import android.content.Context;

final class DisplayUtils {
    private DisplayUtils() {
    }

    /**
     * Whether a grid fits its column count to its width.
     */
    static boolean shouldFitColumns(Context context) {
        return context.getResources().getBoolean(R.bool.fit_columns);
    }

    /**
     * The width, in pixels, for which a grid's initial column count is right.
     */
    static int getReferenceWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.reference_width);
    }
}
