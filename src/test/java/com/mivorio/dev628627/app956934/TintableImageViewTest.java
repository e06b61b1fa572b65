/*
 * Checks, under Robolectric, that TintableImageView turns its tint attribute into a colour filter
 * on the image. Each test builds a view through viewWithTint, which passes a single tint attribute
 * value, then compares getColorFilter with an expected PorterDuffColorFilter. The cases are a
 * plain colour, a colour state list, a null mode falling back to SRC_IN, and a null tint removing
 * the filter.
 */
package com.mivorio.dev628627.app956934;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TintableImageViewTest {
    /**
     * JUnit creates a new test instance for each test, so each test gets its own activity to
     * supply the context and resources.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    private TintableImageView viewWithTint(String value) {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.tint, value).build();
        return new TintableImageView(activity, attrs);
    }

    @Test
    public void tintsWithTheColourOfItsAttribute() {
        TintableImageView view = viewWithTint("#FF2E7D32");
        assertEquals(new PorterDuffColorFilter(0xFF2E7D32, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    @Test
    public void tintsWithAColourStateListForTheViewState() {
        TintableImageView view = viewWithTint("@android:color/primary_text_dark");
        // The expected colour is resolved from the same list for the view's current drawable
        // state, falling back to 0 on no match, so the result does not depend on which state the
        // view is in.
        int expected = activity.getResources().getColorStateList(android.R.color.primary_text_dark, null)
                .getColorForState(view.getDrawableState(), 0);
        assertEquals(new PorterDuffColorFilter(expected, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    @Test
    public void aNullTintModeTintsWithTheDefaultMode() {
        TintableImageView view = viewWithTint("#FF2E7D32");
        view.setTint(android.content.res.ColorStateList.valueOf(Color.RED), null);
        assertEquals(PorterDuff.Mode.SRC_IN, ((PorterDuffColorFilter) view.getColorFilter()).getMode());
    }

    @Test
    public void aNullTintClearsTheFilter() {
        TintableImageView view = viewWithTint("#FF2E7D32");
        view.setTint(android.content.res.ColorStateList.valueOf(Color.RED), PorterDuff.Mode.MULTIPLY);
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY), view.getColorFilter());
        // Even with a mode given, a null tint leaves no filter at all.
        view.setTint(null, PorterDuff.Mode.SRC_IN);
        assertNull(view.getColorFilter());
    }
}
