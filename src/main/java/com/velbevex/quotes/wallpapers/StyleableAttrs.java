package com.velbevex.quotes.wallpapers;

/**
 * The app's styleable attribute arrays, in the order of res/values/attrs.xml.
 */
public final class StyleableAttrs {
    private StyleableAttrs() {
    }

    public static final class Styleable {
        private Styleable() {
        }

        /**
         * 0 flags, 1 heightRatio, 2 target, 3 widthRatio.
         */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
