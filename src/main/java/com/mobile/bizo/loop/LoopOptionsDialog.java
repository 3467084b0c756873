/*
 * Options dialog for loop videos. It adds a loop type button with icon and a preloop checkbox to
 * the base options, and writes both choices into LoopOptionsData, which the chooser reads when
 * building the editor task. Choosing a loop type is delegated to the listener's
 * showLoopTypeDialog. The chosen type comes back through setLoopType.
 */
package com.mobile.bizo.loop;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.mobile.bizo.common.Util;
import com.mobile.bizo.videolibrary.OptionsDialog;

public class LoopOptionsDialog extends OptionsDialog {
	protected Button loopTypeButton;
	protected ImageView loopTypeIcon;

	public LoopOptionsDialog(Context context, LoopOptionsListener listener, LoopOptionsData optionsData) {
		super(context, listener, optionsData);
	}

	@Override
	protected float getDialogHeightFactor(boolean visibleFiltersList) {
		// Height factor for the dialog: larger while the filters list is visible.
		return visibleFiltersList ? 1.5f : 0.52f;
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.reverse_options_dialog;
	}

	public LoopOptionsData getOptionsData() {
		return (LoopOptionsData) optionsData;
	}

	public LoopType getLoopType() {
		return getOptionsData().loopType;
	}

	/**
	 * Does nothing on the views until onCreate has found them, so setLoopType may be called
	 * earlier and still store the type.
	 */
	public void refreshLoopTypeView() {
		LoopType loopType = getOptionsData().loopType;
		if (loopTypeIcon != null && loopTypeButton != null) {
			com.bumptech.glide.Glide.with(getContext()).load(loopType.iconResId).into(loopTypeIcon);
			loopTypeButton.setText(loopType.labelStringId);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int deviceHeight = getContext().getResources().getDisplayMetrics().heightPixels;
		int deviceWidth = getContext().getResources().getDisplayMetrics().widthPixels;

		loopTypeIcon = (ImageView) findViewById(R.id.options_looptype_icon);
		loopTypeButton = (Button) findViewById(R.id.options_looptype);

		loopTypeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((LoopOptionsListener) listener).showLoopTypeDialog();
			}
		});
		loopTypeIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clicking the icon behaves exactly like clicking the button.
				loopTypeButton.performClick();
			}
		});
		Util.adjustTextSize(loopTypeButton, 0.35f);
		refreshLoopTypeView();
		final CheckedTextView preloopCheck = (CheckedTextView) findViewById(R.id.options_include_preloop);
		Util.adjustCompoundDrawablesSize(preloopCheck, 0.9f, 0.3f);
		Util.adjustTextSize(preloopCheck, 0.35f);
		preloopCheck.setChecked(getOptionsData().includePreloop);
		preloopCheck.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The checked state is toggled by hand, then copied into the options data, so the
				// data always matches the visible box.
				preloopCheck.toggle();
				getOptionsData().includePreloop = preloopCheck.isChecked();
			}
		});
	}

	/**
	 * Entry point for the chooser's picker dialog: updates the data, then the button text and
	 * icon.
	 */
	public void setLoopType(LoopType loopType) {
		getOptionsData().loopType = loopType;
		refreshLoopTypeView();
	}

	public static class LoopOptionsData extends OptionsData {
		private static final long serialVersionUID = 1L;
		/**
		 * A new options object starts with the STANDARD pattern and no preloop.
		 */
		public LoopType loopType = LoopType.STANDARD;
		public boolean includePreloop = false;
	}

	public static interface LoopOptionsListener extends OptionsListener {
		public void showLoopTypeDialog();
	}
}
