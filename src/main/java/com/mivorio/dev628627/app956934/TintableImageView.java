/*
 * Tints an ImageView's drawable with a color filter taken from a ColorStateList and a PorterDuff
 * mode, SRC_IN unless told otherwise. The list comes from the tint attribute at construction or
 * from setTint later. Each time the view's drawable state changes, a stateful list is checked
 * again, so the color follows pressed, focused or similar states.
 */
package com.mivorio.dev628627.app956934;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.annotation.Nullable;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
    private ColorStateList tintList;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(context, attrs, defStyle);
    }

    /**
     * Picks the list's color for the current drawable state, falling back to 0, a transparent
     * color, when no state matches; with no list the existing filter is left alone.
     */
    private void applyTint() {
        if(tintList != null)
            super.setColorFilter(tintList.getColorForState(this.getDrawableState(), 0), tintMode);
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyle) {
        if(context != null) {
            try {

                // A resource id is tried first so AppCompatResources can resolve theme-dependent
                // color lists; an inline color value falls through to getColorStateList instead.
                final TintTypedArray arr = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
                final int tintColorRes = arr.getResourceId(R.styleable.TintableImageView_tint, 0);
                tintList = tintColorRes != 0 ? AppCompatResources.getColorStateList(context, tintColorRes) : arr.getColorStateList(R.styleable.TintableImageView_tint);
                // Recycled before applyTint, since the list was already copied out of the typed
                // array.
                arr.recycle();

                applyTint();
            } catch (Resources.NotFoundException e) {
                // Couldn't find the tint resource.  Forget about tinting.
            }
        }
    }

    public final void setTint(@Nullable final ColorStateList tintList, @Nullable final PorterDuff.Mode tintMode) {
        this.tintList = tintList;
        // A null mode stands for the default, SRC_IN.
        this.tintMode = tintMode != null ? tintMode : PorterDuff.Mode.SRC_IN;
        // A null list removes the filter entirely rather than applying a color.
        if(tintList != null) {
            super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), this.tintMode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // A list that is not stateful gives the same color in every state, so its filter, applied
        // once, need not be recomputed.
        if(tintList != null && tintList.isStateful())
            applyTint();
    }
}
