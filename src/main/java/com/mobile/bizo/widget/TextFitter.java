package com.mobile.bizo.widget;

import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.widget.TextView;

/**
 * Finds the largest text size at which a view's text fits in a box.
 */
public class TextFitter {
	protected static final float MIN_SIZE_PX = 4f;
	protected static final float PRECISION_PX = 0.5f;

	/**
	 * Padding as fractions of the view's width (left, right) and height (top, bottom).
	 */
	public static class RelPadding {
		public final float left, top, right, bottom;

		public RelPadding(float left, float top, float right, float bottom) {
			this.left = left;
			this.top = top;
			this.right = right;
			this.bottom = bottom;
		}
	}

	/**
	 * The largest size up to maxSize (px) at which the view's text fits in width x height within
	 * the view's line limit, without breaking a word.
	 */
	public static float getFittedTextSize(TextView view, int width, int height, float maxSize) {
		TextPaint paint = new TextPaint(view.getPaint());
		if (fits(view, paint, width, height, maxSize)) {
			return maxSize;
		}
		float low = MIN_SIZE_PX, high = maxSize;
		while (high - low > PRECISION_PX) {
			float mid = (low + high) / 2;
			if (fits(view, paint, width, height, mid)) {
				low = mid;
			} else {
				high = mid;
			}
		}
		return low;
	}

	protected static boolean fits(TextView view, TextPaint paint, int width, int height, float size) {
		paint.setTextSize(size);
		// measured as drawn, e.g. in capitals under textAllCaps
		CharSequence text = view.getTransformationMethod() == null ? view.getText()
				: view.getTransformationMethod().getTransformation(view.getText(), view);
		for (String word : text.toString().split("\\s+")) {
			if (paint.measureText(word) > width) {
				return false;
			}
		}
		StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
				view.getLineSpacingMultiplier(), view.getLineSpacingExtra(), view.getIncludeFontPadding());
		return layout.getLineCount() <= view.getMaxLines() && layout.getHeight() <= height;
	}
}
