package com.jallatra.lagukaraokemalaysia;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView which supports tinting with a ColorStateList
 * that follows the drawable state of the view.
 */
public class TintableImageView extends ImageView {
    // the mode to use to color tint the image
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    // the tint color
    private ColorStateList tint;

    /**
     * Without attributes the tint stays null, so no color filter applies until setTint is called.
     */
    public TintableImageView(Context context) {
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(context, attrs, defStyle);
    }

    private void applyTint() {
        if (this.tint != null) {
            // A state with no matching color falls back to transparent, which under the default
            // SRC_IN mode makes the image invisible.
            this.setColorFilter(this.tint.getColorForState(this.getDrawableState(), Color.TRANSPARENT), this.tintMode);
        }
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyle) {
        if (context != null) {
            try {

                TintTypedArray typedArray = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
                // A resource id is resolved through AppCompatResources so color selector resources
                // work. Otherwise the value is read as a plain color.
                int tintId = typedArray.getResourceId(R.styleable.TintableImageView_tint, 0);
                if (tintId != 0) {
                    this.tint = AppCompatResources.getColorStateList(context, tintId);
                } else {
                    this.tint = typedArray.getColorStateList(R.styleable.TintableImageView_tint);
                }

                typedArray.recycle();

                // A missing resource skips the tint entirely and leaves the image unfiltered.
                applyTint();

            } catch (Resources.NotFoundException e) {

            }
        }
    }

    /**
     * sets a source image with tint
     * if image is 0, drawable becomes null
     *
     * @param target  the view to update
     * @param image   a 0 value clears the image
     * @param tintSrc the color to tint with
     */
    public static void setImageWithTint(TintableImageView target, int image, ColorStateList tintSrc) {
        if (target == null) {
            throw new IllegalArgumentException("target tintableImageView is null");
        }

        if (image != 0) {
            target.setImageResource(image);
        } else {
            target.setImageDrawable(null);
        }
        // Always uses SRC_IN, replacing any mode set earlier.
        target.setTint(tintSrc, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Sets tint for image
     *
     * @param src  - ColorStateList to use
     * @param tintMode - how to blend tint with original
     */
    public final void setTint(ColorStateList src, PorterDuff.Mode tintMode) {
        this.tint = src;
        this.tintMode = tintMode;
        // A null list clears the filter, but the mode passed in is still kept for later calls.
        if (this.tint != null) {
            super.setColorFilter(src.getColorForState(getDrawableState(), Color.TRANSPARENT), this.tintMode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }


    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Only stateful lists need reapplying; a fixed color already applied stays correct.
        if (this.tint != null && this.tint.isStateful()) {
            applyTint();
        }
    }
}
