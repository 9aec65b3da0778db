/*
 * Image view whose measured size follows its drawable's aspect ratio. The constructor reads styled
 * attributes into final fields: which dimensions to derive, an optional ancestor id, and width and
 * height fractions of that ancestor. onMeasure first shrinks the available space to those
 * fractions of the ancestor. It then derives one or both dimensions from the drawable's intrinsic
 * size and passes exact specs to ImageView.
 */
package com.talvatix.celine.dion.best.free.music;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Custom {@link ImageView} that can maintain its aspect ratio while scaling to fit its container
 * @see ImageView
 */
public class AspectRatioImageView extends ImageView {

	private final boolean useWidthRatio;
	private final boolean useHeightRatio;
	private final int parentId;
	private final double widthRatio, heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		final int ratio = a.getInt(0, 0);
		// Bit 0x01 selects width-driven sizing and bit 0x02 height-driven sizing; a value of 3
		// sets both, and the default 0 sets neither.
		useWidthRatio = (ratio & 0x01) == 0x01;
		useHeightRatio = (ratio & 0x02) == 0x02;
		// A value of -1 means there is no ancestor limit, and both fractions default to 1.
		parentId = a.getResourceId(1, -1);
		widthRatio = a.getFloat(2, 1);
		heightRatio = a.getFloat(3, 1);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		final int horizontalPadding = getPaddingLeft() + getPaddingRight();
		final int verticalPadding = getPaddingTop() + getPaddingBottom();
		double maxWidth = widthSize - horizontalPadding;
		double maxHeight = heightSize - verticalPadding;

		// The ancestor is searched only when an id is set and at least one fraction differs from
		// 1.
		if (parentId != -1 && (widthRatio != 1 || heightRatio != 1)) {
			// Walk up the ancestors until the view with the configured id is found
			View v = (View) getParent();
			while (v != null) {
				if (v.getId() == parentId) {
					ViewGroup.LayoutParams params = v.getLayoutParams();
					if (params != null) {
						double widthLimit = -1;
						double heightLimit = -1;
						// A fixed layout width takes precedence over the measured width. For
						// example, an ancestor width of 400, a fraction of 0.5 and padding of 20
						// give a limit of 180. An ancestor that has not been measured yields zero
						// or less, which the checks below ignore.
						if (params.width > 0)
							widthLimit = params.width * widthRatio - horizontalPadding;
						else
							widthLimit = v.getMeasuredWidth() * widthRatio - horizontalPadding;
						if (params.height > 0)
							heightLimit = params.height * heightRatio - verticalPadding;
						else
							heightLimit = v.getMeasuredHeight() * heightRatio - verticalPadding;
						// Limits can only shrink the available space and never enlarge it.
						if (heightLimit > 0 && maxHeight > heightLimit)
							maxHeight = heightLimit;
						if (widthLimit > 0 && maxWidth > widthLimit)
							maxWidth = widthLimit;
					}
					// The search stops at the first ancestor with a matching id, even when that
					// ancestor has no layout params.
					break;
				}
				v = (View) v.getParent();
			}
		}
		final Drawable drawable = getDrawable();
		if (drawable != null) {
			// With both flags set, the image is scaled by the smaller factor so it fits inside
			// both limits. For example, a 300x200 space and a 600x300 drawable give factors of 0.5
			// and about 0.67, so 0.5 is used and the content is 300x150 plus padding; adding 0.5
			// rounds to the nearest pixel.
			if (useWidthRatio && useHeightRatio) {
				final double width_orig = drawable.getIntrinsicWidth();
				final double height_orig = drawable.getIntrinsicHeight();

				// Drawables without an intrinsic size report zero or less, so normal ImageView
				// measuring is used for them.
				if (0 < width_orig && 0 < height_orig) {
					final double widthScale = Math.abs(maxWidth / width_orig);
					final double heightScale = Math.abs(maxHeight / height_orig);

					final double ratio = Math.min(widthScale, heightScale);
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (ratio * width_orig + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) (ratio * height_orig + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
				} else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else if (useWidthRatio) {
				final double width_orig = drawable.getIntrinsicWidth();
				// Width-only sizing keeps the incoming width spec and sets the height to maxWidth
				// times the drawable's height-to-width ratio. For example, a width of 300 and a
				// 600x300 drawable give 150 plus vertical padding.
				if (0 < width_orig)
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
							(int) (maxWidth * drawable.getIntrinsicHeight() / width_orig + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else if (useHeightRatio) {
				final double height_orig = drawable.getIntrinsicHeight();
				// Height-only sizing mirrors the width case and derives the width from maxHeight.
				if (0 < height_orig)
					super.onMeasure(MeasureSpec.makeMeasureSpec(
							(int) (maxHeight * drawable.getIntrinsicWidth() / height_orig + 0.5) + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			// With no drawable there is no ratio to keep.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
