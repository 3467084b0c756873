/*
 * Draws its text twice on each draw: first as a black stroke whose width is an eighth of the text
 * size, at least 1 px, and then filled in its own colours on top. setTextColor normally requests a
 * redraw, so invalidate is suppressed while the outline flag is set.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text with a dark outline, readable over the video preview.
 */
public class OutlineTextView extends TextView {
	protected boolean drawingOutline;

	public OutlineTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		ColorStateList textColors = getTextColors();
		// The colour swaps below must not schedule another draw.
		drawingOutline = true;
		getPaint().setStyle(Paint.Style.STROKE);
		// For example, 24 px text gives a 3 px stroke, and 6 px text gives the 1 px minimum.
		getPaint().setStrokeWidth(Math.max(1f, getTextSize() / 8));
		setTextColor(Color.BLACK);
		super.onDraw(canvas);
		getPaint().setStyle(Paint.Style.FILL);
		// Restores the full ColorStateList rather than only the current colour, so state-dependent
		// colours keep working.
		setTextColor(textColors);
		drawingOutline = false;
		// The fill pass draws the normal glyphs over the inner half of the stroke, leaving a dark
		// rim around them.
		super.onDraw(canvas);
	}

	@Override
	public void invalidate() {
		if (!drawingOutline) {
			super.invalidate();
		}
	}
}
