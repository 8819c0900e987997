package com.ixlerel.dev500880.app739913;

/**
 * Hands on the app's declare-styleable arrays from res/values/attrs.xml, so views read the
 * attributes set on them in XML.
 */
public final class ViewAttributes {

    private ViewAttributes() {
    }

    public static final class Styleable {

        private Styleable() {
        }

        /** SlidingPanel's attributes; index 0 is the duration. */
        public static final int[] SlidingPanel = R.styleable.SlidingPanel;
    }
}
