/*
 * Full-screen upgrade dialog with a main panel and a details panel, a looping promo video, a
 * feature list, a promo countdown and subscribe, dismiss and close buttons. onCreate inflates the
 * layout from getLayoutId, which a subclass may override, then finds and wires every view. onStart
 * and onStop start and stop the video and the countdown. refreshViews re-applies the parts that
 * depend on full-version state. User actions go to the ProDialogListener, and each way of closing
 * the dialog reports onDismissed.
 */
package com.mobile.bizo.videolibrary;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.Util;
import com.mobile.bizo.videolibrary.AppResources.IdResources;
import com.mobile.bizo.videolibrary.AppResources.LayoutResources;
import com.mobile.bizo.videolibrary.AppResources.StringResources;
import com.mobile.bizo.widget.LabelStyler;
import com.mobile.bizo.widget.TextFitButton;
import com.mobile.bizo.widget.TextFitTextView;

import java.util.Locale;

public class ProDialog extends Dialog {

	/**
	 * Minimum gap between accepted subscribe-button clicks, passed to the multi-click protection.
	 */
	protected static final int CLICK_DELAY_MS = 1500;

	protected ViewGroup mainPanel;
	protected ViewGroup detailsPanel;
	protected VideoView promoVideo;

	protected TextView countdownText;
	protected TextView headerText;
	protected ViewGroup promoPanel;
	protected ViewGroup counterPanel;
	protected TextFitButton priceButton;

	protected TextFitTextView subscribeButton;
	protected TextFitButton dismissButton;

	protected TextFitTextView learnMoreText;

	protected String[] featureTexts;
	protected ProDialogListener listener;
	protected boolean showPurchaseButton;

	protected String userEmail;
	/**
	 * PROMO and NEW_USER_PROMO show the promo panel; any other value, null included, hides it.
	 */
	protected VideoLibraryApp.SubscriptionType subscriptionType;
	/**
	 * Cancelled before it is replaced in updatePromoUi and again in stopVideo, so at most one
	 * countdown keeps updating the text.
	 */
	protected CountDownTimer countdownTimer;
	/**
	 * Read once in onCreate and then cleared, so a later onCreate opens on the main panel.
	 */
	protected boolean startOnDetails;

	/**
	 * featureTexts must not be null, because setupFeatureTexts reads its length.
	 */
	public ProDialog(Context context, String[] featureTexts, boolean showPurchaseButton, String userEmail, boolean showDetails) {
		super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		this.featureTexts = featureTexts;
		this.showPurchaseButton = showPurchaseButton;
		this.userEmail = userEmail;
		this.startOnDetails = showDetails;
	}

	public ProDialogListener getListener() {
		return listener;
	}

	public int getLayoutId() {
		return LayoutResources.proDialog;
	}

	public VideoLibraryApp.SubscriptionType getSubscriptionType() {
		return subscriptionType;
	}

	/**
	 * Fills up to four feature rows from featureTexts in order and hides the row and divider of
	 * each missing index; e.g. two texts hide rows 3 and 4. Only row 4's views are null-checked,
	 * so the layout must contain rows 1 to 3.
	 */
	protected void setupFeatureTexts() {
		LabelStyler labelStyler = new LabelStyler();
		if (featureTexts.length < 4) {
			ViewGroup layout = (ViewGroup) findViewById(IdResources.proFeature4Layout);
			View divider = findViewById(IdResources.proFeature4Divider);
			if (layout != null) {
				layout.setVisibility(View.GONE);
			}
			if (divider != null) {
				divider.setVisibility(View.GONE);
			}
		} else {
			TextFitTextView textView = (TextFitTextView) findViewById(IdResources.proFeature4Text);
			if (textView != null) {
				textView.setText(featureTexts[3]);
				labelStyler.applyTo(textView);
			}
		}
		if (featureTexts.length < 3) {
			ViewGroup group = (ViewGroup) findViewById(IdResources.proFeature3Layout);
			View divider = findViewById(IdResources.proFeature3Divider);
			group.setVisibility(View.GONE);
			divider.setVisibility(View.GONE);
		} else {
			TextFitTextView textView = (TextFitTextView) findViewById(IdResources.proFeature3Text);
			textView.setText(featureTexts[2]);
			labelStyler.applyTo(textView);
		}
		if (featureTexts.length < 2) {
			ViewGroup group = (ViewGroup) findViewById(IdResources.proFeature2Layout);
			View divider = findViewById(IdResources.proFeature2Divider);
			group.setVisibility(View.GONE);
			divider.setVisibility(View.GONE);
		} else {
			TextFitTextView textView = (TextFitTextView) findViewById(IdResources.proFeature2Text);
			textView.setText(featureTexts[1]);
			labelStyler.applyTo(textView);
		}
		if (featureTexts.length < 1) {
			ViewGroup group = (ViewGroup) findViewById(IdResources.proFeature1Layout);
			View divider = findViewById(IdResources.proFeature1Divider);
			group.setVisibility(View.GONE);
			divider.setVisibility(View.GONE);
		} else {
			TextFitTextView textView = (TextFitTextView) findViewById(IdResources.proFeature1Text);
			textView.setText(featureTexts[0]);
			labelStyler.applyTo(textView);
		}
	}

