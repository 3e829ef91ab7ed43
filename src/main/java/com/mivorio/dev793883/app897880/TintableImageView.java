/*
 * An ImageView that tints its drawable through a color filter, using a ColorStateList from the
 * tint attribute or from setTint. The color is resolved for the view's current drawable state and
 * reapplied whenever that state changes and the list is stateful. The default blend mode is
 * SRC_IN.
 */
package com.mivorio.dev793883.app897880;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
    private ColorStateList tintList;

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadTintAttributes(context, attrs, defStyle);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadTintAttributes(context, attrs, 0);
    }

    private void applyTint() {
        if(this.tintList != null) {
            // States with no matching entry fall back to 0, a fully transparent color.
            setColorFilter(this.tintList.getColorForState(getDrawableState(), 0), this.tintMode);
        }
    }

    private void loadTintAttributes(Context context, AttributeSet attributeSet, int defStyleAttr) {

        if (context != null) {
            TintTypedArray array = TintTypedArray.obtainStyledAttributes(context, attributeSet, R.styleable.TintableImageView, defStyleAttr, 0);
            try {
                // A resource reference goes through AppCompatResources so color selector files
                // resolve; otherwise the attribute is read as a plain color.
                int resId = array.getResourceId(R.styleable.TintableImageView_tint,0);
                if(resId != 0)
                    this.tintList = AppCompatResources.getColorStateList(context, resId);
                else
                    this.tintList = array.getColorStateList(R.styleable.TintableImageView_tint);
                applyTint();
            }
            catch (Resources.NotFoundException ignore)
            {

            }
            finally {
                // Recycled in finally so the array is returned even when the color lookup throws.
                array.recycle();
            }
        }
    }

    /**
     * Passing null clears the filter; the mode is kept and used on later state changes.
     */
    public final void setTint(ColorStateList tintColor, PorterDuff.Mode mode) {
        this.tintList = tintColor;
        this.tintMode = mode;
        if (this.tintList != null) {
            super.setColorFilter(this.tintList.getColorForState(getDrawableState(), 0), this.tintMode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Only stateful lists can give a different color for a new state, so others are not
        // reapplied.
        if (this.tintList != null && this.tintList.isStateful()) {
            applyTint();
        }
    }
}
