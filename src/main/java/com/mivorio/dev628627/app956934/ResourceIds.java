package com.mivorio.dev628627.app956934;

/**
 * Resource ids that the views read by index.
 */
final class ResourceIds {
    private ResourceIds() {
    }

    static final class StyleableIds {
        /** Index 0 is the tint attribute. */
        static final int[] TintableImageView = R.styleable.TintableImageView;

        private StyleableIds() {
        }
    }
}