	protected boolean setupVideo() {
		try {
			// The video is the raw resource menu_pro_video in the app's own package.
			promoVideo
					.setVideoPath("android.resource://" + getContext().getApplicationInfo().packageName + "/raw/menu_pro_video");
			promoVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {

				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					// Returning true marks the error as handled, so the VideoView shows no error
					// dialog of its own.
					return true;
				}
			});
			promoVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					// Seeking to the start and playing again on completion makes the video loop.
					promoVideo.seekTo(0);
					promoVideo.start();
				}
			});

			return true;
		} catch (Exception e) {
			Log.e("ProDialog", "Playing video has failed", e);
			return false;
		}
	}

	public boolean isShowPurchaseButton() {
		return showPurchaseButton;
	}

	public boolean isDetailsVisible() {
		return detailsPanel != null && detailsPanel.getVisibility() == View.VISIBLE;
	}

	protected boolean isPortrait() {
		return getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	/**
	 * Playback errors are swallowed. The promo refresh afterwards restarts the countdown that
	 * stopVideo cancelled.
	 */
	public void startVideo() {
		if (promoVideo != null) {
			try {
				promoVideo.start();
			} catch (Throwable t) {
				// ignore error
			}
		}
		updatePromoUi();
	}

	public void stopVideo() {
		if (promoVideo != null) {
			promoVideo.stopPlayback();
		}
		if (countdownTimer != null) {
			countdownTimer.cancel();
		}
	}

	@Override
	public void onBackPressed() {
		// Back from the details panel returns to the main panel instead of closing the dialog.
		if (isDetailsVisible()) {
			showMain();
		} else {
			super.onBackPressed();
			notifyDismissed();
		}
	}

	protected void notifyDismissed() {
		if (listener != null) {
			listener.onDismissed(this);
		}
	}

	protected void showDetails() {
		detailsPanel.setVisibility(View.VISIBLE);
		// INVISIBLE rather than GONE keeps the hidden panel's layout space.
		mainPanel.setVisibility(View.INVISIBLE);
	}

	protected void showMain() {
		detailsPanel.setVisibility(View.INVISIBLE);
		mainPanel.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both this layout and any subclass layout must supply every id looked up below.
		setContentView(getLayoutId());

		mainPanel = (ViewGroup) findViewById(IdResources.proMainPanel);
		detailsPanel = (ViewGroup) findViewById(IdResources.proDetailsPanel);

		View closeButton = findViewById(IdResources.proCloseButton);
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
				notifyDismissed();
			}
		});

		headerText = (TextView) findViewById(IdResources.proHeaderText);
		headerText.setMaxLines(1);
		headerText.setText(headerText.getText().toString().toUpperCase(Locale.getDefault()));
		headerText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onHeaderClick(ProDialog.this);
				}
			}
		});
		// Hides the header for full-version users.
		updateHeaderVisibility();

		promoVideo = (VideoView) findViewById(IdResources.proVideo);
		setupVideo();

		promoPanel = (ViewGroup) findViewById(IdResources.proPromoPanel);
		counterPanel = (ViewGroup) findViewById(IdResources.proCounterPanel);
		countdownText = (TextView) findViewById(IdResources.proCountdownText);
		priceButton = (TextFitButton) findViewById(IdResources.proPriceButton);
		// Uses whatever subscription type was set before the dialog was shown; setSubscriptionType
		// after creation runs this again.
		updatePromoUi();

		setupFeatureTexts();

		subscribeButton = (TextFitTextView) findViewById(IdResources.proSubscribeButton);
		subscribeButton.setMaxLines(2);
		// Only a bitmap background is replaced with a copy rounded to 10 dp; other drawable types
		// are left as they are.
		Drawable drawable = subscribeButton.getBackground();
		if (drawable instanceof BitmapDrawable) {
			RoundedBitmapDrawable rounded = RoundedBitmapDrawableFactory
					.create(getContext().getResources(), ((BitmapDrawable) drawable).getBitmap());
			rounded.setCornerRadius(Util.pxFromDp(getContext(), 10.0f));
			subscribeButton.setBackground(rounded);
		}

		setupSubscribeButton();

		dismissButton = (TextFitButton) findViewById(IdResources.proDismissButton);
		dismissButton.setMaxLines(2);
		dismissButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ProDialog.this.dismiss();
				notifyDismissed();
			}
		});

		setupPurchaseButton();

		learnMoreText = (TextFitTextView) findViewById(IdResources.proLearnMoreText);
		learnMoreText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDetails();
			}
		});

		setupDetailsText();

		View backButton = findViewById(IdResources.proDetailsBackButton);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showMain();
			}
		});

		TextView detailsText = (TextView) findViewById(IdResources.proDetailsText);
		// The size is a share of screen height in pixels: 2.5% in portrait and 4% in landscape;
		// e.g. a 1920 px height gives 48 px.
		float detailsTextSize = 0.025f;
		if (!isPortrait()) {
			detailsTextSize *= 1.6f;
		}
		detailsText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getContext().getResources().getDisplayMetrics().heightPixels * detailsTextSize);
		detailsText.setText(getContext().getString(StringResources.proDetails1) + "\n\n"
				+ getContext().getString(StringResources.proDetails2) + "\n\n"
				+ getContext().getString(StringResources.proDetails3, ((userEmail == null) ? "" : userEmail)) + "\n\n"
				+ getContext().getString(StringResources.proDetails4) + "\n\n"
				+ getContext().getString(StringResources.proDetails5));

		if (startOnDetails) {
			showDetails();
			startOnDetails = false;
		} else {
			showMain();
		}
	}

	@Override
	protected void onStart() {
		// The video starts before the superclass onStart; onStop likewise stops it before its
		// superclass call.
		startVideo();
		super.onStart();
	}

	@Override
	protected void onStop() {
		stopVideo();
		super.onStop();
	}

	/**
	 * The learn-more text comes from HTML resources: a fixed text for full-version users,
	 * otherwise a text formatted with the email.
	 */
	protected void setupDetailsText() {
		if (learnMoreText != null) {
			if (UsageStore.isFullVersion(getContext())) {
				String details = getContext().getResources().getString(StringResources.proLearnMoreFullVersion);
				learnMoreText.setText(Html.fromHtml(details));
			} else {
				String email = (TextUtils.isEmpty(userEmail) ? "" : userEmail);
				learnMoreText.setText(Html.fromHtml(getContext().getResources().getString(StringResources.proLearnMore, email)));
			}
		}
	}

	protected void updatePromoUi() {
		// Show promo ui
		if (promoPanel != null) {
			// Only the two promo types show the panel. The countdown runs only for users without
			// the full version, and the counter panel shows only while it runs.
			boolean promo = subscriptionType == VideoLibraryApp.SubscriptionType.PROMO;
			boolean newUserPromo = subscriptionType == VideoLibraryApp.SubscriptionType.NEW_USER_PROMO;
			promoPanel.setVisibility((promo || newUserPromo) ? View.VISIBLE : View.INVISIBLE);
			if (countdownTimer != null) {
				countdownTimer.cancel();
			}
			boolean showCounter = false;
			if (promo) {
				if (!UsageStore.isFullVersion(getContext())) {
					// Push promos take their countdown from PushMessageHandler; the new-user promo
					// counts down to the end time stored in UsageStore.
					countdownTimer = PushMessageHandler.startCountdown(getContext(), countdownText);
					showCounter = true;
				}
				Integer discount = PushMessageHandler.getDiscountPercent(getContext(),
						UsageStore.getSubscriptionPriceMicros(getContext()),
						UsageStore.getPromoSubscriptionPriceMicros(getContext()));
				// When no discount can be computed from the two prices, a fixed 50 is shown for a
				// push promo.
				if (discount == null) {
					discount = 50;
				}
				priceButton.setText(String.valueOf(discount));
			} else if (newUserPromo) {
				if (!UsageStore.isFullVersion(getContext())) {
					countdownTimer = NewUserPromoHelper.startPromoCountdown(getContext(), countdownText);
					showCounter = true;
				}

				Integer discount = PushMessageHandler.getDiscountPercent(getContext(),
						UsageStore.getSubscriptionPriceMicros(getContext()),
						UsageStore.getNewUserPromoSubscriptionPriceMicros(getContext()));
				if (discount == null) {
					// For the new-user promo the fallback discount is 20.
					discount = 20;
				}
				priceButton.setText(String.valueOf(discount));
			}
			if (counterPanel != null) {
				counterPanel.setVisibility(showCounter ? View.VISIBLE : View.INVISIBLE);
			}
		}

	}

	protected void updateHeaderVisibility() {
		// Update header visibility
		if (headerText != null) {
			headerText.setVisibility(UsageStore.isFullVersion(getContext()) ? View.INVISIBLE : View.VISIBLE);
		}
	}

	/**
	 * Shows the dismiss button and its spacer only when showPurchaseButton is set and the user
	 * lacks the full version; otherwise both are GONE. The spacer is not null-checked.
	 */
	protected void setupPurchaseButton() {
		// Update purchase button
		if (dismissButton != null) {
			int visibility = showPurchaseButton && !UsageStore.isFullVersion(getContext()) ? View.VISIBLE : View.GONE;
			View dismissButtonSpace = findViewById(IdResources.proDismissButtonSpace);
			dismissButtonSpace.setVisibility(visibility);
			dismissButton.setVisibility(visibility);
		}
	}

	protected void setupSubscribeButton() {
		if (subscribeButton != null) {
			// Full-version users get a manage action. Others get a buy action, labelled subscribe
			// once the free trial is used and start-free-trial before that.
			if (UsageStore.isFullVersion(getContext())) {
				subscribeButton.setText(StringResources.proManageSubscription);
				Util.setOnMultiClickProtectedListener(subscribeButton, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.onManageClick(ProDialog.this);
						}
					}
				}, CLICK_DELAY_MS);
			} else {
				subscribeButton.setText(UsageStore.isSubscriptionFreeTrialUsed(getContext()) ? StringResources.proSubscribe
						: StringResources.proStartFreeTrial);
				Util.setOnMultiClickProtectedListener(subscribeButton, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.onBuyClick(ProDialog.this);
						}
					}
				}, CLICK_DELAY_MS);
			}
		}
	}

	/**
	 * Callbacks for header taps, every kind of dismissal, and the buy and manage actions.
	 */
	public static interface ProDialogListener {

		public void onHeaderClick(ProDialog dialog);

		public void onDismissed(ProDialog dialog);

		public void onBuyClick(ProDialog dialog);

		public void onManageClick(ProDialog dialog);
	}

	public void setListener(ProDialogListener listener) {
		this.listener = listener;
	}

	/**
	 * Before onCreate the promo panel is null, so the value is only stored until creation.
	 */
	public void setSubscriptionType(VideoLibraryApp.SubscriptionType subscriptionType) {
		this.subscriptionType = subscriptionType;
		updatePromoUi();
	}

	/**
	 * Re-applies every view that depends on full-version or subscription state, e.g. after a
	 * purchase.
	 */
	protected void refreshViews(boolean lastVideoState, boolean keepScrollState) {
		updateHeaderVisibility();
		setupDetailsText();
		setupSubscribeButton();
		setupPurchaseButton();
		updatePromoUi();
	}
}
