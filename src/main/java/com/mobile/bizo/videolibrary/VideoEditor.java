/*
 * Runs the app's start screen. It builds rows of menu tiles sized from screen proportions, walks
 * the user through age, consent and launch-ad prompts, and turns a picked, captured or autoloaded
 * video into an editor launch. A chosen URI goes through copyVideoFromUri into a background copy
 * task. The task's result and an optional interstitial meet under copyLock, and whichever finishes
 * last calls startCopyToEditor or onCopyFailed. The static pendingCopyRequest and the saved-state
 * bundle carry an unfinished copy across activity recreation. Purchase and subscription callbacks
 * refresh the promo tile, pro badge and ad views, and rebuild the menu row when a tile's
 * visibility changes.
 */
package com.mobile.bizo.videolibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.android.vending.billing.util.Inventory;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.mobile.bizo.ads.AbstractAdManager;
import com.mobile.bizo.ads.AdHelper;
import com.mobile.bizo.ads.AdManager;
import com.mobile.bizo.ads.AdsWindowActivity;
import com.mobile.bizo.ads.EventLoggingAdCallback;
import com.mobile.bizo.ads.IAdManager;
import com.mobile.bizo.adbutton.AdButtonData;
import com.mobile.bizo.common.AppData;
import com.mobile.bizo.common.AppLibraryActivity;
import com.mobile.bizo.common.FirebaseHelper;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.NetHelper;
import com.mobile.bizo.common.Util;
import com.mobile.bizo.content.ContentHelper;
import com.mobile.bizo.key.KeyTask;
import com.mobile.bizo.key.KeyTaskListener;
import com.mobile.bizo.key.KeyTaskManager;
import com.mobile.bizo.key.KeyTaskResult;
import com.mobile.bizo.moreapps.MoreAppsActivity;
import com.mobile.bizo.rating.OnRateListener;
import com.mobile.bizo.widget.LabelStyler;
import com.mobile.bizo.widget.TextFitButton;
import com.mobile.bizo.widget.TextFitTextView;
import com.mobile.bizo.widget.TextFitter;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MetaData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.acra.util.Installation;

public class VideoEditor extends BaseMusicActivity {
	/**
	 * Request codes told apart in onActivityResult. Pick and capture results are parked in
	 * pendingResultIntent for onResume. The editor's return clears copy state and may show a pro
	 * prompt.
	 */
	protected static final int REQUEST_CODE_CHOOSE_VIDEO = 1234;
	protected static final int REQUEST_CODE_CAPTURE_VIDEO = 1235;
	protected static final int REQUEST_CODE_EDITOR = 1236;

	/**
	 * Ids built by onCreateDialog; any other id falls through to the superclass.
	 */
	protected static final int DIALOG_VIDEO_SOURCE = 739323;
	protected static final int DIALOG_CAPTURE_CONFIRM = 739324;
	protected static final int DIALOG_INVITE = 739325;
	protected static final int DIALOG_EXAMPLE_VIDEOS = 9232;

	protected static final int PERMISSION_REQUEST_CODE = 100;

	/**
	 * Scale given to promo tiles and to preview tiles built with videoScale true. Plain tiles
	 * instead lose height through top and bottom margins derived from this factor.
	 */
	protected static final float ZOOM_FACTOR = 1.2f;

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate to resume a copy that
	 * finished during recreation.
	 */
	protected static final String SAVED_COPY_RESULT_KEY = "copyResultSave";
	protected static final String INTERSTITIAL_SHOWING_KEY = "interstitialShowing";

	/**
	 * Static so a copy still running when this instance is destroyed can pass to the next one.
	 * Cleared when a copy result arrives and when the editor returns.
	 */
	protected static KeyTask pendingCopyRequest;
	/**
	 * Static flag set when the video source dialog opens. It is cleared when the editor starts, a
	 * pick is cancelled, no data comes back or the copy fails. While it is set,
	 * isFullscreenAdAllowed returns false.
	 */
	public static boolean videoPickInProgress;

	/**
	 * Intent extras read in onCreate on a fresh start only, copied into UsageStore and then
	 * removed from the intent.
	 */
	public static final String AUTOLOAD_VIDEO_URI_EXTRA = "autoloadVideoUri";
	public static final String AUTOLOAD_EXAMPLE_ID_EXTRA = "autoloadExampleVideoId";
	public static final String AUTOLOAD_PAGE_EXTRA = "autoloadPage";
	public static final String AUTOLOAD_PRO_BUY_EXTRA = "autoloadProBuy";
	/**
	 * The pro-buy extra counts only when it equals this exact string; any other value is ignored.
	 */
	public static final String AUTOLOAD_PRO_BUY_VALUE = "1";

	/**
	 * Guards the handoff between the copy-task listener and the interstitial's close callback.
	 * Exactly one of them then acts on copyResult or copyFailed, even when they arrive on
	 * different threads.
	 */
	protected final Object copyLock = new Object();

	protected KeyTaskManager copyTaskRunner;
	protected VideoSourceResolver videoSourceResolver;

	/**
	 * Holds a finished copy while an interstitial is on screen. It is also saved into the instance
	 * state so a recreated activity can launch the editor with it.
	 */
	protected CopyVideoTask.CopyVideoResult copyResult;
	/**
	 * Set when the copy fails while an interstitial is showing; onAdClosed then reports the
	 * failure once the ad is gone.
	 */
	protected boolean copyFailed;
	protected ViewGroup bannerContainer;

	protected boolean userRatedHigh;
	protected AdManager splashAdManager;
	/**
	 * Marks that startup prompts are done and the launch ad may run; checkPendingPrompts clears it
	 * after one attempt.
	 */
	protected boolean startupAdPending;
	/**
	 * True from startEditor until the editor's result arrives. onStop uses it to set stopPending,
	 * and onActivityResult uses it to keep videoSourceDialogShown.
	 */
	protected boolean editorLaunched;
	/**
	 * True while an interstitial opened by copyVideoFromUri is on screen; copy results arriving
	 * meanwhile are parked instead of acted on.
	 */
	protected boolean interstitialShowing;
	protected boolean videoSourceDialogShown;

	protected View promoView;
	protected ViewGroup promoBox;
	protected ViewGroup promoLabelGroup;
	protected TextView promoCountdownView;
	protected TextFitButton promoValueButton;
	protected TextView proBadge;

	protected ViewGroup menuContainer;
	protected ViewGroup rateMenuItem;
	protected ViewGroup proMenuItem;
	protected ViewGroup miscMenuItem;
	protected ViewGroup facebookMenuItem;
	protected ViewGroup instagramMenuItem;
	protected View randomAdButton;
	protected View randomAdContainer;
	protected View galleryMenuItem;

	protected AdButtonData randomAppAdData;

	protected ImageView adPointerImage;
	protected ImageView inviteArrowImage;
	protected TextFitTextView adLabel;
	protected TextFitTextView inviteLabel;

	protected View loadingOverlay;
	protected AlertDialog exampleVideosDialog;
	protected AlertDialog adLoadingDialog;

	protected VideoView previewVideo;

	protected LayoutInflater inflater;
	protected LinearLayout menuRow;
	protected LinearLayout adBannerRow;

	protected View toggleButton;
	protected Intent pendingResultIntent;

	protected CountDownTimer promoTimer;

	/**
	 * Starts empty and is replaced in startAdsSession. Lifecycle forwarding, the Unity init
	 * callback and the interstitial lookup iterate whichever list is current at that moment.
	 */
	protected List<AbstractAdManager> adManagers = new ArrayList<>();

	/**
	 * Attaches a new users-content helper only when the app enables that feature.
	 */
	private void loadUsersContent() {
		if (getVideoApp().isUsersContentEnabled()) {
			UsersContentHelper usersContentHelper = new UsersContentHelper();
			usersContentHelper.attach(this);
		}
	}

	/**
	 * The app's ContentHelper may be null, in which case nothing is attached.
	 */
	private void loadContent() {
		ContentHelper contentHelper = getVideoApp().getContentHelper();
		if (contentHelper != null) {
			contentHelper.attach(this);
		}
	}

