/*
 * Recomputes its text size whenever its size, text, padding fractions, maximum size or label
 * grouping changes. refit measures the space inside the compound padding and asks
 * TextFitter.getFittedTextSize for the largest size that fits. It stores the result in fittedSize,
 * then either applies it or lets the LabelStyler apply one size to the whole group. Nothing is
 * fitted until the view has layout params and a nonzero size.
 */
package com.mobile.bizo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A TextView whose text size is set so the text fits the view. A wrap_content side does not limit
 * the text; without a maximum size the text grows to fill a fixed height, or keeps its size when
 * the height wraps.
 */
public class TextFitTextView extends TextView {
	protected boolean autoSize = true;
	/**
	 * In px; 0 means no maximum.
	 */
	protected float maxSize;
	/**
	 * The size from XML or the style at construction; it becomes the cap when there is no maximum
	 * and the height wraps.
	 */
	protected float initialTextSize;
	/**
	 * 0 until the first fit that gets through; LabelStyler skips labels still at 0.
	 */
	protected float fittedSize;
	protected TextFitter.RelPadding relPadding;
	protected LabelStyler labelStyler;

	public TextFitTextView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.textViewStyle);
	}

	public TextFitTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initialTextSize = getTextSize();
	}

	public void setAutoSize(boolean autoSize) {
		this.autoSize = autoSize;
		refit();
	}

	/**
	 * @param maxSize in sp
	 */
	public void setMaxSize(float maxSize) {
		// Converted from sp to px once here; for example, 20 sp at a scaled density of 2 becomes
		// 40 px.
		this.maxSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, maxSize, getResources().getDisplayMetrics());
		refit();
	}

	public void setRelPadding(TextFitter.RelPadding relPadding) {
		this.relPadding = relPadding;
		// Before layout the size is 0, so applyRelPadding does nothing here and onSizeChanged
		// applies the padding later.
		applyRelPadding(getWidth(), getHeight());
		refit();
	}

	void setLabelStyler(LabelStyler labelStyler) {
		this.labelStyler = labelStyler;
		refit();
	}

	float getFittedSize() {
		return fittedSize;
	}

	void applyTextSize(float size) {
		// An unchanged size is not set again, which avoids a needless relayout.
		if (size != getTextSize()) {
			setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The padding is applied before refit, because refit measures inside the compound padding.
		applyRelPadding(w, h);
		refit();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		refit();
	}

	protected void applyRelPadding(int w, int h) {
		if (relPadding != null && w > 0 && h > 0) {
			setPadding((int) (relPadding.left * w), (int) (relPadding.top * h), (int) (relPadding.right * w), (int) (relPadding.bottom * h));
		}
	}

	protected void refit() {
		ViewGroup.LayoutParams params = getLayoutParams();
		if (!autoSize || params == null || getWidth() <= 0 || getHeight() <= 0) {
			return;
		}
		boolean fixedWidth = params.width != ViewGroup.LayoutParams.WRAP_CONTENT;
		boolean fixedHeight = params.height != ViewGroup.LayoutParams.WRAP_CONTENT;
		// For example, 300 px wide with 20 px of compound padding on each side leaves 260 px for
		// the text.
		int width = fixedWidth ? getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight() : Integer.MAX_VALUE;
		int height = fixedHeight ? getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom() : Integer.MAX_VALUE;
		// Padding that takes up the whole side leaves no room, so the previous size is kept.
		if (width <= 0 || height <= 0) {
			return;
		}
		// The cap is maxSize if set, otherwise the inner height in px for a fixed height,
		// otherwise initialTextSize.
		fittedSize = TextFitter.getFittedTextSize(this, width, height, maxSize > 0 ? maxSize : fixedHeight ? height : initialTextSize);
		if (labelStyler != null) {
			// The styler reads every label's fittedSize and applies the smallest, so this view's
			// own result may not be the one used.
			labelStyler.onLabelFitted();
		} else {
			applyTextSize(fittedSize);
		}
	}
}
