package com.jalbetix;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The only difference between this and android.widget.TextView is that this
 * class overrides the isFocused() method so marquee animation always
 * works. It also ignores focus change callbacks that report losing focus.
 */
public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean isFocused() {
        // Always true, so the marquee keeps running without real focus.
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction,	Rect previouslyFocusedRect) {
        // Focus loss is ignored, so the view never sees it and the marquee is not stopped.
        if (focused) super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        // Likewise, losing window focus does not stop the marquee.
        if (focused) super.onWindowFocusChanged(focused);
    }
}
