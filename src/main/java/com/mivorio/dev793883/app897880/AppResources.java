package com.mivorio.dev793883.app897880;

/**
 * The styleable arrays the custom views read, by view name. Index 0 of each is the view's own
 * attribute: the panel's duration, the image's tint and the layout's scrim.
 */
public final class AppResources {

    public static final class Styleable {
        public static final int[] SlidingPanel = R.styleable.SlidingPanel;
        public static final int[] TintableImageView = R.styleable.TintableImageView;
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
