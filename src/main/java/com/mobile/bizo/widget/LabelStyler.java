package com.mobile.bizo.widget;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives a group of labels one text size: the smallest at which each of them fits.
 */
public class LabelStyler {
	protected final float maxTextSize;
	protected final List<TextFitTextView> labels = new ArrayList<TextFitTextView>();

	public LabelStyler() {
		this(0);
	}

	/**
	 * @param maxTextSize in sp; 0 for none
	 */
	public LabelStyler(float maxTextSize) {
		this.maxTextSize = maxTextSize;
	}

	public void applyTo(TextFitTextView... views) {
		for (TextFitTextView view : views) {
			labels.add(view);
			if (maxTextSize > 0) {
				view.setMaxSize(maxTextSize);
			}
			view.setLabelStyler(this);
		}
	}

	/**
	 * Labels not laid out yet do not count.
	 */
	void onLabelFitted() {
		float size = 0;
		for (TextFitTextView label : labels) {
			float fitted = label.getFittedSize();
			if (fitted > 0 && (size == 0 || fitted < size)) {
				size = fitted;
			}
		}
		for (TextFitTextView label : labels) {
			if (label.getFittedSize() > 0) {
				label.applyTextSize(size);
			}
		}
	}
}
