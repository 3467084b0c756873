/*
 * Draws defaultThumb stretched over the whole view whenever no drawable is set; otherwise it draws
 * as a normal center-cropped ImageView.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A video thumbnail that shows a default bitmap while it has no image of its own.
 */
public class YoutubeThumbImageView extends ImageView {
	protected Bitmap defaultThumb;
	/**
	 * Reused on every draw, so onDraw allocates nothing.
	 */
	protected final Rect drawRect = new Rect();

	public YoutubeThumbImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.CENTER_CROP);
	}

	public void setDefaultThumbBitmap(Bitmap defaultThumb) {
		this.defaultThumb = defaultThumb;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A recycled bitmap cannot be drawn, so in that case the normal ImageView drawing runs
		// instead.
		if (getDrawable() == null && defaultThumb != null && !defaultThumb.isRecycled()) {
			drawRect.set(0, 0, getWidth(), getHeight());
			canvas.drawBitmap(defaultThumb, null, drawRect, null);
		} else {
			super.onDraw(canvas);
		}
	}
}
