/*
 * Darkens an image view while it is pressed by tinting it with a fixed mask color, and removes the
 * tint on release.
 */
package com.brivibex.library.ads;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that lays a dark mask over its image while it is pressed.
 */
public class MaskImageView extends ImageView {
    private static final int PRESSED_MASK = 0x66000000;

    public MaskImageView(Context context) {
        super(context);
    }

    public MaskImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (isPressed()) {
            // SRC_ATOP paints the mask only over the image's own pixels, so transparent areas stay
            // clear; drawableStateChanged runs on press and on release, keeping the tint in step.
            setColorFilter(PRESSED_MASK, PorterDuff.Mode.SRC_ATOP);
        } else {
            clearColorFilter();
        }
    }
}
