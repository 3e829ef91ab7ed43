/*
 * A LinearLayout that reads a fade duration from its attributes and loads a fade animation with
 * that duration. A listener sets the panel to GONE once the fade ends. A nested SavedState carries
 * a visibility value through a Parcel.
 */
package com.mivorio.dev793883.app897880;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    /**
     * Writes the visibility after the superclass state; the Parcel constructor reads in the same
     * order, so the two must change together.
     */
    static class SavedState extends View.BaseSavedState {
        int visibility;

        private SavedState(Parcel source) {
            super(source);
            visibility = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    /**
     * Milliseconds; the constructor overwrites it with the attribute value.
     */
    private int duration = 300;
    private boolean hidden = false;
    private Animation animation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel,0, 0);
        // Falls back to 300 when android:duration is absent.
        duration = a.getInt(R.styleable.SlidingPanel_android_duration, 300);
        a.recycle();

        // Loaded once per panel; the configured duration replaces whatever the animation resource
        // declares.
        animation  = AnimationUtils.loadAnimation(context, R.anim.fade);
        animation.setDuration(duration);
        animation.setAnimationListener(hideListener);
    }

    /**
     * Although written after the constructor, this field initializer runs before the constructor
     * body, so it is non-null when passed to setAnimationListener.
     */
    Animation.AnimationListener hideListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationStart(Animation animation) {

        }

        @Override
        public final void onAnimationEnd(Animation animation) {
            // GONE also removes the panel from layout, not just from view.
            setVisibility(GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {

        }
    };
}
