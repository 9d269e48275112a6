/*
 * Sizes an ImageView so that its drawable keeps its own aspect ratio. Layout attributes choose one
 * of three modes: width drives height, height drives width, or both sides bound a single scale. An
 * optional ancestor id with ratios can shrink the available space first. onMeasure works out the
 * content box, clamps it against that ancestor, then passes exact specs to the ImageView's own
 * measuring, and falls back to the incoming specs when there is no usable drawable.
 */
package com.dalsanix.dj.remix;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	/**
	 * Bit 1 of the attribute at index 0 sets this field and bit 2 sets the next one; when both are
	 * set, the fit-inside mode is used.
	 */
	private final boolean useWidthForHeight;
	private final boolean useHeightForWidth;
	/**
	 * -1 means no reference ancestor; both ratios default to 1.
	 */
	private final int referenceViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		// indices into the AspectRatioImageView styleable array
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		this.useWidthForHeight = (a.getInt(0, 0) & 1) == 1;
		this.useHeightForWidth = (a.getInt(0, 0) & 2) == 2;
		this.referenceViewId = a.getResourceId(2, -1);
		this.widthRatio = a.getFloat(3, 1);
		this.heightRatio = a.getFloat(1, 1);
		a.recycle();
	}

	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		final int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
		final int modeHeight = MeasureSpec.getMode(heightMeasureSpec);

    final int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
		final int maxHeight = MeasureSpec.getSize(heightMeasureSpec);

		final int horizontalPadding = getPaddingLeft() + getPaddingRight();
		final int verticalPadding = getPaddingTop() + getPaddingBottom();

		// The content size is the spec size minus padding, and padding is added back to every size
		// computed below.
		double viewWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		double viewHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

		// Clamping runs only when an id is set and at least one ratio differs from 1.
		if (referenceViewId != -1 && (widthRatio != 1 || heightRatio != 1))
		{
			// Stops at the first ancestor with the matching id, or at the root, whose parent is no view.
			for (View v = (View)this.getParent(); v != null; v = v.getParent() instanceof View ? (View)v.getParent() : null)
			{
				if (v.getId() == referenceViewId)
				{
					final ViewGroup.LayoutParams p = v.getLayoutParams();
					if (p != null)
					{
						// A positive fixed layout size takes precedence over the measured size.
						// Example: ancestor width 400, widthRatio 0.5 and horizontal padding 20
						// give 180, which replaces a viewWidth of 300 but not one of 150.
						final double tempViewWidth = (p.width > 0 ? p.width : v.getMeasuredWidth()) * widthRatio - horizontalPadding;
						final double tempViewHeight = (p.height > 0 ? p.height : v.getMeasuredHeight()) * heightRatio - verticalPadding;

						if (tempViewWidth > 0 && viewWidth > tempViewWidth)
						{
							viewWidth = tempViewWidth;
						}

						if (tempViewHeight > 0 && viewHeight > tempViewHeight)
						{
							viewHeight = tempViewHeight;
						}
					}

					break;
				}
			}
		}

		final Drawable d = getDrawable();

		if (d != null)
		{
			if (useWidthForHeight && useHeightForWidth)
			{
				final double drawableWidth = d.getIntrinsicWidth();
				final double drawableHeight = d.getIntrinsicHeight();

				if (drawableWidth > 0.0 && drawableHeight > 0.0)
				{
					final double ratioWidth = Math.abs(viewWidth / drawableWidth);
					final double ratioHeight = Math.abs(viewHeight / drawableHeight);

					// Taking the smaller factor makes the drawable fit inside both sides. Example:
					// content 300x200 and drawable 100x100 give factors 3 and 2, so k is 2 and the
					// view becomes 200x200 plus padding.
					final double k = Math.min(ratioWidth, ratioHeight);

					final int w = (int)(drawableWidth * k + 0.5) + horizontalPadding;
					final int h = (int)(drawableHeight * k + 0.5) + verticalPadding;

					super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
					return;
				}
			}
			else if (useWidthForHeight)
			{
				final double drawableWidth = d.getIntrinsicWidth();

				if (drawableWidth > 0.0)
				{
					final double drawableHeight = d.getIntrinsicHeight();

					// Example: content width 300 and drawable 200x100 give 300*100/200 = 150,
					// rounded by the +0.5, plus vertical padding; the width spec passes through
					// unchanged.
					final int h = (int)(viewWidth * drawableHeight / drawableWidth + 0.5) + verticalPadding;

					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
					return;
				}
			}
			else if (useHeightForWidth)
			{
				final double drawableHeight = d.getIntrinsicHeight();

				if (drawableHeight > 0.0)
				{
					final double drawableWidth = d.getIntrinsicWidth();

					final int w = (int)(viewHeight * drawableWidth / drawableHeight + 0.5) + horizontalPadding;

					super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightMeasureSpec);
					return;
				}
			}
		}

		// Reached with no drawable, with neither flag set, or when a needed intrinsic size is not
		// positive, such as -1 for a drawable that has none.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