	protected int getLayoutId() {
		return R.layout.video_editor;
	}

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * Sizes the top menu container from how many items it shows. Each visible item adds the same
	 * weight and the total is capped, so a few items take a proportional share and many items
	 * saturate.
	 */
	protected void layoutMenuButtons() {
		menuContainer = (ViewGroup) findViewById(R.id.menuContainer);

		LabelStyler labelStyler = new LabelStyler();

		// Counts only items made visible below. The pro item always counts; upgrade and info count
		// only when their view exists, and rate, Facebook and Instagram only when their config
		// enables them.
		int buttonCount = 0;

		ViewGroup upgradeButton = setupMenuItem(R.id.upgradeButton, R.drawable.upgrade_icon, R.string.menuUpgrade, labelStyler);
		if (upgradeButton != null) {
			upgradeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openProPurchase();
				}
			});
			upgradeButton.setVisibility(View.VISIBLE);
			buttonCount++;
		}

		// The layout must contain rateButton, proButton, facebookButton and instagramButton, since
		// these results are used directly; only the upgrade and info items may be absent.
		rateMenuItem = setupMenuItem(R.id.rateButton, R.drawable.starred_icon, R.string.menuRate, labelStyler);
		rateMenuItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleRateListener(true);
			}
		});

		if (getVideoApp().isExtraMenuButtonsEnabled()) {
			rateMenuItem.setVisibility(View.VISIBLE);
			buttonCount++;
		} else {
			rateMenuItem.setVisibility(View.GONE);
		}

		proMenuItem = setupMenuItem(R.id.proButton, R.drawable.pirate_icon, R.string.menuPro, labelStyler);
		proMenuItem.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openProPurchase();
			}
		});
		buttonCount++;

		ViewGroup infoMenuItem = setupMenuItem(R.id.infoButton, R.drawable.info_icon, R.string.menuInfo, labelStyler);
		if (infoMenuItem != null) {
			infoMenuItem.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					openAboutForInfo(false);
				}
			});
			infoMenuItem.setVisibility(View.VISIBLE);
			buttonCount++;
		}

		// A null page id hides the item. The click listener is attached either way but cannot fire
		// while the item is gone.
		final String facebookPageId = getVideoApp().getFacebookPageId();
		facebookMenuItem = setupMenuItem(R.id.facebookButton, R.drawable.facebook_icon, R.string.menuFacebook, labelStyler);
		facebookMenuItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NetHelper.showPage(VideoEditor.this, NetHelper.getOpenFacebookAddress(VideoEditor.this, facebookPageId));
			}
		});

		if (facebookPageId != null) {
			facebookMenuItem.setVisibility(View.VISIBLE);
			buttonCount++;
		} else {
			facebookMenuItem.setVisibility(View.GONE);
		}

		final String instagramProfileName = getVideoApp().getInstagramProfileName();
		instagramMenuItem = setupMenuItem(R.id.instagramButton, R.drawable.instagram_icon, R.string.menuInstagram, labelStyler);
		instagramMenuItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NetHelper.showPage(VideoEditor.this, NetHelper.getOpenInstagramProfileAddress(VideoEditor.this, instagramProfileName));
			}
		});

		if (instagramProfileName != null) {
			instagramMenuItem.setVisibility(View.VISIBLE);
			buttonCount++;
		} else {
			instagramMenuItem.setVisibility(View.GONE);
		}

		// The menu's parent sits inside a LinearLayout with a weight sum. Its share of that sum
		// times the screen height gives the row height in pixels.
		View spacer = (View) menuContainer.getParent();
		Point screenSize = getScreenSize();
		int menuRowHeight = (int) (((LinearLayout.LayoutParams) spacer.getLayoutParams()).weight / ((LinearLayout) spacer.getParent()).getWeightSum() * screenSize.y);
		// Per-item weight on a 1000 scale. With parent weight 1 of sum 10 on a 1080x1920 screen,
		// the row is 192 px, so the weight is 192 * 2.5 / 1080 * 1000 ≈ 444.
		float weight = menuRowHeight * 2.5f / screenSize.x * 1000;

		LinearLayout.LayoutParams menuParams = (LinearLayout.LayoutParams) menuContainer.getLayoutParams();
		// With three visible items that example gives about 1333, so the cap of 920 applies; one
		// item keeps 444.
		menuParams.weight = Math.min(weight * buttonCount, 920);
		menuContainer.setLayoutParams(menuParams);
	}

	/**
	 * Returns null when the id is absent from the layout, letting callers skip optional items.
	 * Otherwise it sets the icon, the optional styling and a caption upper-cased in the default
	 * locale.
	 */
	protected ViewGroup setupMenuItem(int menuItemId, int iconResId, int textResId, LabelStyler labelStyler) {
		ViewGroup menuItem = (ViewGroup) findViewById(menuItemId);
		if (menuItem == null) return null;
		ImageView iconImage = (ImageView) menuItem.findViewById(R.id.styledButtonIcon);
		TextFitTextView label = (TextFitTextView) menuItem.findViewById(R.id.styledButtonLabel);

		iconImage.setImageResource(iconResId);

		if (labelStyler != null) {
			labelStyler.applyTo(label);
		}

		String caption = getString(textResId);
		label.setText(caption.toUpperCase(Locale.getDefault()));

		return menuItem;
	}

	/**
	 * Appends a pro tile to menuRow that opens the purchase screen with more apps hidden.
	 */
	protected void setupProButton() {
		addMenuItemByResource(R.drawable.menu_icon_pro, R.string.menuPro)
			.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					openProPurchase();
				}
			});
	}

	/**
	 * Rebinds the random-app tile from the current ad-button data on every call; onStart and
	 * refreshMenu both call it, so newly downloaded data shows on the next start.
	 */
	protected void setupRandomAdView() {
		if (randomAdButton != null) {
			randomAppAdData = getVideoApp().getRandomAppAdButtonData();
			// Hidden until the ad buttons' config has brought an app to show.
			randomAdContainer.setVisibility(randomAppAdData != null ? View.VISIBLE : View.GONE);
			// Only a TextFitButton gets the icon, auto-fitted bold label and 50 max size; other
			// view types keep their inflated look.
			if (randomAppAdData != null && randomAdButton instanceof TextFitButton) {
				TextFitButton button = (TextFitButton) randomAdButton;
				RectF iconRect = getAdButtonIconRect();
				Bitmap icon = randomAppAdData.getIcon(this);
				button.setAutoSize(true);
				button.setIcon(icon, iconRect, Matrix.ScaleToFit.CENTER);
				button.setRelPadding(getAdButtonPadding());
				button.setTypeface(Typeface.DEFAULT_BOLD);
				button.setGravity(Gravity.CENTER);
				button.setText(randomAppAdData.getLabel(this, true));
				button.setMaxSize(50f);
				View clickTarget = randomAdContainer == null ? randomAdButton : randomAdContainer;
				clickTarget.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// An entry carrying app data opens the in-app ads window; otherwise its
						// raw address is opened as a page.
						AppData appData = randomAppAdData.getAppData();
						if (appData != null) {
							showAdsWindow(appData, true);
						} else {
							NetHelper.showPage(VideoEditor.this, randomAppAdData.getAddress());
						}
					}
				});
			}
		}
	}

	/**
	 * Creates the random-app tile with an icon and no label. Its inner label view becomes the
	 * button that setupRandomAdView fills in.
	 */
	protected void initRandomAdView() {
		randomAdContainer = addMenuItemByText(R.drawable.ic_random_ad_app, null);
		randomAdButton = randomAdContainer.findViewById(R.id.videoMenuLabel);
	}

	/**
	 * Wires the invite label and arrow to the invite dialog, upper-cases the label and sizes it to
	 * the arrow after the first layout pass.
	 */
	protected void setupInviteButton() {
		inviteLabel = (TextFitTextView) findViewById(R.id.inviteLabel);
		inviteLabel.setMaxLines(2);

		// make invite indicator (label) be always uppercase
		String invitePromoString = inviteLabel.getText().toString();
		inviteLabel.setText(invitePromoString.toUpperCase(Locale.getDefault()));

		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_INVITE);
			}
		};

		inviteLabel.setOnClickListener(clickListener);

		inviteArrowImage = (ImageView) findViewById(R.id.inviteArrowImage);
		inviteArrowImage.setOnClickListener(clickListener);

		// Runs after layout because view widths are zero before then. The listener removes itself,
		// so the resize happens once.
		inviteArrowImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				LinearLayout.LayoutParams inviteArrowParams = (LinearLayout.LayoutParams)inviteArrowImage.getLayoutParams();
				LinearLayout.LayoutParams inviteLabelParams = (LinearLayout.LayoutParams)inviteLabel.getLayoutParams();

				int arrowWidth = inviteArrowImage.getWidth();

				int dist = inviteArrowParams.leftMargin - inviteLabelParams.leftMargin;
				// Widens the label by twice the margin difference. For example, a 100 px arrow
				// with margins 30 and 10 gives 100 + 2 * 20 = 140 px, so the label reaches 20 px
				// past the arrow on each side.
				inviteLabelParams.width = arrowWidth + dist * 2;
				inviteLabel.setLayoutParams(inviteLabelParams);

				inviteArrowImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});

		// Visibility follows the invite feature flag, and the label copies the arrow's state so
		// both appear or vanish together.
		boolean isPromo = getVideoApp().isInviteEnabled();
		inviteArrowImage.setVisibility(isPromo ? View.VISIBLE : View.GONE);
		inviteLabel.setVisibility(inviteArrowImage.getVisibility());
	}

	/**
	 * Overrides setupInviteButton's listeners and visibility. Both views then open the purchase
	 * screen and are always shown, whatever the invite flag says.
	 */
	protected void setupInviteView() {
		setupInviteButton();

		View.OnClickListener openProListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openProPurchase();
			}
		};

		inviteLabel.setOnClickListener(openProListener);
		inviteArrowImage.setOnClickListener(openProListener);

		inviteLabel.setVisibility(View.VISIBLE);
		inviteArrowImage.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean isFullscreenAdAllowed() {
		// Fullscreen ads need the superclass permission and consent where the consent rule
		// applies. They are also blocked while a video pick is in progress, so no ad interrupts
		// choosing a video.
		boolean gdpr = !AppLibraryActivity.isGDPRRequired(this) || AppLibraryActivity.isGDPRAccepted(this);
		return super.isFullscreenAdAllowed() && gdpr && !VideoEditor.videoPickInProgress;
	}

	/**
	 * Builds the ad pointer label the same way as the invite label but from right margins. It then
	 * starts a bouncing pointer animation and finally hides both views.
	 */
	protected void setupAdLabel() {
		adLabel = (TextFitTextView) findViewById(R.id.adMenuItemLabel);
		adLabel.setMaxLines(2);
		adLabel.setText("AD: " + getString(R.string.menuInfo).toUpperCase(Locale.getDefault()));

		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openAboutForInfo(false);
			}
		};

		adLabel.setOnClickListener(clickListener);
		adPointerImage = (ImageView) findViewById(R.id.adArrowImage);
		adPointerImage.setOnClickListener(clickListener);
		adPointerImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				LinearLayout.LayoutParams adPointerParams = (LinearLayout.LayoutParams)adPointerImage.getLayoutParams();
				LinearLayout.LayoutParams adLabelParams = (LinearLayout.LayoutParams)adLabel.getLayoutParams();

				int pointerWidth = adPointerImage.getWidth();

				int dist = adPointerParams.rightMargin - adLabelParams.rightMargin;
				adLabelParams.width = pointerWidth + dist * 2;
				adLabel.setLayoutParams(adLabelParams);

				adPointerImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});

		// The bounce height is a fraction of screen height: 2.5% in portrait and 4% in landscape,
		// for example 48 px on a 1920 px tall portrait screen.
		float adPointerOffset = (isPortrait() ? 0.025f : 0.04f) * getResources().getDisplayMetrics().heightPixels;
		final TranslateAnimation slideAnimation = new TranslateAnimation(0, 0, 0, -adPointerOffset);

		slideAnimation.setInterpolator(this, android.R.anim.decelerate_interpolator);
		slideAnimation.setDuration(750);
		// One reversed repeat makes each run go up and back, 750 ms each way, after an initial 2 s
		// delay.
		slideAnimation.setRepeatCount(1);
		slideAnimation.setRepeatMode(TranslateAnimation.REVERSE);
		slideAnimation.setStartOffset(2000);

		slideAnimation.setAnimationListener(new Animation.AnimationListener() {

			// Counts finished runs. The first two ends reset the animation to start 3 s later with
			// no offset, so at most three bounces happen in all.
			int endCount = 0;

			@Override
			public void onAnimationEnd(Animation animation) {
				endCount++;
				if (endCount < 3) {
					slideAnimation.reset();
					slideAnimation.setStartOffset(0);
					slideAnimation.setStartTime(AnimationUtils.currentAnimationTimeMillis() + 3000);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				// Clears the start offset before the reverse half so it does not wait another 2 s.
				slideAnimation.setStartOffset(0);
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}

		});

		adPointerImage.startAnimation(slideAnimation);

		// Both views start invisible; hideAdLabel also cancels the animation just started on the
		// pointer.
		hideAdLabel();
	}

	/**
	 * Adds the promo tile and overlays a view holding the countdown, label group and discount
	 * value into its box, then syncs countdown and visibility.
	 */
	protected void setupPromoView() {
		promoView = addMenuItemByResource(R.drawable.ic_label_new_user_promo, R.string.menuPromo);
		promoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the pro dialog only when a purchase is available or a promo, new-user
				// promo or discount offer is active; otherwise the tap does nothing.
				if (isPurchaseAvailable() || UsageStore.isPromoSubscriptionActive(getApplicationContext()) || UsageStore.isNewUserPromoSubscriptionActive(getApplicationContext()) || UsageStore.isDiscountOfferActive(getApplicationContext())) {
					showProDialog();
				}
			}
		});

		promoBox = (ViewGroup) promoView.findViewById(R.id.promoBox);

		View promoText = inflater.inflate(R.layout.label_view_promo_text, promoBox, false);
		promoLabelGroup = (ViewGroup) promoText.findViewById(R.id.promoLabelGroup);
		promoCountdownView = (TextView) promoText.findViewById(R.id.promoCountdownView);
		promoValueButton = (TextFitButton) promoText.findViewById(R.id.promoButton);

		// -1 is MATCH_PARENT, so the overlay fills the box in both directions.
		promoBox.addView(promoText, -1, -1);
		updatePromoCountdown();
		updatePromoViewVisibility();
	}

	/**
	 * Shows the promo box only for the PROMO and NEW_USER_PROMO subscription types and starts the
	 * matching countdown. INVISIBLE rather than GONE keeps the box's space inside the tile.
	 */
	protected void updatePromoCountdown() {
		if (promoBox != null) {
			boolean showIndicator = true;
			boolean promoMode = subscriptionType == VideoLibraryApp.SubscriptionType.PROMO;
			boolean newUserPromoMode = subscriptionType == VideoLibraryApp.SubscriptionType.NEW_USER_PROMO;
			promoBox.setVisibility(promoMode || newUserPromoMode ? View.VISIBLE : View.INVISIBLE);
			// The previous timer is cancelled first, so repeated calls from onStart and billing
			// callbacks never leave two countdowns writing to the same view.
			if (promoTimer != null) {
				promoTimer.cancel();
			}

			if (promoMode) {
				// Full-version users still see the box and its value, but the countdown group is
				// hidden and no timer runs.
				if (!UsageStore.isFullVersion(this)) {
					promoTimer = PushMessageHandler.startCountdown(this, promoCountdownView);
				} else {
					showIndicator = false;
				}
				int defaultValue = 50;
				// The percent is computed from the regular subscription price and the promo price,
				// both in micros.
				Integer promoValue = PushMessageHandler.getDiscountPercent(this, UsageStore.getSubscriptionPriceMicros(this), UsageStore.getPromoSubscriptionPriceMicros(this));
				// getDiscountPercent may return null. The shown value then falls back to 50 for PROMO
				// and 20 for NEW_USER_PROMO.
				if (promoValue == null) promoValue = defaultValue;
				promoValueButton.setText(String.valueOf(promoValue));
			} else if (newUserPromoMode) {
				if (!UsageStore.isFullVersion(this)) {
					promoTimer = NewUserPromoHelper.startPromoCountdown(this, promoCountdownView);
				} else {
					showIndicator = false;
				}
				int defaultValue = 20;
				// Works the same way with the new-user promo price and a fallback of 20.
				Integer promoValue = PushMessageHandler.getDiscountPercent(this, UsageStore.getSubscriptionPriceMicros(this), UsageStore.getNewUserPromoSubscriptionPriceMicros(this));
				if (promoValue == null) promoValue = defaultValue;
				promoValueButton.setText(String.valueOf(promoValue));
			} else {
				showIndicator = false;
			}

			// promoLabelGroup stays null until setupPromoView has run.
			if (promoLabelGroup != null) {
				promoLabelGroup.setVisibility(showIndicator ? View.VISIBLE : View.INVISIBLE);
			}
		}
	}

	/**
	 * For full-version users, a visible random-app tile makes the whole menu row rebuild.
	 * refreshMenu then skips the tile when no purchase is available.
	 */
	protected void hideRandomAppAdIfPro() {
		if (UsageStore.isFullVersion(this)) {
			if (randomAdButton != null && randomAdButton.getVisibility() == View.VISIBLE) {
				randomAdButton.setVisibility(View.GONE);
				if (menuRow != null) {
					menuRow.removeAllViews();
					refreshMenu();
				}
			}
		}
	}

	/**
	 * Manual rating: passing true clears any rate listener before the dialog opens.
	 */
	protected void setupRateButton() {
		addMenuItemByResource(R.drawable.menu_icon_rate, R.string.menuRate)
			.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					toggleRateListener(true);
				}
			});
	}

	/**
	 * Decides the gallery tile's flag: with users content disabled it gets the enlarged promo
	 * sizing, with it enabled a plain size.
	 */
	protected boolean shouldShowUpsell() {
		return !getVideoApp().isUsersContentEnabled();
	}

	protected void setupGalleryButton() {
		galleryMenuItem = addMenuItemWithFlag(R.drawable.ic_thumbnail_capture, R.string.menuCapture, shouldShowUpsell());
		galleryMenuItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openGallery();
			}
		});
	}

	/**
	 * True only when both the gallery list and the files found by the migration listing are empty.
	 */
	protected boolean hasNoGalleryVideos() {
		return GalleryActivity.hasNoVideos(this) && StorageMigrationTask.listVideoFiles(this).isEmpty();
	}

	/**
	 * A RuntimeException during the check leaves the tile visible.
	 */
	protected void updateGalleryMenuVisibility() {
		int visibility = View.VISIBLE;
		if(galleryMenuItem != null) {
			try {
				visibility = !hasNoGalleryVideos() ? View.VISIBLE : View.GONE;
			} catch(RuntimeException e) {
			}
			galleryMenuItem.setVisibility(visibility);
		}
	}


	/**
	 * Appends tiles to menuRow in order: gallery, optional preview tile, random-app tile for free
	 * users, then the promo tile. It only adds, so callers that rebuild clear menuRow first.
	 */
	protected void refreshMenu() {
		setupGalleryButton();

		boolean freeUser = true;

		if (getVideoApp().isUsersContentEnabled()) {
			View previewTileBox = addPreviewTile(true);
			bindUsersContentClick(previewTileBox);
		}
		// If the purchase check throws, freeUser stays true. The code then logs whether both
		// preference file names can be opened, to help diagnose the failure.
		try {
			freeUser = isPurchaseAvailable();
		} catch(RuntimeException e) {
			boolean usagePreferencesTestOK;
			try {
				usagePreferencesTestOK = getSharedPreferences("UsagePreferences", Context.MODE_PRIVATE) != null;
			} catch(Throwable t) {
				usagePreferencesTestOK = false;
			}
			boolean prefixedUsagePreferencesTestOK;
			try {
				prefixedUsagePreferencesTestOK = getSharedPreferences(getPackageName() + ".UsagePreferences", Context.MODE_PRIVATE) != null;
			} catch(Throwable t) {
				prefixedUsagePreferencesTestOK = false;
			}
			getAppLogger().log(this.getClass().getSimpleName() + " isUnlockPossible RuntimeException. " +
					"Context.MODE_PRIVATE=" + Context.MODE_PRIVATE + " Context.MODE_WORLD_READABLE=" + Context.MODE_WORLD_READABLE + " " +
					"usagePrefsTestOK=" + usagePreferencesTestOK + " prefixedUsagePrefsTestOK=" + prefixedUsagePreferencesTestOK);
		}
		if(freeUser && getVideoApp().isExtraMenuButtonsEnabled()) {
			initRandomAdView();
			setupRandomAdView();
		}
		// Uses the same condition as updatePromoViewVisibility, so the promo tile is created only
		// when it would be shown.
		if (freeUser || UsageStore.isPromoSubscriptionActive(this) || UsageStore.isNewUserPromoSubscriptionActive(this) || UsageStore.isDiscountOfferActive(this)) {
			setupPromoView();
		}
	}

	protected Point getScreenSize() {
		return new Point(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
	}

	/**
	 * Refreshes every purchase-dependent view before super.onStart and restarts the preview video
	 * that onStop stopped.
	 */
	@Override
	protected void onStart() {
		setupRandomAdView();
		updatePromoViewVisibility();
		updateProBadgeVisibility();
		hideAdLabel();
		hideRandomAppAdIfPro();
		updateBannerVisibility();
		updateGalleryMenuVisibility();
		updateSubscriptionType();

		if (previewVideo != null) {
			previewVideo.start();
		}
		super.onStart();
	}

	/**
	 * After the purchase state is reset, refreshes the same views as onStart except banner and
	 * gallery.
	 */
	@Override
	protected void resetPurchaseState() {
		super.resetPurchaseState();
		updatePromoViewVisibility();
		updateProBadgeVisibility();
		hideAdLabel();
		hideRandomAppAdIfPro();
	}

	@Override
	protected void updateSubscriptionType() {
		super.updateSubscriptionType();
		updatePromoCountdown();
	}

	/**
	 * Acts only when both views exist. The pointer's running animation is cancelled so it stops
	 * moving while hidden.
	 */
	protected void hideAdLabel() {
		if (adLabel != null && adPointerImage != null) {
			adLabel.setVisibility(View.INVISIBLE);
			adPointerImage.setVisibility(View.INVISIBLE);

			Animation animation = adPointerImage.getAnimation();
			if (animation != null) {
				animation.cancel();
			}
		}
	}

	/**
	 * The page opens only when some activity can handle the view intent; otherwise the tap does
	 * nothing.
	 */
	protected void setupFacebookButton() {
		addMenuItemByResource(R.drawable.menu_icon_facebook, R.string.facebookLabel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("https://www.facebook.com/examplestudio");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				PackageManager packageManager = getPackageManager();
				List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
				if (activities.size() > 0) {
					openScreen(intent, false);
				}
			}
		});
	}

	protected String getPromoTitle() {
		return getString(R.string.promoString) + " " + getString(R.string.proVersionShortShape);
	}

	/**
	 * Rebuilds the menu only when the computed visibility differs from the current one. Repeated
	 * calls from onStart, resetPurchaseState and purchase results therefore leave the row alone
	 * when nothing changed.
	 */
	protected void updatePromoViewVisibility() {
		if (promoView != null) {
			int visibility = promoView.getVisibility();
			int newVisibility = View.GONE;
			if (isPurchaseAvailable() || UsageStore.isPromoSubscriptionActive(this) || UsageStore.isNewUserPromoSubscriptionActive(this) || UsageStore.isDiscountOfferActive(this)) {
				newVisibility = View.VISIBLE;
			}

			if (visibility != newVisibility) {
				promoView.setVisibility(newVisibility);
				if (menuRow != null) {
					menuRow.removeAllViews();
					refreshMenu();
				}
			}
		}
	}

	/**
	 * The badge shows only for full-version users; INVISIBLE keeps its layout space.
	 */
	protected void updateProBadgeVisibility() {
		if(proBadge != null) {
			proBadge.setVisibility(UsageStore.isFullVersion(this) ? View.VISIBLE : View.INVISIBLE);
		}
	}

	@Override
	protected void onStop() {
		// stopPending is set only for a stop caused by launching the editor.
		if (editorLaunched) {
			stopPending = true;
		}
		// Playback stops here and restarts in onStart; the promo timer is cancelled so it does not
		// tick while stopped.
		if (previewVideo != null) {
			previewVideo.stopPlayback();
		}

		if (promoTimer != null) {
			promoTimer.cancel();
		}

		super.onStop();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Theme and content view are set before super.onCreate, so the layout and bannerContainer
		// exist when the superclass starts.
		setTheme(R.style.AppTheme);
		setContentView(getLayoutId());
		bannerContainer = (ViewGroup) findViewById(R.id.bannerContainer);

		super.onCreate(savedInstanceState);
		getAppLogger().log(this.getClass().getSimpleName() + " onCreate, " +
				"autoloadProBuy=" + getIntent().getStringExtra(AUTOLOAD_PRO_BUY_EXTRA)
				+ ", autoloadVideoUri=" + getIntent().getParcelableExtra(AUTOLOAD_VIDEO_URI_EXTRA)
				+ ", autoloadExampleVideoId=" + getIntent().getStringExtra(AUTOLOAD_EXAMPLE_ID_EXTRA)
				+ ", autoloadPage=" + getIntent().getStringExtra(AUTOLOAD_PAGE_EXTRA));

		initDone = false;

		setBannerHidden(false);

		// Autoload values are stored in UsageStore only on a fresh start. tryAutoloadVideo and the
		// pending-prompt logic read them later, after consent is settled.
		Uri autoloadVideoUri = getIntent().getParcelableExtra(AUTOLOAD_VIDEO_URI_EXTRA);
		if (savedInstanceState == null && autoloadVideoUri != null) {
			UsageStore.setAutoloadVideoUri(this, autoloadVideoUri);
			// prevent future execution of autoload video in case of onCreate recreation
			getIntent().putExtra(AUTOLOAD_VIDEO_URI_EXTRA, (Parcelable) null);
		}
		String autoloadExampleId = getIntent().getStringExtra(AUTOLOAD_EXAMPLE_ID_EXTRA);
		if (savedInstanceState == null && autoloadExampleId != null) {
			UsageStore.setAutoloadExampleVideoId(this, autoloadExampleId);
			// prevent future execution of autoload id in case of onCreate recreation
			getIntent().putExtra(AUTOLOAD_EXAMPLE_ID_EXTRA, (String) null);
		}
		boolean autoloadProBuyExtra = AUTOLOAD_PRO_BUY_VALUE.equals(getIntent().getStringExtra(AUTOLOAD_PRO_BUY_EXTRA));
		if (savedInstanceState == null && autoloadProBuyExtra) {
			UsageStore.setAutoloadProBuyHandlingNeeded(this, autoloadProBuyExtra);
			// prevent future execution of autoload buy in case of onCreate recreation
			getIntent().putExtra(AUTOLOAD_PRO_BUY_EXTRA, (String) null);
		}
		String autoloadPage = getIntent().getStringExtra(AUTOLOAD_PAGE_EXTRA);
		if (savedInstanceState == null && !TextUtils.isEmpty(autoloadPage)) {
			UsageStore.setAutoloadPage(this, autoloadPage);
			// prevent future execution of autoload page in case of onCreate recreation
			getIntent().putExtra(AUTOLOAD_PAGE_EXTRA, (String) null);
		}

		// When this instance is not its task's root, finish is requested; the rest of onCreate
		// still runs.
		if (!isTaskRoot()) {
			finish();
		}

		// Session start and launch count happen only on a fresh start, so rotations do not count
		// as launches. The count's parity gates showPromoDialogIfDue.
		if (savedInstanceState == null) {
			getVideoApp().startSession();
			UsageStore.incrementAppLaunchCount(this);
		}

		getVideoApp().getAppSettings().setFirstRun(true);
		getVideoApp().getAppSettings().setPremium(UsageStore.isFullVersion(this));

		if (getVideoApp().isInviteEnabled()) {
			getVideoApp().getInviteHelper().handleInviteIntent(this, getIntent());
		}

		// Push and pro-autoload intents request the purchase flow only for users without the full
		// version. A promo notification may carry an example video id that is stored for
		// autoloading.
		if (savedInstanceState == null) {
			boolean autoloadProInPush = PushMessageHandler.isPushIntent(this, getIntent());
			if (autoloadProInPush && !UsageStore.isFullVersion(this)) {
				UsageStore.setAutoloadProBuyHandlingNeeded(this, autoloadProInPush);
			}

			updateSubscriptionType();

			boolean isProAutoloadIntent = AutoloadProDialogHelper.isAutoloadIntent(this, getIntent());
			if (isProAutoloadIntent && !UsageStore.isFullVersion(this)) {
				UsageStore.setAutoloadProBuyHandlingNeeded(this, true);
			}

			String exampleId = PromoNotificationHandler.getExampleIdFromIntent(this, getIntent());
			if (!TextUtils.isEmpty(exampleId)) {
				UsageStore.setAutoloadExampleVideoId(this, exampleId);
			}
		}

		// The resolver's callback autoloads only on a fresh start, so recreation never repeats an
		// autoload.
		videoSourceResolver = new VideoSourceResolver(this, new VideoSourceResolver.ResolveListener() {
			@Override
			public void onResolved(VideoSourceResolver resolver, Uri sourceVideoUri) {
				if (savedInstanceState == null) {
					tryAutoloadVideo();
				}
			}
		});

		// App lists, ad windows and ad-button configs are fetched in the background.
		// setupRandomAdView reads the ad-button data again on each onStart.
		MoreAppsActivity.downloadMoreAppsAsync(getApplication(), null);

		AdsWindowActivity.downloadAdsAsync(getApplication(), null);
		getVideoApp().getAdButtonsDownloader().downloadConfigurationAsync(null);

		// Unity is initialized only when a game id is configured. On success, consent is pushed
		// and any Unity manager already in adManagers starts loading; a failure is only logged.
		String unityGameId = getVideoApp().getUnityGameId();
		if (unityGameId != null) {
			UnityAds.initialize(this, unityGameId, false, new IUnityAdsInitializationListener() {
				@Override
				public void onInitializationComplete() {
					updateUnityConsent();

					if (adManagers != null) {
						for (IAdManager manager : adManagers) {
							if (manager instanceof UnityAdManager) {
								manager.loadAd();
							}
						}
					}
				}

				@Override
				public void onInitializationFailed(UnityAds.UnityAdsInitializationError unityAdsInitializationError, String s) {
					Log.e("test", "unity init failed with error=" + s);
				}
			});
		}

		// The empty listener makes the overlay swallow taps, so nothing under it responds while a
		// copy waits behind an interstitial.
		loadingOverlay = findViewById(R.id.loadingOverlay);
		loadingOverlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View v) {
				showVideoSourceDialog();
			}
		};

		// Either source view may be absent from the layout; each view that exists opens the video
		// source dialog.
		View videoSource = findViewById(R.id.videoSourceIcon);
		if (videoSource != null) {
			videoSource.setOnClickListener(listener);
		}

		View videoSourceBigText = findViewById(R.id.videoSourceBigText);
		if (videoSourceBigText != null) {
			videoSourceBigText.setOnClickListener(listener);
		}

		inflater = LayoutInflater.from(this);
		menuRow = (LinearLayout) findViewById(R.id.menuRow);

		// Order matters: layoutMenuButtons sizes the top menu, and refreshMenu needs inflater and
		// menuRow, which are set just above.
		getVideoApp().prepareMainMenu();
		layoutMenuButtons();
		refreshMenu();
		setupInviteView();

		// setupAdLabel ends by hiding its views, so the label is built here but not shown.
		setupAdLabel();

		proBadge = (TextView) findViewById(R.id.proBadge);

		updateProBadgeVisibility();

		adBannerRow = (LinearLayout) findViewById(R.id.adBannerRow);

		// Startup chain on a fresh start: age dialog first, then the consent dialog. Only when
		// neither is needed is the launch ad marked pending now; otherwise onUserAgeAcquired or
		// onGDPRAccepted reach onStartupComplete later.
		if (savedInstanceState == null) {
			if (!showUserAgeDialogIfNecessary()) {
				if (!showGDPRDialogIfNecessary()) {
					startupAdPending = true;
				}
			} else {
				getVideoApp().sendEvent("opened_UserAgeDialog");
			}
		}

		// Copy results are ignored once the activity is finishing. Under copyLock, a success
		// either parks the result for onAdClosed or starts the editor, and a failure sets
		// copyFailed or reports at once. onCopyResult runs afterwards for the analytics event.
		copyTaskRunner = new KeyTaskManager(this, new KeyTaskListener() {
			@Override
			public void onResult(KeyTaskResult result) {
				if (!isFinishing()) {
					pendingCopyRequest = null;
					if (result != null && result.isSuccess()) {
						final CopyVideoTask.CopyVideoResult copyVideoResult = (CopyVideoTask.CopyVideoResult) result.getData();
						synchronized (copyLock) {
							if (interstitialShowing) {
								copyResult = copyVideoResult;
							} else {
								startCopyToEditor(copyVideoResult.videoFile.getAbsolutePath(), copyVideoResult);
							}
						}
					} else {
						synchronized (copyLock) {
							if (interstitialShowing) {
								copyFailed = true;
							} else {
								onCopyFailed();
							}
						}
					}

					onCopyResult(result);
				}
			}

			@Override
			public void onCancelled() {
			}

			@Override
			public void onProgress(String progressDialogAppTitle, Integer progress) {
			}
		});

		// Reattaches a copy that a destroyed instance left running; null is passed when none is
		// pending.
		copyTaskRunner.attachTask(pendingCopyRequest);

		// After recreation, a saved copy result launches the editor right away unless an
		// interstitial was marked showing. When no launch happens, the upgrade dialog is restored
		// if the saved state asks for it.
		if (savedInstanceState != null) {
			copyResult = (CopyVideoTask.CopyVideoResult) savedInstanceState.getSerializable(SAVED_COPY_RESULT_KEY);

			interstitialShowing = savedInstanceState.getBoolean(INTERSTITIAL_SHOWING_KEY, false);

			if (copyResult != null && !interstitialShowing) {
				startCopyToEditor(copyResult.videoFile.getAbsolutePath(), copyResult);
			} else if (isUpgradeDialogRestoreNeeded(savedInstanceState)) {
				showUpgradeDialog(true);
			}
		}

		loadUsersContent();
		loadContent();

		onPresetsReady();
		// Deletes a leftover file from an earlier run when one exists; a null means nothing to
		// remove.
		File leftoverFile = StorageDirs.getLeftoverFile(this);
		if (leftoverFile != null) {
			leftoverFile.delete();
		}

		if (getVideoApp().getShortcutsData() != null) {
			ShortcutHelper.refresh(this);
		}

		logInstallInfo();

	}

	/**
	 * Sends the installer package and install source to Crashlytics and Analytics. Any Throwable
	 * is swallowed, so diagnostics never interrupt onCreate.
	 */
	protected void logInstallInfo() {
		try {
			// determine package used for installation
			String installerPackageName = getPackageManager().getInstallerPackageName(getPackageName());
			Log.i("VideoEditor", "installerPackageName=" + installerPackageName);
			if (getVideoApp().isFirebaseCrashlyticsEnabled()) {
				FirebaseCrashlytics.getInstance().setCustomKey("APPINFO_installerPackage", installerPackageName);
				FirebaseCrashlytics.getInstance().setCustomKey("APPINFO_installationId", Installation.id(this));
			}
			boolean installedFromGooglePlay = Util.isAppInstalledFromGooglePlay(this);
			FirebaseAnalytics.getInstance(this).logEvent(installedFromGooglePlay ? "installationMarket" : "installationNonMarket", null);
		} catch (Throwable t) {
			// ignore
		}
	}

	protected void addVoiceChangerMenuItem() {
		// Adds an unlabeled tile that opens a store listing through addLinkMenuItem.
		addLinkMenuItem(R.drawable.menu_icon_voice_changer, "", "market://details?id=com.mobile.bizo.videovoicechanger");
	}

	/**
	 * The link opens only when an activity resolves it; otherwise the tap does nothing.
	 */
	protected View addLinkMenuItem(int iconId, String label, final String link) {
		View item = addMenuItemByText(iconId, label);
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
				PackageManager packageManager = getPackageManager();
				List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
				if (activities.size() > 0) {
					startActivity(intent);
				}
			}
		});
		return item;
	}

	protected boolean showPromoDialogIfDue() {
		// Shows the upgrade dialog at most once, on an odd launch count while a purchase is
		// available. For example, count 3 gives 3 % 2 == 1, so the dialog opens and is marked
		// shown; count 4 skips it.
		if (isPurchaseAvailable() && UsageStore.getAppLaunchCount(this) % 2 == 1 && !UsageStore.isPromoDialogShown(this)) {
			showUpgradeDialog(false);
			UsageStore.setPromoDialogShown(this);
			return true;
		}
		return false;
	}

	protected CopyVideoTask createCopyTask(Uri videoInput, File targetFile) {
		// Copies the input URI into targetFile and shows the loading-video text as the task's
		// label.
		return new CopyVideoTask(VideoEditor.this, getString(R.string.loadingVideo), videoInput, targetFile);
	}

	/**
	 * Logs loaded_video only for results that carry copy data.
	 */
	protected void onCopyResult(KeyTaskResult copyTaskResult) {
		if (copyTaskResult != null && copyTaskResult.getData() instanceof CopyVideoTask.CopyVideoResult) {
			getVideoApp().sendEvent("loaded_video");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(SAVED_COPY_RESULT_KEY, copyResult);
		outState.putBoolean(INTERSTITIAL_SHOWING_KEY, interstitialShowing);
	}

	/**
	 * The granted and fallback paths run the same action, so the picker opens whether or not the
	 * permission is given. The chooser starts only when something resolves it; otherwise a toast
	 * explains.
	 */
	protected boolean requestPickVideo() {
		Runnable pickVideoAction = new Runnable() {
			@Override
			public void run() {
				Intent intent = Intent.createChooser(createPickVideoIntent(), getString(R.string.chooseSourceVideo));
				if (intent.resolveActivity(getPackageManager()) != null) {
					startActivityForResult(intent, REQUEST_CODE_CHOOSE_VIDEO);
				} else {
					Toast.makeText(VideoEditor.this, R.string.error_no_source_found, Toast.LENGTH_LONG).show();
				}
			}
		};

		return requestWriteExternalPermissionOrRun(pickVideoAction, pickVideoAction);
	}

	/**
	 * Builds an ACTION_GET_CONTENT intent typed with getVideoMimeType, so subclasses can narrow
	 * the accepted videos.
	 */
	protected Intent createPickVideoIntent() {
		Intent intent = new Intent();
		intent.setType(getVideoMimeType());
		intent.setAction(Intent.ACTION_GET_CONTENT);
		return intent;
	}

	protected String getVideoMimeType() {
		return "video/*";
	}

	/**
	 * Shows the new-example-videos dialog only while its pending flag is set and the new count is
	 * positive. The flag is cleared after showing, so it appears once.
	 */
	public boolean showExampleVideosDialogIfNeeded() {
		if(getVideoApp().isUsersContentEnabled()) {
			int newDataCount = ExampleVideosContentHelper.getNewVideosCount(this);
			if (ExampleVideosContentHelper.isNewVideosDialogPending(this) && newDataCount > 0) {
				showDialog(DIALOG_EXAMPLE_VIDEOS);
				ExampleVideosContentHelper.setNewVideosDialogPending(this, false);
				return true;
			}
		}
		return false;
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		if (id == DIALOG_VIDEO_SOURCE) {
			LayoutInflater inflater = getLayoutInflater();
			ViewGroup dialogLayout = (ViewGroup) inflater.inflate(R.layout.dialog_video_source, null);

			View button = dialogLayout.findViewById(R.id.captureVideoButton);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each choice starts its action and then dismisses the source dialog.
					onCaptureRequested();
					VideoEditor.this.dismissDialog(DIALOG_VIDEO_SOURCE);
				}
			});

			TextFitTextView captureLabel = (TextFitTextView) dialogLayout.findViewById(R.id.captureVideoText);
			captureLabel.setMaxLines(1);

			button = dialogLayout.findViewById(R.id.chooseVideoButton);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					requestPickVideo();
					VideoEditor.this.dismissDialog(DIALOG_VIDEO_SOURCE);
				}
			});

			TextFitTextView chooseLabel = (TextFitTextView) dialogLayout.findViewById(R.id.chooseVideoText);
			chooseLabel.setMaxLines(1);

			LabelStyler labelStyler = new LabelStyler();
			labelStyler.applyTo(captureLabel, chooseLabel);

			// The dialog is 90% of screen width in portrait and 60% in landscape, with height 0.6
			// of that width. For example, 1080 px wide in portrait gives 972 x 583.
			float dialogWidthRelSize = isPortrait() ? 0.9f : 0.6f;
			int dialogWidth = (int) (dialogWidthRelSize * getResources().getDisplayMetrics().widthPixels);
			Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(dialogLayout, new ViewGroup.LayoutParams(dialogWidth, (int) (dialogWidth * 0.6f)));

			return dialog;
		} else if (id == DIALOG_CAPTURE_CONFIRM) {
			// Opened from onCaptureRequested; the positive button starts video capture.
			return createConfirmDialog(DIALOG_CAPTURE_CONFIRM, getString(R.string.videoCaptureText), getPromoTitle(), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startVideoCapture();
				}
			}, false);
		} else if (id == 781293) {
			return new AlertDialog.Builder(this)
					.setTitle(R.string.age_restriction_title)
					.setMessage(R.string.age_restriction_message)
					.setPositiveButton(android.R.string.ok, null)
					.create();
		} else if (id == DIALOG_EXAMPLE_VIDEOS) {
			// The count is read when the dialog is built; because managed dialogs are reused,
			// later changes are not reflected.
			int newDataCount = ExampleVideosContentHelper.getNewVideosCount(this);
			String newDataCountText = String.format(Locale.getDefault(), getString(R.string.new_example_videos_details_xxx), newDataCount);
			exampleVideosDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.new_example_videos_title)
					.setMessage(getString(R.string.new_example_videos_besides_dialog_text) + "\n\n" + newDataCountText)
					.setPositiveButton(android.R.string.ok, null)
					.create();
			return exampleVideosDialog;
		} else if (id == DIALOG_INVITE) {
			// Passes whether the user lacks the full version; the runnable builds and shares an
			// invite link.
			return getVideoApp().getInviteHelper().createInviteDialog(
					this,
					!UsageStore.isFullVersion(this),
					new Runnable() {
						@Override
						public void run() {
							createInviteLink();
						}
					},
					null
			);
		}
		return super.onCreateDialog(id, args);
	}

	@Override
	protected void onDestroy() {
		// Ad managers are destroyed on every destroy, but the music player is released only when
		// the activity is finishing, not on recreation.
		for (AbstractAdManager adManager : adManagers) {
			if (adManager != null) {
				adManager.onDestroy();
			}
		}
		if (splashAdManager != null) {
			splashAdManager.onDestroy();
		}

		if (isFinishing()) {
			MusicManager.releasePlayer();
		}

		if (randomAdButton instanceof TextFitButton) {
			TextFitButton textFitButton = (TextFitButton) randomAdButton;
			textFitButton.setAutoSize(true);
		}

		if (copyTaskRunner != null) {
			// The request still held by the runner is kept in the static field before release, so
			// the next instance can resume it through copyTaskRunner.attachTask in onCreate.
			pendingCopyRequest = copyTaskRunner.getRequest();
			copyTaskRunner.release();
		}

		if (videoSourceResolver != null) {
			videoSourceResolver.release();
		}

		if (exampleVideosDialog != null) {
			// Dismiss errors, such as a window already gone, are swallowed.
			try {
				exampleVideosDialog.dismiss();
			} catch(Throwable throwable) {
			}
		}

		dismissAdLoadingDialog();

		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// On regaining focus, the fullscreen flag is re-applied at 0.5, 1.5, 2.5 and 4 s.
		if (hasFocus) {
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
			};
			getWindow().getDecorView().postDelayed(runnable, 500);
			getWindow().getDecorView().postDelayed(runnable, 1500);
			getWindow().getDecorView().postDelayed(runnable, 2500);
			getWindow().getDecorView().postDelayed(runnable, 4000);
		}
	}

	protected void startEditor(String sourceVideoFilepath, CopyVideoTask.CopyVideoResult copyVideoResult) {
		// Launches the frame chooser intent that the application builds.
		startEditor(((VideoLibraryApp) getApplication()).createFrameChooserIntent(), sourceVideoFilepath, copyVideoResult);
	}

	protected void startEditor(Intent intent, String sourceVideoFilepath, CopyVideoTask.CopyVideoResult copyVideoResult) {
		// Marks the editor as launched and ends the pick, which lets fullscreen ads run again.
		addEditorExtras(intent, sourceVideoFilepath, copyVideoResult);
		startForResult(intent, REQUEST_CODE_EDITOR, true);
		editorLaunched = true;
		videoPickInProgress = false;
	}

	protected Intent createGalleryIntent() {
		return new Intent(getApplicationContext(), GalleryActivity.class);
	}

	protected void addEditorExtras(Intent intent, String sourceVideoFilepath, CopyVideoTask.CopyVideoResult copyResult) {
		// CLEAR_TOP closes any activities above the target if it already runs in this task. The
		// extras pass the copy's path, original path, duration, size and rotation.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("source_video_filepath", sourceVideoFilepath);
		intent.putExtra("org_source_video_filepath", copyResult.orgPath);
		intent.putExtra("video_duration_ms", copyResult.durationMs);
		intent.putExtra("video_width", copyResult.resolutionX);
		intent.putExtra("video_height", copyResult.resolutionY);
		intent.putExtra("video_rotation", copyResult.rotation);
	}

	protected void openGallery() {
		openScreen(createGalleryIntent(), true);
	}

	/**
	 * Can be called with no dialog or one already dismissed; errors are swallowed.
	 */
	protected void dismissAdLoadingDialog() {
		if (adLoadingDialog != null) {
			try {
				adLoadingDialog.dismiss();
			} catch(Throwable throwable) {}
		}
	}

	protected ProgressDialog createProgressDialog() {
		// A spinner that cannot be cancelled by back or by outside taps, so it stays until the
		// launch ad's loading completes.
		ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage(getString(R.string.common_loading_text));

		return progressDialog;
	}

	@Override
	protected void initAdmob() {
		boolean initBeforeInitCall = BaseActivity.admobInitStatus == BaseActivity.AdmobInitStatus.NOT_INITIALIZED;
		super.initAdmob();
		if(initBeforeInitCall && (BaseActivity.admobInitStatus == BaseActivity.AdmobInitStatus.INIT_IN_PROGRESS || BaseActivity.admobInitStatus == BaseActivity.AdmobInitStatus.INIT_DONE)) {
			AppLovinSdk.initializeSdk(getApplicationContext());
			setAppLovinConsent();
		}
	}

	protected void setAppLovinConsent() {
		Context context = getApplicationContext();
		// Consent is true when the consent rule does not apply or the user accepted it.
		boolean hasConsent = !AppLibraryActivity.isGDPRRequired(context) || AppLibraryActivity.isGDPRAccepted(context);
		AppLovinPrivacySettings.setHasUserConsent(hasConsent, context);
	}

	protected void onStartupComplete() {
		// Reached after the age and consent prompts. It marks the launch ad pending, lets
		// checkPendingPrompts run it or an autoload, and pushes consent to both ad SDKs.
		startupAdPending = true;
		checkPendingPrompts();
		setAppLovinConsent();
		updateUnityConsent();
	}

	protected void openAboutForInfo(boolean showInfo) {
		openAboutScreen(showInfo, false);
	}

	protected void openProPurchase() {
		openAboutScreen(true, true);
	}

	protected void onCaptureRequested() {
		// The confirmation dialog is only shown while its "don't show again" box was never checked.
		// Otherwise capture starts at once.
		if (isDialogPreferenceEnabled(DIALOG_CAPTURE_CONFIRM)) {
			showDialog(DIALOG_CAPTURE_CONFIRM);
		} else {
			startVideoCapture();
		}
	}

	protected void openAboutScreen(boolean showInfo, boolean hideMoreApps) {
		Intent intent = createAboutIntent();
		intent.putExtra("showInfo", showInfo);
		// More apps are offered only to non-full users and only when the caller does not hide
		// them; openProPurchase hides them, openAboutForInfo does not.
		intent.putExtra("showMoreApps", !UsageStore.isFullVersion(this) && !hideMoreApps);
		openScreen(intent, true);
	}

	protected Intent createAboutIntent() {
		return new Intent(this, AboutActivity.class);
	}

	protected boolean startVideoCapture() {
		// Returns false after a toast when no app handles the capture intent.
		Intent intent = createCaptureIntent();
		if (intent.resolveActivity(getPackageManager()) != null) {
			startActivityForResult(intent, REQUEST_CODE_CAPTURE_VIDEO);
			return true;
		}
		return showNoCaptureAppToast();
	}

	protected boolean showNoCaptureAppToast() {
		Toast.makeText(this, R.string.noCaptureAppInstalled, Toast.LENGTH_LONG).show();
		return false;
	}

	protected void showVideoSourceDialog() {
		// Flags the pick as in progress, which blocks fullscreen ads through
		// isFullscreenAdAllowed. It then preloads every AdManager interstitial so one may be ready
		// when the copy starts.
		videoSourceDialogShown = true;
		videoPickInProgress = true;

		showDialog(DIALOG_VIDEO_SOURCE);

		getVideoApp().sendEvent("opened_VideoSourceChooser");
		for (AbstractAdManager adManager : adManagers) {
			if (adManager instanceof AdManager) {
				adManager.loadAd();
			}
		}
	}

	protected Intent createCaptureIntent() {
		return new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
	}

	protected View addPreviewTile(boolean videoScale) {
		// Adds a tile with a looping preview video. Its click action is bound by the caller.
		View item = inflater.inflate(R.layout.view_preview_item, menuRow, false);
		item.setBackgroundResource(R.drawable.content_box_2);

		TextView menuLabel = (TextView) item.findViewById(R.id.videoMenuLabel);
		menuLabel.setBackgroundResource(0);

		VideoView videoView = (VideoView) item.findViewById(R.id.previewVideo);
		setupPreviewVideo(videoView);

		ImageView previewImage = (ImageView) item.findViewById(R.id.previewImage);
		setupPreviewImage(previewImage);

		Point size = getScreenSize();
		int previewHeight = (int) (((LinearLayout.LayoutParams) menuRow.getLayoutParams()).weight / ((LinearLayout) menuRow.getParent()).getWeightSum() * size.y);
		// This uses the same sizing as addMenuItem, with videoScale in place of promo. Tiles added
		// with true get the 1.2 zoom and no margins.
		float itemWeight = 0.92f * previewHeight / size.x * 1000;
		float zoom = videoScale ? ZOOM_FACTOR : 1;

		float weight = (int) (Math.min(itemWeight, 225) * zoom);
		menuRow.addView(item, new LinearLayout.LayoutParams(0, -1, weight));
		if (!videoScale) {
			// Plain tiles are inset vertically: a previewHeight of 192 gives (192 - 160) / 2 = 16
			// px top and bottom.
			int margin = (int) (previewHeight - previewHeight / ZOOM_FACTOR) / 2;
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) item.getLayoutParams();
			layoutParams.topMargin = margin;
			layoutParams.bottomMargin = margin;
			item.setLayoutParams(layoutParams);
		}
		return item;
	}

	protected void bindUsersContentClick(View previewTileBox) {
		previewTileBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent usersContentIntent = new Intent(getApplicationContext(), UsersContentActivity.class);
				openScreen(usersContentIntent, true);
			}
		});
	}

	protected void setupPreviewVideo(final VideoView videoView) {
		// Uses the bundled raw resource by default; when example videos are enabled, a
		// content-provided preview path replaces it if one exists.
		String previewVideoUrl = "android.resource://" + getApplicationInfo().packageName + "/raw/main_examples";
		if(getVideoApp().isExampleVideosEnabled()) {
			ExampleVideoSource contentSource = getVideoApp().getContentHelper().getPreviewVideoSource(getApplication());
			if(contentSource != null) {
				previewVideoUrl = contentSource.getPath();
			}
		}

		videoView.setVideoPath(previewVideoUrl);
		videoView.seekTo(0);

		// Returning true marks the error as handled; the view is hidden instead of reporting it.
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				videoView.setVisibility(View.INVISIBLE);
				return true;
			}
		});
		// Seeks back and restarts on completion, so the preview loops.
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				videoView.seekTo(0);
				videoView.start();
			}
		});
		videoView.start();
		// Kept so onStart and onStop can restart and stop playback.
		previewVideo = videoView;
	}

	protected void setupPreviewImage(ImageView image) {
	}

	protected View addMenuItemByResource(int iconId, int labelId) {
		return addMenuItem(iconId, getString(labelId), false);
	}

	protected View addMenuItemByText(int iconId, String label) {
		return addMenuItem(iconId, label, false);
	}

	protected View addMenuItemWithFlag(int iconId, int labelId, boolean promo) {
		return addMenuItem(iconId, getString(labelId), promo);
	}

	protected boolean showLaunchAd(long timeoutMillis) {
		// Tries a launch interstitial only when the activity is not finishing, the user lacks the
		// full version, the remote flag is on and an id is set. The return says whether an attempt
		// began, not whether an ad appeared.
		if (isFinishing()) {
			return false;
		}

		if (UsageStore.isFullVersion(this)) {
			return false;
		}

		boolean shown = false;

		if (getVideoApp().isFirebaseRemoteConfigEnabled() && FirebaseHelper.getFCMBoolean(this, "app_launch_ad_enabled", false)) {
			String interstitialId = getVideoApp().getAppLaunchAdId();

			if (!TextUtils.isEmpty(interstitialId)) {
				shown = true;

				splashAdManager = new AdManager(this, interstitialId) {
					@Override
					protected boolean isAdsEnabled() {
						return !UsageStore.isFullVersion(VideoEditor.this);
					}
				};

				// A progress dialog covers the wait; show errors are ignored.
				adLoadingDialog = createProgressDialog();
				try {
					adLoadingDialog.show();
				} catch(Exception e) {
				}

				// Each outcome ends loading and dismisses the dialog. onAdLoaded returns true only
				// when no timeout, failure or disabled callback came first, so a load after the 5
				// s timeout from checkPendingPrompts returns false.
				splashAdManager.showFullscreenAdAsync(timeoutMillis, new AdManager.AdmobCallback() {
					boolean loadPending = true;

					@Override
					public boolean onAdLoaded(IAdManager adManager) {
						boolean wasPending = loadPending;
						completedLoading();
						return wasPending;
					}

					@Override
					public void onAdFailedToLoad(IAdManager adManager) {
						completedLoading();
					}

					@Override
					public void onTimeoutReached(IAdManager adManager) {
						completedLoading();
					}

					@Override
					public void onAdsDisabled(IAdManager adManager) {
						completedLoading();
					}

					private void completedLoading() {
						loadPending = false;
						dismissAdLoadingDialog();
					}
				});
			}
		}

		return shown;
	}

	protected View addMenuItem(int iconId, final String buttonLabel, boolean promo) {
		// Tiles share menuRow by weight on a 1000 scale, with zero width and full height.
		View item = inflater.inflate(R.layout.view_menu_item, menuRow, false);
		item.setBackgroundResource(R.drawable.menu2_box);

		TextView label = (TextView) item.findViewById(R.id.videoMenuLabel);
		label.setBackgroundResource(iconId);
		label.setText(buttonLabel != null ? buttonLabel.toUpperCase(Locale.getDefault()) : null);

		Point size = getScreenSize();
		// Row height in pixels, for example weight 1 of sum 10 on a 1920 px tall screen gives 192.
		int menuRowHeight = (int) (((LinearLayout.LayoutParams) menuRow.getLayoutParams()).weight / ((LinearLayout) menuRow.getParent()).getWeightSum() * size.y);
		// 0.92 * 192 / 1080 * 1000 ≈ 163.5, below the 225 cap. The weight is 163 for a plain tile
		// and (int)(163.5 * 1.2) = 196 for a promo tile.
		float itemWeight = 0.92f * menuRowHeight / size.x * 1000;
		float zoom = promo ? ZOOM_FACTOR : 1;

		float weight = (int) (Math.min(itemWeight, 225) * zoom);
		menuRow.addView(item, new LinearLayout.LayoutParams(0, -1, weight));
		if (!promo) {
			// Plain tiles shrink vertically instead: (192 - 192 / 1.2) / 2 = 16 px margin top and
			// bottom.
			int margin = (int) (menuRowHeight - menuRowHeight / ZOOM_FACTOR) / 2;
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) item.getLayoutParams();
			layoutParams.topMargin = margin;
			layoutParams.bottomMargin = margin;
			item.setLayoutParams(layoutParams);
		}
		return item;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		getAppLogger().log("VideoEditor onActivityResult, requestCode=" + requestCode + ", resultCode=" + resultCode);
		// The stale input copy is deleted before a new pick. A successful result is parked and
		// processed in onResume once the activity is resumed.
		File inputVideoFile = StorageDirs.getInputVideoFile(VideoEditor.this);

		if (requestCode == REQUEST_CODE_CHOOSE_VIDEO || requestCode == REQUEST_CODE_CAPTURE_VIDEO) {
			// remove input video (if existed)
			inputVideoFile.delete();

			if (resultCode == Activity.RESULT_OK) {
				pendingResultIntent = data;
			} else {
				videoPickInProgress = false;
			}
		} else if (requestCode == REQUEST_CODE_EDITOR) {
			// The input file is kept while a save from the frame chooser is still running.
			if (!FrameChooser.isSaveTaskRunning()) {
				inputVideoFile.delete();
			}
			pendingCopyRequest = null;
			copyResult = null;
			editorLaunched = false;
			// Remote frequency of the pro prompt shown on return from the editor; 0 disables it.
			// The count is checked before it is incremented, so frequency 3 fires on returns
			// counted 0, 3 and 6.
			long promoCount = FirebaseHelper.getFCMLong(this, "menu_return_pro_dialog_freq", 0L);
			if (isPurchaseAvailable() && promoCount > 0 && UsageStore.getMenuReturnCount(this) % promoCount == 0) {
				if (getVideoApp().hasPromoText()) {
					showProDialogDefault(true, false);
					getVideoApp().sendEvent("opened_prodialog_menureturn");
				} else {
					showUpgradeDialog(true);
				}
			}

			UsageStore.incrementMenuReturnCount(this);
		}

		// The dialog-shown flag is reset unless the editor is still marked open.
		if (!editorLaunched) {
			videoSourceDialogShown = false;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPause() {
		// Pause and resume are forwarded to every ad manager and to the launch-ad manager.
		for (AbstractAdManager adManager : adManagers) {
			if (adManager != null) {
				adManager.onPause();
			}
		}
		if (splashAdManager != null) {
			splashAdManager.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		for (AbstractAdManager adManager : adManagers) {
			if (adManager != null) {
				adManager.onResume();
			}
		}
		if (splashAdManager != null) {
			splashAdManager.onResume();
		}
		super.onResume();

		// Handled after super.onResume so the copy starts on a resumed activity; the intent is
		// cleared so it runs once.
		if (pendingResultIntent != null) {
			handleIntentData(pendingResultIntent);
			pendingResultIntent = null;
		}
	}

	@Override
	protected void onUserAgeAcquired(AppLibraryActivity.UserAge userAge) {
		super.onUserAgeAcquired(userAge);

		String className = this.getClass().getSimpleName();
		getVideoApp().sendEvent("closed_" + className);

		// After the age answer, the consent dialog comes next; when it is not needed, startup
		// completes right away.
		boolean gdpr = showGDPRDialogIfNecessary();
		if (!gdpr) {
			onStartupComplete();
		}
	}

	@Override
	protected void onGDPRAccepted() {
		super.onGDPRAccepted();
		getVideoApp().sendEvent("closed_GDPRDialog");
		onStartupComplete();
	}

	@Override
	public boolean showGDPRDialogIfNecessary(boolean removeAdsMessage) {
		boolean ret = super.showGDPRDialogIfNecessary(removeAdsMessage);
		if (ret) {
			getVideoApp().sendEvent("opened_GDPRDialog");
		}
		return ret;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void startAdsSession() {
		adManagers = createAdManagers();

		String adaptiveBannerId = null;
		if (isAdaptiveBannersEnabled()) {
			adaptiveBannerId = getVideoApp().getAdaptiveBannerId();
		}
		if (!TextUtils.isEmpty(adaptiveBannerId)) {
			DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
			// Adaptive width is in dp, for example 1080 px at density 2.625 is about 411 dp.
			int adWidth = (int) Util.dpFromPx(this, displayMetrics.widthPixels);
			AdSize adaptiveBannerSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
			loadBannerAd(adaptiveBannerId, adaptiveBannerSize, adBannerRow);
		} else {
			loadBannerAd(getVideoApp().getBannerId(), AdSize.SMART_BANNER, adBannerRow);
		}

		super.startAdsSession();
	}

	/**
	 * A delayed interstitial id, when enabled and non-empty, replaces the regular one. The boolean
	 * passed is true only when no delayed id is used. The manager disables itself for full-version
	 * users.
	 */
	protected List<AbstractAdManager> createAdManagers() {
		List<AbstractAdManager> adManagers = new ArrayList<>();
		String delayedInterstitialId = null;

		if (isDelayedAdsEnabled()) {
			delayedInterstitialId = getVideoApp().getDelayedInterstitialId();
		}

		String interstitialId = !TextUtils.isEmpty(delayedInterstitialId) ? delayedInterstitialId : getVideoApp().getInterstitialId();

		adManagers.add(new AdManager(this, interstitialId, null, TextUtils.isEmpty(delayedInterstitialId)) {
			@Override
			protected boolean isAdsEnabled() {
				return !UsageStore.isFullVersion(VideoEditor.this);
			}
		});

		return adManagers;
	}

	@Override
	protected void checkPendingPrompts() {
		super.checkPendingPrompts();
		// An autoload takes priority: when one starts, the launch-ad step is skipped and
		// startupAdPending stays set.
		if (!actionHandled && tryAutoloadVideo()) {
			return;
		}

		if (!actionHandled && startupAdPending) {
			// Uses a 5 s timeout. The flag is cleared, so each pending mark gives one launch-ad
			// attempt.
			showLaunchAd(5000);
			startupAdPending = false;
		}
	}

	protected boolean tryAutoloadVideo() {
		// Runs only when no other action was handled and consent is settled. A stored URI wins
		// over the resolver, and it is cleared before copying so it runs once. The copy starts
		// without an interstitial; the method returns true when a copy was scheduled.
		if (!actionHandled &&
				(!AppLibraryActivity.isGDPRRequired(VideoEditor.this) || AppLibraryActivity.isGDPRAccepted(VideoEditor.this))) {
			Uri autoloadVideoUri = UsageStore.getAutoloadVideoUri(this);
			if (autoloadVideoUri == null) {
				autoloadVideoUri = videoSourceResolver.resolve();
			}
			if (autoloadVideoUri != null) {
				actionHandled = true;
				final Uri finalAutoloadVideoUri = autoloadVideoUri;
				UsageStore.setAutoloadVideoUri(this, null);
				requestWriteExternalPermissionOrRun(new Runnable() {
					@Override
					public void run() {
						copyVideoFromUri(finalAutoloadVideoUri, false);
					}
				}, null);
				return true;
			}
		}
		return false;
	}

	protected void updateUnityConsent() {
		// Commits three metadata entries: the consent flag, mixed privacy mode, and nonbehavioral
		// set to the inverse of consent.
		Context context = getApplicationContext();
		boolean hasConsent = !AppLibraryActivity.isGDPRRequired(context) || AppLibraryActivity.isGDPRAccepted(context);

		MetaData gdprMetaData = new MetaData(this);
		gdprMetaData.set("gdpr.consent", hasConsent);
		gdprMetaData.commit();

		MetaData privacyMetaData = new MetaData(this);
		privacyMetaData.set("privacy.mode", "mixed");
		privacyMetaData.commit();

		MetaData consentMetaData = new MetaData(this);
		consentMetaData.set("user.nonbehavioral", !hasConsent);
		consentMetaData.commit();
	}

	@Override
	protected void onInventoryQueried(Inventory inventory) {
		super.onInventoryQueried(inventory);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updatePromoCountdown();
			}
		});
	}

	@Override
	protected void applyPurchaseResult(boolean isProPurchased, boolean showResult) {
		super.applyPurchaseResult(isProPurchased, showResult);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updatePromoViewVisibility();
				updateProBadgeVisibility();
				hideAdLabel();
				hideRandomAppAdIfPro();
			}
		});
	}

	@Override
	protected void onInventoryQueried(Map<String, com.android.billingclient.api.SkuDetails> inventory, List<com.android.billingclient.api.Purchase> purchases) {
		super.onInventoryQueried(inventory, purchases);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updatePromoCountdown();
			}
		});
	}

	protected void handleIntentData(Intent data) {
		// Null data means the picker returned nothing, so the pick ends without a copy.
		if (data != null) {
			Uri videoUri = data.getData();
			openVideoUri(videoUri);
		} else {
			videoPickInProgress = false;
		}
	}

	protected void openVideoUri(Uri videoUri) {
		copyVideoFromUri(videoUri, true);
	}

	protected void copyVideoFromUri(Uri videoInput, boolean canShowInterstitial) {
		// Resets the parked state, optionally shows an interstitial, shows the overlay while it is
		// up, then starts the copy. With canShowInterstitial false, as for autoload, no ad is
		// tried.
		copyResult = null;
		copyFailed = false;

		interstitialShowing = false;

		if (canShowInterstitial) {
			interstitialShowing = AdHelper.showFirstAvailableAd(new EventLoggingAdCallback(getApplicationContext(), "menu") {

				@Override
				public void onAdOpened(IAdManager adManager) {
					getAppLogger().log("VideoEditor.copyVideo onAdOpened from manager=" + adManager + " extends " + adManager.getClass().getSuperclass());
					super.onAdOpened(adManager);
				}

				@Override
				public void onAdClosed(IAdManager adManager) {
					// When the ad closes, whichever outcome arrived while it was showing is acted
					// on. If the copy is still running, the copy listener handles its own result,
					// since interstitialShowing is now false.
					synchronized (copyLock) {
						interstitialShowing = false;
						if (copyResult != null) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									startCopyToEditor(copyResult.videoFile.getAbsolutePath(), copyResult);
								}
							});
						} else if (copyFailed) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									onCopyFailed();
								}
							});
						}
					}

					super.onAdClosed(adManager);
				}
			}, adManagers.toArray(new AbstractAdManager[0]));
			getAppLogger().log("VideoEditor.copyVideo isInterstitialShowed=" + interstitialShowing);
		}
		if (interstitialShowing) {
			if (loadingOverlay != null) {
				loadingOverlay.setVisibility(View.VISIBLE);
			}
		}
		// The task is also stored in pendingCopyRequest so onDestroy and onCreate can hand it to a
		// recreated instance.
		File targetFile = StorageDirs.getInputVideoFile(VideoEditor.this);
		pendingCopyRequest = createCopyTask(videoInput, targetFile);
		copyTaskRunner.startTask(pendingCopyRequest);
	}

	protected void startCopyToEditor(String copiedPath, CopyVideoTask.CopyVideoResult copyData) {
		// Clears parked state and hides the overlay before launching the editor.
		copyResult = null;
		copyFailed = false;
		if (loadingOverlay != null) {
			loadingOverlay.setVisibility(View.INVISIBLE);
		}
		startEditor(copiedPath, copyData);
	}

	protected void onCopyFailed() {
		// Clears state and the overlay. When storage permission is missing, the message adds the
		// permission description in a snackbar instead of a toast.
		copyResult = null;
		copyFailed = false;
		if (loadingOverlay != null) {
			loadingOverlay.setVisibility(View.INVISIBLE);
		}

		String errorText = getString(R.string.error_cant_load_video);
		if (isWriteExternalPermissionGranted()) {
			Toast.makeText(VideoEditor.this, errorText, Toast.LENGTH_LONG).show();
		} else {
			String message = errorText + " " + getString(R.string.permission_write_external_description);
			showWriteExternalPermissionNeededSnackbar(message);
		}

		videoPickInProgress = false;
	}

	private void toggleRateListener(boolean manual) {
		// With manual false, a listener records any rating above 3 in userRatedHigh; with true,
		// the listener is cleared.
		if (!manual) {
			setOnRateListener(new OnRateListener() {
				@Override
				public void onRate(int rate, boolean animate) {
					if (rate > 3) {
						userRatedHigh = true;
					}
				}
			});
		} else {
			setOnRateListener(null);
		}
		showRateDialogDefault(manual);
	}

	protected void createInviteLink() {
		// Builds a short dynamic link to this package's store page with the configured message and
		// minimum version. A share intent starts only when one resolves; failures are logged.
		String packageName = getApplicationInfo().packageName;
		String marketLink = "https://play.google.com/store/apps/details?id=" + packageName;

		String smsText = getVideoApp().getInviteMessage();
		int androidMinimumVersion = getVideoApp().getMinVersion();

		getVideoApp().getInviteHelper().createDynamicLink(
				marketLink,
				smsText,
				packageName,
				androidMinimumVersion,
				new OnCompleteListener<com.google.firebase.dynamiclinks.ShortDynamicLink>() {
					@Override
					public void onComplete(Task<com.google.firebase.dynamiclinks.ShortDynamicLink> task) {
						if (task.isSuccessful()) {
							Uri inviteUrl = task.getResult().getShortLink();
							Intent inviteIntent = getVideoApp().getInviteHelper().getInviteIntent(VideoEditor.this.getApplicationContext(), inviteUrl);
							if (inviteIntent.resolveActivity(getPackageManager()) != null) {
								startActivity(inviteIntent);
							}
						} else {
							Log.e("VideoEditor", "FirebaseInviteLink failed to build", task.getException());
						}
					}
				}
		);
	}

	@Override
	public void onReady() {
		super.onReady();
		updateGalleryMenuVisibility();
	}

	protected void showProDialog() {
		// With promo text configured, opens the promo pro dialog and logs an event; otherwise it
		// opens the upgrade dialog.
		if (getVideoApp().hasPromoText()) {
			showProDialogDefault(false, false);
			getVideoApp().sendEvent("opened_prodialog_menubutton");
		} else {
			showUpgradeDialog(true);
		}
	}

	protected void logFcmToken() {
		// Logs the current messaging token; a failure is logged and otherwise ignored.
		FirebaseMessaging.getInstance().getToken()
				.addOnCompleteListener(new OnCompleteListener<String>() {
					@Override
					public void onComplete(Task<String> task) {
						if (!task.isSuccessful()) {
							Log.w("BillingLibActivity", "Fetching FCM registration token failed", task.getException());
							return;
						}

						String token = task.getResult();
						Log.d("test", "fcm token: " + token);
					}
				});
	}

	protected RectF getAdButtonIconRect() {
		// Relative fractions passed to the TextFitButton in setupRandomAdView for icon placement
		// and text padding.
		return new RectF(0.03f, 0.02f, 0.03f, 0.31f);
	}

	protected TextFitter.RelPadding getAdButtonPadding() {
		return new TextFitter.RelPadding(0.03f, 0.7f, 0.03f, 0.03f);
	}

	protected void setToggleState(boolean expanded) {
		// Swaps the icon, and for text views the label, between the hide and show states.
		int iconResourceId = expanded ? R.drawable.ic_toggle_button_expanded : R.drawable.ic_toggle_button;
		toggleButton.setBackgroundResource(iconResourceId);
		if (toggleButton instanceof TextView) {
			int labelResourceId = expanded ? R.string.hideLabel : R.string.showLabel;
			((TextView) toggleButton).setText(labelResourceId);
		}
	}

	protected void setupToggleButton() {
		// Each tap flips the state: expanded is the inverse of isPreviewMode and goes to both
		// setBannerHidden and the icon. The tile starts unhidden.
		View item = addMenuItemByResource(R.drawable.ic_toggle_button, R.string.hideLabel);
		toggleButton = item.findViewById(R.id.videoMenuLabel);

		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				boolean expanded = !isPreviewMode();
				setBannerHidden(expanded);
				setToggleState(expanded);
			}
		});

		setBannerHidden(false);
		setToggleState(false);
	}

	@Override
	protected void initContent() {
		((VideoLibraryApp) getApplication()).cacheViewBackground(this.bannerContainer, R.drawable.bottom_bar);
	}
}
