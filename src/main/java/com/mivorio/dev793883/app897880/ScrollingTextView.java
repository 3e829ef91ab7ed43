/*
 * Keeps a TextView acting as focused at all times. isFocused always answers true, and losses of
 * view or window focus are dropped before TextView sees them while gains are passed on. With
 * marquee ellipsizing, which TextView animates only while the view reports focus or selection, the
 * text keeps scrolling.
 */
package com.mivorio.dev793883.app897880;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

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
        return true;
    }

    @Override
    protected void onFocusChanged(
            boolean focused,
            int direction,
            Rect previouslyFocusedRect
    ) {
        // Only a focus gain reaches TextView, so its handling of focus loss never runs.
        if (focused) {
            super.onFocusChanged(
                    focused,
                    direction,
                    previouslyFocusedRect
            );
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        // A window focus loss is dropped the same way.
        if (focused) {
            super.onWindowFocusChanged(focused);
        }
    }
}
