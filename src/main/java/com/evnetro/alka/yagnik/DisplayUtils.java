package com.evnetro.alka.yagnik;

import android.content.Context;

/**
 * Reads the display settings that the column grid uses.
 */
final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * Whether the grid may add columns to fit wide screens.
     */
    static boolean hasAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_columns);
    }

    /**
     * The width, in pixels, that the grid's default column count is designed for.
     */
    static int getReferenceWidth(Context context) {
        // getDimensionPixelSize rounds to whole pixels, and a non-zero size becomes at least one
        // pixel.
        return context.getResources().getDimensionPixelSize(R.dimen.reference_width);
    }
}
