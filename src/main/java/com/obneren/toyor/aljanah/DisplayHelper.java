/*
 * Both values are read from resources on every call, so they follow the resource qualifiers of the
 * given context's configuration.
 */
package com.obneren.toyor.aljanah;

import android.content.Context;

/**
 * Screen settings for ColumnGridLayoutManager: whether it adapts its column count, and the screen
 * width its default column count is meant for.
 */
final class DisplayHelper {

    /**
     * No instances are made; only the static readers are used.
     */
    private DisplayHelper() {
    }

    static boolean shouldAdaptColumns(Context context) {
        return context.getResources().getBoolean(R.bool.adapt_columns);
    }

    static int getReferenceWidth(Context context) {
        return context.getResources().getInteger(R.integer.column_reference_width);
    }
}
