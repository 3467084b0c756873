package com.mobile.bizo.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;

/**
 * A button with fitted text and an optional icon drawn behind it.
 */
public class TextFitButton extends TextFitTextView {
	protected Bitmap icon;
	protected RectF iconRelPadding;
	protected Matrix.ScaleToFit iconScaleToFit;
	protected final Matrix iconMatrix = new Matrix();

	public TextFitButton(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.buttonStyle);
	}

	/**
	 * @param relPadding the icon's box as padding fractions of the button's width (left, right)
	 * and height (top, bottom)
	 */
	public void setIcon(Bitmap icon, RectF relPadding, Matrix.ScaleToFit scaleToFit) {
		this.icon = icon;
		this.iconRelPadding = relPadding;
		this.iconScaleToFit = scaleToFit;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (icon != null) {
			float w = getWidth(), h = getHeight();
			RectF box = new RectF(iconRelPadding.left * w, iconRelPadding.top * h, w - iconRelPadding.right * w, h - iconRelPadding.bottom * h);
			iconMatrix.setRectToRect(new RectF(0, 0, icon.getWidth(), icon.getHeight()), box, iconScaleToFit);
			canvas.drawBitmap(icon, iconMatrix, null);
		}
		super.onDraw(canvas);
	}
}
