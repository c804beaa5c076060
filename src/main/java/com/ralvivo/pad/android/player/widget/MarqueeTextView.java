/*
 * Reports itself as always focused, so the TextView marquee keeps scrolling while no view holds
 * focus; the three constructors only pass their arguments on to TextView.
 */
package com.ralvivo.pad.android.player.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A single-line title that scrolls (ellipsize="marquee") while selected, without needing focus.
 */
public class MarqueeTextView extends TextView {

    public MarqueeTextView(Context context) {
        super(context);
    }

    public MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MarqueeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Answering true here is what lets the marquee run without real focus.
     */
    @Override
    public boolean isFocused() {
        return true;
    }
}
