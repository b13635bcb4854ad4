/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio while it is measured. The
 * constructor reads the styled attributes once into final fields: which sides follow the ratio, an
 * optional ancestor id and two ratios. onMeasure first takes the content space the parent offers.
 * It may then shrink that space to a fraction of the named ancestor's size, derive exact width and
 * height specs from the drawable, and pass them to ImageView.onMeasure. Without a drawable or a
 * set flag, the parent's specs pass through unchanged.
 */
package com.qualalix.dj.hamida;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	/**
	 * Set from bit 1 of the flag value. When fitHeightToRatio is also set, both sides scale
	 * together; otherwise height follows width.
	 */
	private final boolean fitWidthToRatio;
	private final boolean fitHeightToRatio;
	/**
	 * Resource id of an ancestor whose size can limit this view, or -1 when the attribute is
	 * absent.
	 */
	private final int targetViewId;
	/**
	 * Multipliers for the ancestor's width and height, both 1 by default. When both stay 1 the
	 * ancestor is never looked up, even if an id is set.
	 */
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray array = context.obtainStyledAttributes(
				attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// One int holds both flags: 1 fits width, 2 fits height, 3 fits both, and 0 leaves
		// measuring to ImageView.
		this.fitWidthToRatio = (array.getInt(0, 0) & 1) == 1;
		this.fitHeightToRatio = (array.getInt(0, 0) & 2) == 2;
		this.targetViewId = array.getResourceId(2, -1);
		this.widthRatio = (double)array.getFloat(3, 1);
		this.heightRatio = (double)array.getFloat(1, 1);
		array.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		int padding = getPaddingLeft() + getPaddingRight();
		int vertPadding = getPaddingTop() + getPaddingBottom();
		// Content space offered by the parent with padding removed; padding is added back when the
		// exact specs are built.
		double width = MeasureSpec.getSize(widthMeasureSpec) - padding;
		double height = MeasureSpec.getSize(heightMeasureSpec) - vertPadding;
		double target;
		
		if (this.targetViewId != -1 && (this.widthRatio != 1 || this.heightRatio != 1)) {
			ViewParent viewParent = this.getParent();
			View view;
			ViewGroup.LayoutParams lp; 
			
			// Walks up the parents until the id matches; the loop ends at the first parent that
			// is not a View.
			while (viewParent instanceof View) {
				view = (View)viewParent;
				if (view.getId() == this.targetViewId) {
					lp = view.getLayoutParams();
					
					if (lp != null) {
						// A positive layout width wins; MATCH_PARENT and WRAP_CONTENT are
						// negative, so the ancestor's measured width is used instead. E.g.
						// ancestor width 600, widthRatio 0.5 and padding 20 give a target of 280,
						// so an offered width of 300 drops to 280.
						target = (double)(lp.width > 0 ? lp.width : view.getMeasuredWidth()) * this.widthRatio - padding;
						
						// Only shrinks: a target of zero or less, such as an ancestor not measured
						// yet, or a larger target leaves the width as offered.
						if (target > 0 && width > target) 
							width = target;
						
						target = (double)(lp.height > 0 ? lp.height : view.getMeasuredHeight()) * this.heightRatio - vertPadding;
						
						if (target > 0 && height > target) 
							height = target;
											
					}
					
					// Stops at the first ancestor with the id; if none matches, the offered size
					// stays as it is.
					break;
				}

				viewParent = view.getParent();
			}
		}

		Drawable d = getDrawable();

		if (d != null) {

			if (this.fitWidthToRatio && this.fitHeightToRatio) {

				double w = (double)d.getIntrinsicWidth();
				double h = (double)d.getIntrinsicHeight();

				// Drawables without an intrinsic size report -1, so they fall back to the parent's
				// specs.
				if (w > 0d && h > 0d) {
					// The smaller scale keeps the whole drawable inside the space. E.g. a 300x400
					// space and a 100x50 drawable give factors 3 and 8, so 3 wins and the view
					// becomes 300x150 plus padding.
					double factor = Math.min(Math.abs(width / w),
							Math.abs(height / h));
					
					w = w * factor + 0.5d;// Add 0.5d for perfect rounding
					h = h * factor + 0.5d;
					
					// EXACTLY makes ImageView take these sizes whatever mode the parent used.
					int measureSpecWidth = MeasureSpec.makeMeasureSpec(
							(int)w + padding, MeasureSpec.EXACTLY);
					
					int measureSpecHeight = MeasureSpec.makeMeasureSpec(
							(int)h + vertPadding, MeasureSpec.EXACTLY);
					
					super.onMeasure(measureSpecWidth, measureSpecHeight);

				} else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			} else if (this.fitWidthToRatio) {

				double w = (double) d.getIntrinsicWidth();

				if (w > 0d) {
					
					// Height follows width: width 300 and a 200x100 drawable give 300*100/200 =
					// 150. From here on w holds that height.
					w = width * (double)d.getIntrinsicHeight() / w;
					// Add 0.5d for perfect rounding
					w += 0.5d;
					
					int measureSpecHeight = MeasureSpec.makeMeasureSpec(
							(int)w + vertPadding, MeasureSpec.EXACTLY);

					// Width keeps the parent's original spec; only the height is forced.
					super.onMeasure(widthMeasureSpec, measureSpecHeight);

				} else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			} else if (this.fitHeightToRatio) {

				double h = (double) d.getIntrinsicHeight();

				if (h > 0d) {
					// Width follows height: height 200 and a 100x50 drawable give 200*100/50 =
					// 400, held in h.
					h = height * (double)d.getIntrinsicWidth() / h;
					// Add 0.5d for perfect rounding
					h += 0.5d;
					
					int measureSpecWidth = MeasureSpec.makeMeasureSpec(
							(int)h + padding, MeasureSpec.EXACTLY);

					super.onMeasure(measureSpecWidth, heightMeasureSpec);

				} else 
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
								
			} else 
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		} else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);

	}
}
