/*
 * Measures an AspectRatioImageView built from Robolectric attribute sets and checks the size it
 * picks. One case takes the height from the drawable's 2:1 ratio, one caps the width by a fraction
 * of a named ancestor, and one names an id no ancestor has. Every test goes through measure, which
 * builds the same drawable, parent and measure specs, so only the attributes differ between cases.
 */
package com.qualalix.dj.hamida;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/** A view with a 200x100 drawable inside the screen's 400x400 parent whose id is R.id.recycler. */
	private AspectRatioImageView measure(AttributeSet attrs) {
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		// With no density the drawable keeps its 200x100 pixel size and is not scaled to the
		// screen density; every expected number depends on that 2:1 size.
		bitmap.setDensity(Bitmap.DENSITY_NONE);
		view.setImageDrawable(new BitmapDrawable(activity.getResources(), bitmap));
		FrameLayout parent = new FrameLayout(activity);
		parent.setId(R.id.recycler);
		parent.addView(view);
		// The 400x400 layout params are what a target cap is worked out from.
		activity.setContentView(parent, new ViewGroup.LayoutParams(400, 400));
		// The width is forced to exactly 300 and the height may grow up to 400, so a plain width
		// fit gives 300 / 2 = 150.
		view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST));
		return view;
	}

	@Test
	public void heightFollowsTheDrawableRatio() {
		AspectRatioImageView view = measure(Robolectric.buildAttributeSet()
				.addAttribute(R.attr.arFit, "width").build());
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
	}

	@Test
	public void targetAncestorCapsTheSize() {
		AspectRatioImageView view = measure(Robolectric.buildAttributeSet()
				.addAttribute(R.attr.arFit, "width|height")
				.addAttribute(R.attr.arTargetId, "@id/recycler")
				.addAttribute(R.attr.arWidthRatio, "0.5")
				.build());
		// 400 px target times 0.5 caps the width at 200; the 2:1 drawable then gives 100.
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(100, view.getMeasuredHeight());
	}

	@Test
	public void targetThatNoAncestorHoldsLeavesTheSize() {
		AspectRatioImageView view = measure(Robolectric.buildAttributeSet()
				.addAttribute(R.attr.arFit, "width")
				.addAttribute(R.attr.arTargetId, "@id/scrollview")
				.addAttribute(R.attr.arWidthRatio, "0.5")
				.build());
		// No ancestor carries @id/scrollview, so the 0.5 ratio has nothing to apply to and the
		// result equals the plain width fit of 300x150.
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
	}
}
