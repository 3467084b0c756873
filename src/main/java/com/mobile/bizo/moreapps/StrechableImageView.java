/*
 * Sizes an image view to the width it is offered and a height scaled by the drawable's intrinsic
 * aspect ratio, with FIT_XY stretching the image to fill that box.
 */
package com.mobile.bizo.moreapps;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Takes the width it is given and the height that keeps the image's aspect ratio.
 */
public class StrechableImageView extends ImageView {

	public StrechableImageView(Context context) {
		super(context);
		setScaleType(ScaleType.FIT_XY);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable drawable = getDrawable();
		// A drawable with no usable intrinsic size falls back to ImageView's own measuring.
		if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// The width spec's size is used whatever its mode; for example, a 300 px width with a
		// 200x100 drawable gives 300x150, and the integer division truncates.
		setMeasuredDimension(width, width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth());
	}
}
