/*
 * Draws a scrim over the system window insets of a RelativeLayout. The scrim drawable comes from
 * the insetForeground attribute. fitSystemWindows keeps a copy of the insets and asks for a redraw
 * on the next animation frame, and draw then covers the top, bottom, left and right inset areas
 * above the children. The drawable is given this view as its callback from attach until detach.
 */
package com.mivorio.dev793883.app897880;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that draws a scrim drawable over the system window insets.
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {
    private Drawable scrim;
    private Rect insets;
    /**
     * Single scratch Rect shared by the four strips on each frame.
     */
    private Rect drawBounds = new Rect();
    private InsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Shares the ScrimInsetsFrameLayout styleable for the scrim. Drawing is
        // turned off here and is enabled in fitSystemWindows only when a scrim exists.
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            return;
        }
        scrim = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();

        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrim != null) {
            int sc = canvas.save();
            // The scroll offset is added so the strips stay on screen edges while content scrolls;
            // the saved canvas state is restored after the last strip.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            drawBounds.set(0, 0, width, insets.top);
            scrim.setBounds(drawBounds);
            scrim.draw(canvas);

            // Bottom
            drawBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(drawBounds);
            scrim.draw(canvas);

            // Left
            drawBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(drawBounds);
            // The left strip spans only from the bottom of the top strip to the top of the bottom
            // strip. Example: with a top inset of 24, a bottom inset of 48 and a height of 800, it
            // covers y 24 to 752.
            scrim.draw(canvas);

            // Right
            drawBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(drawBounds);
            scrim.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Stored as a copy, independent of the Rect passed in.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        // The redraw lands on the next animation frame, so new insets show without waiting for
        // another invalidation.
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Consuming the insets keeps them from reaching the children.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // While attached, drawable changes trigger redraws of this view; the callback is
            // cleared on detach.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback onInsetsCallback) {
        this.insetsCallback = onInsetsCallback;
    }

    public static interface InsetsCallback {
    }
}
