/*
 * Scrolling variant of the upgrade dialog that swaps in its own layout and then adds an email
 * display, up to six included or excluded feature rows, a footer, a scroll background and an
 * overlay. Settings made before onCreate, namely the background and overlay visibility, are kept
 * in fields and applied once the views exist. The initial scroll offset is applied after layout,
 * and getScrollPosition reads the current offset back.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.mobile.bizo.videolibrary.AppResources.ColorResources;
import com.mobile.bizo.videolibrary.AppResources.DrawableResources;
import com.mobile.bizo.videolibrary.AppResources.IdResources;
import com.mobile.bizo.videolibrary.AppResources.LayoutResources;
import com.mobile.bizo.videolibrary.AppResources.StringResources;
import com.mobile.bizo.widget.LabelStyler;
import com.mobile.bizo.widget.TextFitTextView;

public class ScrollProDialog extends ProDialog {

	protected ScrollView scrollView;
	protected TextFitTextView maskedEmailText;
	protected TextFitTextView emailText;
	protected TextFitTextView titleText;
	protected TextFitTextView subtitleText;
	protected ConstraintLayout contentLayout;
	protected ViewGroup[] featureRows;
	protected String[] includedFeatures;
	protected String[] excludedFeatures;
	protected TextView footerText;
	/**
	 * Zero selects the default background color instead of a drawable.
	 */
	protected int scrollBackgroundResId;
	/**
	 * Vertical offset in pixels that the scroll view jumps to once it is laid out.
	 */
	protected int scrollOffset;
	protected View overlayView;
	protected boolean overlayHidden;

	public ScrollProDialog(Context context, String[] featureTexts, String[] includedFeatures, String[] excludedFeatures,
			boolean showPurchaseButton, String userEmail, boolean showDetails, int scrollOffset) {
		super(context, featureTexts, showPurchaseButton, userEmail, showDetails);
		this.includedFeatures = includedFeatures;
		this.excludedFeatures = excludedFeatures;
		this.scrollOffset = scrollOffset;
	}

	/**
	 * Stores the value so that onCreate can apply it, and applies it at once if the views already
	 * exist.
	 */
	public void setScrollBackground(int scrollBackgroundResId) {
		this.scrollBackgroundResId = scrollBackgroundResId;
		if (scrollView != null) {
			if (scrollBackgroundResId != 0) {
				scrollView.setBackgroundResource(scrollBackgroundResId);
			} else {
				scrollView.setBackgroundColor(getContext().getResources().getColor(ColorResources.proScrollBackground));
			}
		}
	}

	@Override
	public int getLayoutId() {
		return LayoutResources.scrollProDialog;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		scrollView = (ScrollView) findViewById(IdResources.proScrollView);
		// Posting defers the scroll until after layout; before that the content has no height and
		// the scroll would be clamped to zero.
		scrollView.post(new Runnable() {

			@Override
			public void run() {
				scrollView.scrollTo(0, scrollOffset);
			}
		});
		maskedEmailText = (TextFitTextView) findViewById(IdResources.proMaskedEmailText);
		titleText = (TextFitTextView) findViewById(IdResources.proTitleText);
		emailText = (TextFitTextView) findViewById(IdResources.proEmailText);
		subtitleText = (TextFitTextView) findViewById(IdResources.proSubtitleText);
		new LabelStyler().applyTo(titleText, subtitleText);
		updateEmailText();

		contentLayout = (ConstraintLayout) findViewById(IdResources.proContentLayout);
		// Row order sets display order: included features first, then excluded ones.
		featureRows = new ViewGroup[] { (ViewGroup) findViewById(IdResources.proFeatureRow1),
				(ViewGroup) findViewById(IdResources.proFeatureRow2), (ViewGroup) findViewById(IdResources.proFeatureRow3),
				(ViewGroup) findViewById(IdResources.proFeatureRow4), (ViewGroup) findViewById(IdResources.proFeatureRow5),
				(ViewGroup) findViewById(IdResources.proFeatureRow6), };
		populateFeatureRows();

		TextFitTextView textView = (TextFitTextView) findViewById(IdResources.proUpperText);
		textView.setMaxLines(1);

		textView = (TextFitTextView) findViewById(IdResources.proLowerText);
		textView.setMaxLines(1);

		footerText = (TextView) findViewById(IdResources.proFooterText);
		footerText.setText(
				getContext().getString(StringResources.proFooter, getContext().getString(StringResources.proFooterValue)));

		// Applies the values that setScrollBackground and setOverlayHidden stored before the views
		// existed.
		setScrollBackground(scrollBackgroundResId);
		overlayView = findViewById(IdResources.proOverlayView);
		setOverlayHidden(overlayHidden);
	}

	public int getScrollPosition() {
		return scrollView != null ? scrollView.getScrollY() : 0;
	}

	/**
	 * Binds included features with the included icon and then excluded ones with the excluded
	 * icon, dropping any beyond six, and hides the leftover rows. With fewer than six rows filled
	 * the layout is adjusted: e.g. 3 included and 2 excluded fill 5 rows, giving 0.9 width and
	 * 0.05 bias, while 4 rows give 1.0 width and 0.1 bias.
	 */
	protected void populateFeatureRows() {
		LabelStyler labelStyler = new LabelStyler();
		int index = 0;
		for (String item : includedFeatures) {
			if (index >= featureRows.length) {
				break;
			}
			bindFeatureRow(featureRows[index], item, true, labelStyler);
			index++;
		}
		for (String item : excludedFeatures) {
			if (index >= featureRows.length) {
				break;
			}
			bindFeatureRow(featureRows[index], item, false, labelStyler);
			index++;
		}
		for (int i = index; i < featureRows.length; i++) {
			bindFeatureRow(featureRows[i], null, false, labelStyler);
		}

		// flexible height
		if (index < 6) {
			ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) contentLayout.getLayoutParams();
			params.matchConstraintPercentWidth = index < 5 ? 1.0f : 0.9f;
			contentLayout.setLayoutParams(params);

			View view = findViewById(IdResources.proUpperText);
			params = (ConstraintLayout.LayoutParams) view.getLayoutParams();
			params.verticalBias = index < 5 ? 0.1f : 0.05f;
			view.setLayoutParams(params);

			view = findViewById(IdResources.proSpacerView);
			ConstraintLayout.LayoutParams spacerParams = (ConstraintLayout.LayoutParams) view.getLayoutParams();
			// The spacer uses the same vertical bias as the upper text, so the two stay aligned.
			spacerParams.verticalBias = params.verticalBias;
			view.setLayoutParams(spacerParams);
		}

		// hide the first row's badge
		View row = featureRows[0];
		// The first row's badge is hidden whatever its content.
		View icon = row.findViewById(IdResources.proFeatureRowBadge);
		icon.setVisibility(View.INVISIBLE);
	}

	protected void updateEmailText() {
		String masked = userEmail;
		if (!TextUtils.isEmpty(userEmail)) {
			// hardcoded digits replace
			masked = masked.replaceAll("[0-9]+[.,]?[0-9]*", "0");
		}
		maskedEmailText.setText(masked);
		emailText.setText(userEmail);
	}

	public void setOverlayHidden(boolean hidden) {
		overlayHidden = hidden;
		if (overlayView != null) {
			overlayView.setVisibility(hidden ? View.GONE : View.VISIBLE);
		}
	}

	protected void bindFeatureRow(ViewGroup row, String text, boolean included, LabelStyler labelStyler) {
		// A null or empty text hides the row with INVISIBLE, so it keeps its space.
		if (TextUtils.isEmpty(text)) {
			row.setVisibility(View.INVISIBLE);
		} else {
			TextFitTextView textView = (TextFitTextView) row.findViewById(IdResources.proFeatureRowText);
			textView.setText(text);
			labelStyler.applyTo(textView);
			ImageView icon = (ImageView) row.findViewById(IdResources.proFeatureRowIcon);
			icon.setImageResource(included ? DrawableResources.proFeatureIncluded : DrawableResources.proFeatureExcluded);
		}
	}
}
