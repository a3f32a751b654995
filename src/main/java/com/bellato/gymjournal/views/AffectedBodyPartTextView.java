/*
 * A body-part label: white, upper-case 11sp text on a background in the colour resource the caller
 * passes, with padding given in density-independent pixels.
 */
package com.bellato.gymjournal.views;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A small chip with a body part's name on that body part's colour.
 */
public class AffectedBodyPartTextView extends TextView {

    public AffectedBodyPartTextView(Context context, int colorResId) {
        super(context);
        // Converts 4dp to pixels for this screen; at density 2.0 that is 8 px at the sides and 4
        // px above and below.
        final int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                getResources().getDisplayMetrics());
        setBackgroundColor(ContextCompat.getColor(context, colorResId));
        setTextColor(ContextCompat.getColor(context, android.R.color.white));
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        setAllCaps(true);
        setPadding(padding, padding / 2, padding, padding / 2);
    }
}
