/*
 * Abstract base activity for the video app that ties the in-app purchase flow, the subscription
 * upsell dialogs, banner and app-open ads, and one-shot autoload prompts to the activity
 * lifecycle. onCreate sets up billing, calls the subclass's initContent, restores the price and
 * dialog state saved by onSaveInstanceState, and fixes the subscription type. Purchase callbacks
 * from the billing layer all end in applyPurchaseResult, which writes the full-version flags to
 * UsageStore and then refreshes ads, banner and dialogs on the UI thread. Inventory callbacks
 * cache subscription prices and clear the full-version flags when the store reports no purchases.
 * AdMob initialisation state is static, so it is shared by every activity in the process.
 */
package com.mobile.bizo.videolibrary;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import code.text.builder.util.StringBuilderUtils;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.SkuDetails;
import com.facebook.ads.AudienceNetworkAds;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.mobile.bizo.common.AppData;
import com.mobile.bizo.common.AppLibraryActivity;
import com.mobile.bizo.common.AsyncTaskHelper;
import com.mobile.bizo.common.DefaultAppData;
import com.mobile.bizo.common.FirebaseHelper;
import com.mobile.bizo.common.LoggerSP;
import com.mobile.bizo.common.NetHelper;
import com.mobile.bizo.key.KeyModuleTask;
import com.mobile.bizo.promotion.PromotionContentHelper;
import com.mobile.bizo.promotion.PromotionData;
import com.mobile.bizo.social.SocialChecker;
import com.mobile.bizo.videolibrary.AppsSharedPreferences.PromoApp;
import com.mobile.bizo.videolibrary.VideoLibraryApp.SubscriptionType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public abstract class BaseActivity extends AppLibraryActivity {
	/**
	 * Dialog id handled by onCreateDialog for the post-purchase unlock confirmation; subclasses
	 * must not reuse it for other dialogs.
	 */
	protected static final int UNLOCK_DIALOG_ID = 781294;
	/**
	 * Name of the private SharedPreferences file read by getDialogPreferences. Keys in it are
	 * dialog ids written as decimal strings.
	 */
	protected static final String PREFERENCES_NAME = "dialogPreferences";
	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate to reopen the floating
	 * ad and the pro dialog after recreation.
	 */
	protected static final String FLOATING_AD_SHOWING_KEY = "floatingAdShowing";
	protected static final String PRO_DIALOG_SHOWING_KEY = "proDialogShowing";
	protected static final String PRO_DIALOG_DETAILS_SHOWING_KEY = "proDialogDetailsShowing";
	protected static final String PRO_DIALOG_CANCEL_SHOWING_KEY = "proDialogCancelShowing";
	protected static final String PRO_DIALOG_SCROLL_KEY = "proDialogScroll";
	protected static final String SUBSCRIPTION_PRICE_KEY = "subscriptionPrice";

	/**
	 * 24 * 60 * 60 = 86400 seconds, the minimum gap used by isRateDialogDue.
	 */
	protected static final long ONE_DAY_SECONDS = 24 * 60 * 60;
	protected static final int RETRY_LIMIT = 3;
	/**
	 * Static, so one MobileAds initialisation is shared by every BaseActivity in the process and
	 * survives activity recreation.
	 */
	protected static AdmobInitStatus admobInitStatus = AdmobInitStatus.NOT_INITIALIZED;

	protected ProDialog proDialog;
	protected AdDialog floatingAdDialog;
	/**
	 * True when onCreate received a saved-state bundle; it is set before super.onCreate so the
	 * rest of onCreate, including initContent, can see it.
	 */
	protected boolean hasSavedState;

	/**
	 * True between onStart and onStop.
	 */
	protected boolean started;
	protected AdView adView;
	protected String subscriptionPrice;
	/**
	 * Set once an autoload action (purchase, YouTube example or web page) has been handled, so
	 * this instance handles at most one of them.
	 */
	protected boolean actionHandled;
	protected AppPreloader preloader;
	/**
	 * Set by startAdsSession, so the ad session is started at most once per activity instance.
	 */
	protected boolean adsStarted;
	/**
	 * Chosen by updateSubscriptionType; selects which subscription SKU is bought and which stored
	 * price is shown.
	 */
	protected SubscriptionType subscriptionType = SubscriptionType.NORMAL;
	/**
	 * Optional go-pro view registered by setBannerView; it stays null when a subclass never binds
	 * one, and the visibility updates then do nothing.
	 */
	protected View bannerView;

	protected boolean isAdaptiveBannersEnabled() {
		// Remote-config flag read through FirebaseHelper; false when no value is set.
		return FirebaseHelper.getFCMBoolean(this, "adaptive_banners", false);
	}

	protected boolean isDelayedAdsEnabled() {
		return FirebaseHelper.getFCMBoolean(this, "delayed_ads", false);
	}

	protected boolean isPortrait() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	protected boolean isPurchaseAvailable() {
		// Purchases are offered only when billing is enabled and the full version is not already
		// unlocked.
		return isBillingEnabled()
				&& !UsageStore.isFullVersion(getApplicationContext());
	}

	/**
	 * Called from the AdMob init callback; the adsStarted check keeps a later onResume from
	 * starting a second session.
	 */
	protected void initAdsIfNeeded(){
		if (!adsStarted) {
			startAdsSession();
		}
	}

	/**
	 * Clears the purchased flag in the app preferences and hides or shows the ad view to match the
	 * current UsageStore state.
	 */
	protected void resetPurchaseState() {
		getVideoApp().getAppsSharedPreferences().setPurchased(false);
		updateAdVisibility();
	}

	protected void runPendingWriteTask() {
		// Runs the storage migration task on the parallel executor; called once the write-storage
		// permission is granted.
		AsyncTaskHelper.executeAsyncTaskParallel(getVideoApp().createStorageMigrationTask(this), new Void[0]);
	}

	/**
	 * Builds a plain-text share intent containing the app name and a store link made from the
	 * package name. When a help URL is configured, its message is appended after a blank line.
	 */
	protected void shareApp() {
		String text = getString(AppResources.StringResources.name);
		String link = StringBuilderUtils.newBuilder("https://play.google.com/store/apps/details?id=").append(getApplicationInfo().packageName).toString();
		String msg = getString(AppResources.StringResources.shareMessage, text, link);

		String helpUrl = getVideoApp().getHelpUrl();
		if (!TextUtils.isEmpty(helpUrl)) {
			msg = StringBuilderUtils.appendSeparator(msg, "\n\n").append(getString(AppResources.StringResources.shareHelpMessage, helpUrl)).toString();
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, text);
		intent.putExtra(Intent.EXTRA_TITLE, text);
		intent.putExtra(Intent.EXTRA_TEXT, msg);
		startActivity(Intent.createChooser(intent, getString(AppResources.StringResources.shareChooserTitle)));
	}

	protected boolean isRateDialogDue() {
		// Strictly greater than one day: exactly 86400 seconds since the last rate dialog is not
		// yet due.
		return getSecondsSinceRateLastShown() > ONE_DAY_SECONDS;
	}

	protected void showUnlockConfirmDialog() {
		// showDialog can throw, for example when the activity is finishing, so failures are only
		// logged.
		try {
			showDialog(UNLOCK_DIALOG_ID);
		} catch (Throwable t) {
			Log.e("VideoEditor", "Showing unlock confirmation dialog has failed", t);
		}
	}

	protected void updateAdVisibility() {
		// The ad view is hidden while the full version is unlocked and shown otherwise.
		boolean purchased = UsageStore.isFullVersion(this);
		if (adView != null) {
			adView.setVisibility(purchased ? View.GONE : View.VISIBLE);
		}
	}

	protected void updateBannerVisibility() {
		// The banner is shown only when the full version is locked and the go-pro button is
		// enabled.
		boolean purchased = UsageStore.isFullVersion(this);
		boolean enabled = getVideoApp().isGoProButtonEnabled();
		if (bannerView != null) {
			bannerView.setVisibility(purchased || !enabled ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Applies the new-user promo first, so the checks below see its result. PROMO wins over
	 * NEW_USER_PROMO when both apply, and each branch also needs its SKU to be configured. When
	 * neither applies, subscriptionType keeps its previous value.
	 */
	protected void updateSubscriptionType(){
		NewUserPromoHelper.applyNewUserPromo(this);
		if (!TextUtils.isEmpty(getVideoApp().getExportFolder()) && (UsageStore.isPromoSubscriptionActive(this) || UsageStore.isFullVersionFromPromoSubscription(this))) {
			subscriptionType = SubscriptionType.PROMO;
		}else if(!TextUtils.isEmpty(getVideoApp().getAdsFolder()) && (UsageStore.isNewUserPromoSubscriptionActive(this) || UsageStore.isFullVersionFromNewUserPromoSubscription(this))){
			subscriptionType = SubscriptionType.NEW_USER_PROMO;
		}
	}

	/**
	 * Common end point of every unlock path. fromPurchase true (store purchases) calls
	 * setFullVersionUnlessPermanent; false (Amazon, batch and unlockAllItems) calls
	 * setPermanentFullVersion. restored true marks a restore rather than a new buy.
	 */
	protected void applyPurchaseResult(final boolean restored, final boolean fromPurchase) {
		if (fromPurchase) {
			UsageStore.setFullVersionUnlessPermanent(this, true);
		} else {
			UsageStore.setPermanentFullVersion(this, true);
		}

		// Billing callbacks may arrive off the main thread, so the UI updates run through
		// runOnUiThread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getVideoApp().getAppsSharedPreferences().setPurchased(true);

				if (proDialog != null && proDialog.isShowing()) {
					proDialog.refreshViews(restored, fromPurchase);
				}
				// A restore does not count as a completed purchase for the promo-app flow.
				if (!restored && getVideoApp().shouldShowPromo()) {
					getVideoApp().getAppsSharedPreferences().onPurchaseCompleted();
				}

				updateAdVisibility();
				// The unlock confirmation is shown only for new unlocks, not for restores.
				if (!restored) {
					showUnlockConfirmDialog();
				}
				// The subscription type is recomputed before the banner refresh, after the
				// purchase flags above have been written.
				updateSubscriptionType();
				updateBannerVisibility();
			}
		});
	}

	protected boolean isDialogPreferenceEnabled(final int id) {
		// Dialogs are enabled by default; createConfirmDialog stores false under the dialog id
		// once its checkbox is ticked.
		return getDialogPreferences().getBoolean(String.valueOf(id), true);
	}

	/**
	 * Shows the upgrade dialog, with a promo-app content view when the promo flow returns a promo
	 * app. The extra promo message is visible only when batchLink is true.
	 */
	protected void showUpgradeDialog(final boolean batchLink) {
		PromoApp promoApp = null;

		if(getVideoApp().shouldShowPromo()) {
			promoApp = getVideoApp().getAppsSharedPreferences().getPromoApp();
		}

		View contentView = null;
		if (promoApp != null) {
			contentView = LayoutInflater.from(this).inflate(AppResources.LayoutResources.upgradePromoContent, null, false);
			TextView buyView = (TextView) contentView.findViewById(AppResources.IdResources.upgradeBuyMessage);
			buyView.setText(getUpgradeToFullVersionBuyMessage(getUpgradeSku()));
			TextView promoMsg = (TextView) contentView.findViewById(AppResources.IdResources.upgradeExtraMessage);
			promoMsg.setText(getString(AppResources.StringResources.upgradePromoMessage));
			promoMsg.setVisibility(batchLink ? View.VISIBLE : View.GONE);
			ImageView promoIcon = (ImageView) contentView.findViewById(AppResources.IdResources.upgradePromoIcon);
			promoIcon.setImageResource(promoApp.iconResId);
		}

		showUpgradeToFullVersionDialog(getUpgradeSku(), getAmazonSku(), batchLink, true, null, getBatchSku(), contentView);
	}

	@Override
	protected List<DefaultAppData> createDefaultAdsData() {
		// Fallback ad list with a single market link entry, built from the package name below.
		List<DefaultAppData> result = new ArrayList<DefaultAppData>();

		String packageName1 = "com.example.tattoo.two";
		String link1 = "market://details?id=" + packageName1;

		result.add(new DefaultAppData(0, "", AppData.Type.MARKET, link1, AppResources.DrawableResources.tattooAppIcon, AppResources.StringResources.tattooAppName));

		return result;
	}

	@Override
	protected String[] getAmazonSkus() {
		// Returns null instead of an empty array when getAmazonSku yields null, for example when
		// the application is not a VideoLibraryApp.
		String amazonSku = getAmazonSku();
		if(amazonSku != null) {
			return new String[]{amazonSku};
		}

		return null;
	}

	@Override
	protected String getBatchKey() {
		return ((VideoLibraryApp) getApplication()).getBannerUrl();
	}

	@Override
	protected String getBillingEncodedPublicKey() {
		return getVideoApp().getSecondaryUrl();
	}

	@Override
	protected List<String> getBillingInAppSkus() {
		// A HashSet drops duplicate SKUs when several getters return the same value; the order of
		// the returned list is therefore not fixed. Empty or null SKUs are skipped.
		Set<String> result = new HashSet<String>();
		String proVersion = ((VideoLibraryApp) getApplication()).getProVersionKey();
		if(!TextUtils.isEmpty(proVersion)) {
			result.add(proVersion);
		}
		PromotionData promotionData = getVideoApp().getPromotionData();
		if (promotionData != null && !TextUtils.isEmpty(promotionData.getSku())) {
			result.add(promotionData.getSku());
		}
		String videoBannerSku = getVideoApp().getVideoBannerUrl();
		if(!TextUtils.isEmpty(videoBannerSku)) {
			result.add(videoBannerSku);
		}

		String rateKey = getVideoApp().getRateKey();
		if (!TextUtils.isEmpty(rateKey)) {
			result.add(rateKey);
		}

		return new ArrayList<String>(result);
	}

	@Override
	protected List<String> getBillingSubsSkus() {
		// Subscription SKUs in a fixed order: main subscription, promo subscription, new-user
		// promo subscription; empty or null ones are left out. restorePurchasesAsync uses the
		// result to decide which restore call to make.
		List<String> result = new ArrayList<String>();
		String subSku = getVideoApp().getPromoCode();
		if (!TextUtils.isEmpty(subSku)) {
			result.add(subSku);
		}
		String promoSub = getVideoApp().getExportFolder();
		if(!TextUtils.isEmpty(promoSub)){
			result.add(promoSub);
		}
		String newUserPromoSub = getVideoApp().getAdsFolder();
		if(!TextUtils.isEmpty(newUserPromoSub)){
			result.add(newUserPromoSub);
		}

		return result;
	}

	@Override
	protected String getUpgradeToFullVersionBuyMessage(String buyLink) {
		return getVideoApp().getPromoMessage(this);
	}

	/**
	 * Plays the autoload YouTube example once, then clears the autoload data. It returns false
	 * when another autoload action was already handled or when GDPR consent is required but not
	 * yet given.
	 */
	protected boolean showUsersContentIfNeeded() {
		if (actionHandled) {
			return false;
		}

		if(isGDPRRequired(this) && !isGDPRAccepted(this)) {
			return false;
		}

		String youtubeExample = UsageStore.getAutoloadExampleVideoId(this);
		if (youtubeExample != null) {
			actionHandled = true;
			UsageStore.clearAutoload(this);
			UsersContentActivity.playOnYoutubePlayer(this, youtubeExample);
			return true;
		}
		return false;
	}

	@Override
	protected boolean isBatchEnabled() {
		return ((VideoLibraryApp) getApplication()).hasProfileSupport();
	}

	@Override
	protected boolean isBillingEnabled() {
		return getVideoApp().hasProfileSupport();
	}

	@Override
	protected boolean isBillingLibEnabled() {
		return getVideoApp().isAdSupportEnabled();
	}

	@Override
	protected boolean isBillingRestoreNeeded() {
		// Only VideoEditor instances ask the billing layer to restore purchases.
		return this instanceof VideoEditor;
	}

	/**
	 * Opens the autoload web page with a lang query parameter taken from the default locale, for
	 * example lang=en. It returns false in every case, so checkPendingPrompts never stops on it.
	 */
	protected boolean showWebPageIfNeeded() {
		if (actionHandled) {
			return false;
		}

		if(isGDPRRequired(this) && !isGDPRAccepted(this)) {
			return false;
		}

		String webLink = UsageStore.getAutoloadPage(this);
		if (!TextUtils.isEmpty(webLink)) {
			actionHandled = true;
			UsageStore.clearAutoload(this);
			String lang = Locale.getDefault().getLanguage();
			Uri webUri = Uri.parse(webLink).buildUpon().appendQueryParameter("lang", lang).build();
			startActivity(WebPageActivity.createIntent(this, webUri.toString(), null));
		}

		return false;
	}

	/**
	 * Handles a pending autoload pro-buy request. When an action was already handled or the full
	 * version is unlocked, the pending flag is cleared so it does not fire later. It acts only
	 * once billing is supported: with promo text it opens the pro dialog, otherwise it starts a
	 * direct purchase of the current upgrade SKU.
	 */
	protected boolean tryAutoPurchase() {
		if (actionHandled || UsageStore.isFullVersion(this)) {
			UsageStore.setAutoloadProBuyHandlingNeeded(this, false);
			return false;
		}
		if(UsageStore.isAutoloadProBuyHandlingNeeded(this) && billingSupported) {
			if(getVideoApp().hasPromoText()) {
				showProDialogDefault(true, false);
				getVideoApp().sendEvent("opened_prodialog_autoload");
			}else {
				purchaseItem(getUpgradeSku());
			}

			actionHandled = true;
			UsageStore.clearAutoload(this);
			return true;
		}
		return false;
	}

	public boolean isProDialogNotShowing() {
		return proDialog ==null || !proDialog.isShowing();
	}

	/**
	 * Tries the autoload actions in priority order and stops at the first one that reports it
	 * handled the request; actionHandled also blocks later ones.
	 */
	protected void checkPendingPrompts() {
		if (tryAutoPurchase()) {
			return;
		}
		if (showUsersContentIfNeeded()) {
			return;
		}
		if (showWebPageIfNeeded()) {
			return;
		}
	}

	protected void startAdsSession() {
		// Ad managers are initialised only when an app-open ad unit id is configured.
		if(!TextUtils.isEmpty(getVideoApp().getAppOpenAdUnitId())){
			getVideoApp().initAdManagers();
		}
		// This is set even when the app-open ad unit id is empty, so ads are not retried for this activity
		// instance.
		adsStarted = true;
	}
	
	protected abstract void initContent();

	/**
	 * Falls back to null when the application is not a VideoLibraryApp.
	 */
	protected String getAmazonSku() {
		try {
			return ((VideoLibraryApp) getApplication()).getFeedbackUrl();
		} catch (ClassCastException e) {
			return null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Returning from another activity marks an app-open ad as pending in the application.
		getVideoApp().setAppOpenPending(true);
	}

	@Override
	protected void onAmazonItemBought(String sku, boolean isRestore) {
		// equalsIgnoreCase returns false when getAmazonSku is null, so nothing is unlocked in that
		// case. Both new and restored items take the permanent-unlock path.
		if (sku.equalsIgnoreCase(getAmazonSku())) {
			applyPurchaseResult(isRestore, false);
		}
	}

	@Override
	protected void onAmazonItemRevoked(String sku, long timePurchased) {
	}

	@Override
	public void onBackPressed() {
		getAppLogger().log(getClass().getSimpleName() + " onBackPressed");
		super.onBackPressed();
	}

	@Override
	protected void onBatchConnectionError() {
		Toast.makeText(this, AppResources.StringResources.batchConnectionError, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onBatchFeatureRestoreNeeded() {
		// Batch restore always counts as a restore, so no unlock dialog is shown.
		applyPurchaseResult(true, false);
	}

	@Override
	protected void onBatchFeatureUnlocked(String sku, boolean isRestore) {
		// Only the SKU from getBatchUnlockSku unlocks the app. Failures inside applyPurchaseResult
		// are logged and swallowed.
		if (getBatchUnlockSku().equalsIgnoreCase(sku)) {
			try {
				applyPurchaseResult(isRestore, false);
				Log.i("batch", "onUnlockBought succeeded");
			} catch (Throwable t) {
				Log.i("batch", "onUnlockBought failed", t);
			}
		}
	}

	@Override
	protected void onBatchKeyError() {
		Toast.makeText(this, AppResources.StringResources.batchKeyError, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onBatchServerError() {
		Toast.makeText(this, AppResources.StringResources.batchServerError, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onBillingNotSupported() {
		Toast.makeText(this, AppResources.StringResources.billingNotSupported, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onBillingSetupFinished(boolean success) {
		// Runs the autoload purchase again once billing setup has finished, because
		// tryAutoPurchase does nothing while billingSupported is false. The GDPR check matches the
		// other autoload entry points.
		super.onBillingSetupFinished(success);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(!isGDPRRequired(BaseActivity.this) || isGDPRAccepted(BaseActivity.this)) {
					tryAutoPurchase();
				}
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		hasSavedState = savedInstanceState != null;
		super.onCreate(savedInstanceState);

		getAppLogger().log(getClass().getSimpleName() + " onCreate");
		String name = getClass().getSimpleName();
		getVideoApp().sendEvent(StringBuilderUtils.newBuilder("opened_").append(name).toString());

		// Billing is initialised before initContent, so content built there can rely on it.
		if (isBillingEnabled()) {
			initBilling();
		}
		initContent();

		// Price fallback chain: a value already set by initContent, then the value saved in the
		// bundle, then the last price stored in UsageStore.
		if (TextUtils.isEmpty(subscriptionPrice)) {
			String priceFromInstance = savedInstanceState != null ? savedInstanceState.getString(SUBSCRIPTION_PRICE_KEY) : null;
			subscriptionPrice = TextUtils.isEmpty(priceFromInstance) ? UsageStore.getSubscriptionPrice(this) : priceFromInstance;
		}

		updateSubscriptionType();

		// Reopens the dialogs that onSaveInstanceState recorded as showing. The value saved under
		// the cancel key comes from isShowPurchaseButton and is passed back as the showCancel
		// argument.
		if (savedInstanceState != null) {
			boolean detailsShowing = savedInstanceState.getBoolean(PRO_DIALOG_DETAILS_SHOWING_KEY);
			boolean showCancel = savedInstanceState.getBoolean(PRO_DIALOG_CANCEL_SHOWING_KEY);
			int scroll = savedInstanceState.getInt(PRO_DIALOG_SCROLL_KEY, 0);
			if (savedInstanceState.getBoolean(PRO_DIALOG_SHOWING_KEY, false)) {
				showProDialogAt(showCancel, detailsShowing, scroll);
			}
			if (savedInstanceState.getBoolean(FLOATING_AD_SHOWING_KEY, false)) {
				showFloatingAd(true);
			}
		}

		// A fresh preloader starts its asynchronous preparation on every create.
		preloader = new AppPreloader();
		preloader.prepareAsync(this);
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		getAppLogger().log(getClass().getSimpleName() + " onCreateDialog id=" + id);
		Dialog result = null;
		// Builds the unlock confirmation dialog; every other id is passed to the superclass.
		if (id == UNLOCK_DIALOG_ID) {
			result = new AlertDialog.Builder(this).setTitle(AppResources.StringResources.unlockDialogTitle)
					.setMessage(AppResources.StringResources.unlockDialogMessage)
					.setPositiveButton(android.R.string.ok, null).create();
		} else {
			result = super.onCreateDialog(id, args);
		}
		return result;
	}

	@Override
	protected void onDestroy() {
		getAppLogger().log(getClass().getSimpleName() + " onDestroy");
		// The ad view and both dialogs are released before super.onDestroy. The dismiss helpers
		// swallow errors, including null dialogs.
		if (adView != null) {
			adView.destroy();
		}

		dismissProDialog();
		dismissFloatingAd();
		super.onDestroy();
	}

	@Override
	protected void onInventoryQueried(final Inventory i) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String sk = getVideoApp().getPromoCode();
				if (!TextUtils.isEmpty(sk)) {
					SkuDetails details = i.getSkuDetails(sk);
					if (details != null) {
						// The main subscription price also updates the in-memory field, which
						// feeds getSubscriptionPriceText and onSaveInstanceState.
						subscriptionPrice = details.getPrice();
						UsageStore.setSubscriptionPrice(getApplicationContext(), subscriptionPrice);
						UsageStore.setSubscriptionPriceMicros(getApplicationContext(), details.getPriceAmountMicros());
					}
				}
				String promoSubs = getVideoApp().getExportFolder();
				if(!TextUtils.isEmpty(promoSubs)){
					SkuDetails details = i.getSkuDetails(promoSubs);
					if(details != null){
						UsageStore.setPromoSubscriptionPrice(getApplicationContext(), details.getPrice());
						UsageStore.setPromoSubscriptionPriceMicros(getApplicationContext(), details.getPriceAmountMicros());
					}
				}

				String newUserPromoSub = getVideoApp().getAdsFolder();
				if(!TextUtils.isEmpty(newUserPromoSub)){
					SkuDetails details = i.getSkuDetails(newUserPromoSub);
					if(details != null){
						UsageStore.setNewUserPromoSubscriptionPrice(getApplicationContext(), details.getPrice());
						UsageStore.setNewUserPromoSubscriptionPriceMicros(getApplicationContext(), details.getPriceAmountMicros());
					}
				}

				// An unlocked app with an empty purchase list is treated as lapsed: the normal and
				// subscription-based flags are all set to false before the UI is reset.
				if (UsageStore.isFullVersion(BaseActivity.this)
						&& i.getAllPurchases().isEmpty()) {
					UsageStore.setFullVersionUnlessPermanent(BaseActivity.this, false);
					UsageStore.setFullVersionFromSubscription(BaseActivity.this, false);
					UsageStore.setFullVersionFromPromoSubscription(BaseActivity.this, false);
					UsageStore.setFullVersionFromNewUserPromoSubscription(BaseActivity.this, false);
					resetPurchaseState();
				}
			}
		});
	}

	@Override
	protected void onItemBought(String sku, boolean isRestore) {
		// Marks which subscription produced the unlock and records that its free trial was used;
		// in-app SKUs match none of the branches and only unlock.
		if (sku != null) {
			String subsName = getVideoApp().getPromoCode();
			if (sku.equals(subsName)) {
				UsageStore.setFullVersionFromSubscription(this, true);
				UsageStore.setSubscriptionFreeTrialUsed(this, true);
			}else if(sku.equals(getVideoApp().getExportFolder())){
				UsageStore.setFullVersionFromPromoSubscription(this, true);
				UsageStore.setSubscriptionFreeTrialUsed(this, true);
			}else if(sku.equals(getVideoApp().getAdsFolder())){
				UsageStore.setFullVersionFromNewUserPromoSubscription(this, true);
				UsageStore.setSubscriptionFreeTrialUsed(this, true);
			}
		}

		// Store purchases always go through the fromPurchase path, so they call
		// setFullVersionUnlessPermanent rather than the permanent setter.
		applyPurchaseResult(isRestore, true);

		// Analytics events are sent only for new purchases, not for restores.
		if (!isRestore) {
			getVideoApp().sendEvent("purchased_" + sku);
		}
	}

	@Override
	protected void onLaunchPurchaseException(Throwable t) {
		Toast.makeText(this, AppResources.StringResources.purchaseLaunchError, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (adView != null) {
			adView.pause();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Math.min keeps the loop inside both arrays if their lengths differ. Only the
		// write-storage permission result is handled.
		for (int i = 0; i < Math.min(permissions.length, grantResults.length); ++i) {
			if (permissions[i].equals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				if(grantResults[i] == PackageManager.PERMISSION_GRANTED) {
					runPendingWriteTask();
					getVideoApp().sendEvent("granted_write_permission");
				} else {
					getVideoApp().sendEvent("rejected_write_permission");
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// initContent runs again on every resume as well as in onCreate, so subclasses must make
		// it safe to repeat.
		initContent();
		// AdMob initialisation is postponed by 1000 ms after resume.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				initAdmob();
			}
		}, 1000);

		// When another activity already finished AdMob initialisation, this instance starts its ad
		// session here, because the init callback is only delivered to the activity that started
		// it.
		if (admobInitStatus == AdmobInitStatus.INIT_DONE && !adsStarted) startAdsSession();
		if (adView != null) {
			adView.resume();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the saved state bundle non-empty
		if (outState.isEmpty()) {
			outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		}

		// Each flag is false when its dialog is null, so onCreate reopens only dialogs that were
		// actually on screen.
		outState.putBoolean(FLOATING_AD_SHOWING_KEY, floatingAdDialog != null && floatingAdDialog.isShowing());
		outState.putBoolean(PRO_DIALOG_SHOWING_KEY, proDialog != null && proDialog.isShowing());
		outState.putBoolean(PRO_DIALOG_DETAILS_SHOWING_KEY, proDialog != null && proDialog.isDetailsVisible());
		outState.putBoolean(PRO_DIALOG_CANCEL_SHOWING_KEY, proDialog != null && proDialog.isShowPurchaseButton());
		// The scroll position is saved only for ScrollProDialog; other dialogs reopen at 0 through
		// the default in onCreate.
		if (proDialog instanceof ScrollProDialog) {
			outState.putInt(PRO_DIALOG_SCROLL_KEY, ((ScrollProDialog) proDialog).getScrollPosition());
		}
		outState.putString(SUBSCRIPTION_PRICE_KEY, subscriptionPrice);
	}

	@Override
	protected void onStart() {
		getAppLogger().log(getClass().getSimpleName() + " onStart");
		// Pending autoload prompts are checked before super.onStart, and purchases are restored
		// only when billing is both enabled and supported.
		checkPendingPrompts();
		if (isBillingEnabled()) {
			if (billingSupported) {
				restorePurchasesAsync();
			}
		}

		// The pro dialog's video runs only while the activity is started; onStop pauses it.
		if (proDialog != null && proDialog.isShowing()) {
			proDialog.startVideo();
		}
		started = true;
		super.onStart();
	}

	@Override
	protected void onStop() {
		getAppLogger().log(getClass().getSimpleName() + " onStop");
		if (proDialog != null && proDialog.isShowing()) {
			proDialog.stopVideo();
		}
		started = false;
		super.onStop();
	}

	@Override
	protected void unlockAllItems() {
		// Unlocks through the permanent path and as a new unlock, so the confirmation dialog is
		// shown.
		applyPurchaseResult(false, false);
	}

	@Override
	protected void unlockSomeItems(List<Integer> featureToUnlock) {
	}

	protected String getBatchUnlockSku() {
		return ((VideoLibraryApp) getApplication()).getProVersionName();
	}

	protected String getSubscriptionPriceText() {
		// Picks the stored price for the current subscription type. For example, with PROMO and no
		// stored promo price, the empty check below falls back to the subscriptionPrice field.
		String price = null;
		if(subscriptionType == SubscriptionType.NORMAL){
			price = UsageStore.getSubscriptionPrice(this);
		}else if(subscriptionType == SubscriptionType.PROMO){
			price = UsageStore.getPromoSubscriptionPrice(this);
		}else if(subscriptionType == SubscriptionType.NEW_USER_PROMO){
			price = UsageStore.getNewUserPromoSubscriptionPrice(this);
		}
		return TextUtils.isEmpty(price) ? subscriptionPrice : price;
	}

	protected SharedPreferences getDialogPreferences() {
		return getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
	}

	@Override
	protected void restorePurchasesAsync() {
		List<String> skus = getBillingSubsSkus();
		if(!skus.isEmpty()){
			restorePurchasesAsync(true, null, skus);
		}else {
			super.restorePurchasesAsync();
		}
	}

	public void onReady() {

	}

	protected String getBatchSku() {
		return ((VideoLibraryApp) getApplication()).getFaqUrl();
	}

	/**
	 * Marks an app-open ad as pending after launching another activity. When the target resolves
	 * outside this package, the next app-open trigger is skipped. An unresolved intent gives an
	 * empty class name, which fails the startsWith check and also sets the skip.
	 */
	@Override
	public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
		super.startActivityForResult(intent, requestCode, options);
		getVideoApp().setAppOpenPending(true);
		ComponentName cn = intent.resolveActivity(getPackageManager());
		String className = cn!=null?cn.getClassName():"";
		Log.i("AppOpen","startActivity, class="+className);
		if (!className.startsWith(getPackageName())) {
			Log.i("AppOpen","next trigger ignored");
			getVideoApp().setSkipNextAppOpen(true);
		}
	}

	protected LoggerSP getAppLogger() {
		return getVideoApp().getLogger();
	}

	/**
	 * Upgrade SKU priority: an active promotion whose end date is after the helper's current date,
	 * then the rate SKU when the user liked or follows, then the video-banner SKU when promo SKUs
	 * are enabled, and finally the pro version key.
	 */
	protected String getUpgradeSku() {
		PromotionContentHelper promoStore = getVideoApp().getPromotionContentHelper();
		PromotionData promo = getVideoApp().getPromotionData();

		if (promoStore != null
				&& promo != null
				&& promo.isActive()) {
			boolean isPromo = promoStore.getCurrentDate(this).before(promo.getEndDate());
			if(isPromo) {
				return promo.getSku();
			}
		}

		String rateSku = getVideoApp().getRateKey();
		if (rateSku != null) {
			SocialChecker socialChecker = getVideoApp().getSocialManager();
			if (socialChecker != null) {
				if (socialChecker.isLiked(this) || socialChecker.isFollowing(this)) {
					return rateSku;
				}
			}
		}

		String videoBanner = getVideoApp().getVideoBannerUrl();
		if(videoBanner != null) {
			if(getVideoApp().getAppsSharedPreferences().isPromoSkuEnabled()) {
				return videoBanner;
			}
		}

		return ((VideoLibraryApp) getApplication()).getProVersionKey();
	}

	@Override
	protected void onUnlockAllItems() {

	}

	@Override
	protected boolean handleUnlockError(KeyModuleTask.KeyModuleResult result) {
		return false;
	}

	@Override
	protected void onUnlockSomeItems() {
	}

	protected VideoLibraryApp getVideoApp() {
		return (VideoLibraryApp) getApplication();
	}

	/**
	 * A null dialog throws here and is ignored; floatingAdDialog is reset to null only when
	 * dismiss succeeds.
	 */
	public void dismissFloatingAd() {
		try {
			floatingAdDialog.dismiss();
			floatingAdDialog = null;
		}catch (Throwable ignored) {
		}
	}

	protected void dismissProDialog() {
		try {
			proDialog.dismiss();
		}catch (Throwable ignored){
		}
	}

	protected void initAdmob() {
		// The static status makes only the first caller in the process start MobileAds.
		// INIT_IN_PROGRESS stops a second start while the first is still pending.
		if (admobInitStatus == AdmobInitStatus.NOT_INITIALIZED) {
			admobInitStatus = AdmobInitStatus.INIT_IN_PROGRESS;

			MobileAds.initialize(this, new OnInitializationCompleteListener() {
				@Override
				public void onInitializationComplete(InitializationStatus initializationStatus) {
					// The completion callback marks initialisation done for every activity, but
					// starts the ad session only on the activity that made this call.
					admobInitStatus = AdmobInitStatus.INIT_DONE;
					initAdsIfNeeded();
				}
			});

			initAudienceNetwork();

		}
	}

	protected void initAudienceNetwork() {
		// Audience Network is initialised only when the application asks for deferred init; any
		// failure is logged and otherwise ignored.
		if (getVideoApp().shouldDeferInit()) {
			try {
				AudienceNetworkAds.initialize(getApplicationContext());
			} catch (Throwable t) {
				Log.e("BaseActivity", "Failed to initialize Audience Network Ads", t);
			}
		}
	}

	protected void showProDialogDefault(boolean showCancel, boolean showDetails) {
		showProDialogAt(showCancel, showDetails, 0);
	}

	@Override
	protected void onInventoryQueried(final Map<String, com.android.billingclient.api.SkuDetails> details, final List<com.android.billingclient.api.Purchase> purchases) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String sk = getVideoApp().getPromoCode();
				if (!TextUtils.isEmpty(sk)) {
					com.android.billingclient.api.SkuDetails sd = details.get(sk);
					if (sd != null) {
						subscriptionPrice = sd.getPrice();
						UsageStore.setSubscriptionPrice(getApplicationContext(), subscriptionPrice);
						UsageStore.setSubscriptionPriceMicros(getApplicationContext(), sd.getPriceAmountMicros());
					}
				}
				String promoSubs = getVideoApp().getExportFolder();
				if(!TextUtils.isEmpty(promoSubs)){
					com.android.billingclient.api.SkuDetails sd = details.get(promoSubs);
					if(sd != null){
						UsageStore.setPromoSubscriptionPrice(getApplicationContext(), sd.getPrice());
						UsageStore.setPromoSubscriptionPriceMicros(getApplicationContext(), sd.getPriceAmountMicros());
					}
				}

				String newUserPromoSub = getVideoApp().getAdsFolder();
				if(!TextUtils.isEmpty(newUserPromoSub)){
					com.android.billingclient.api.SkuDetails sd = details.get(newUserPromoSub);
					if(sd != null){
						UsageStore.setNewUserPromoSubscriptionPrice(getApplicationContext(), sd.getPrice());
						UsageStore.setNewUserPromoSubscriptionPriceMicros(getApplicationContext(), sd.getPriceAmountMicros());
					}
				}

				if (UsageStore.isFullVersion(BaseActivity.this) && purchases != null && purchases.isEmpty()) {
					UsageStore.setFullVersionUnlessPermanent(BaseActivity.this, false);
					UsageStore.setFullVersionFromSubscription(BaseActivity.this, false);
					UsageStore.setFullVersionFromPromoSubscription(BaseActivity.this, false);
					UsageStore.setFullVersionFromNewUserPromoSubscription(BaseActivity.this, false);
					resetPurchaseState();
				}
			}
		});
	}

	/**
	 * Returns false without showing anything while the pro dialog is showing, when the full
	 * version is unlocked, or while a floating ad is already on screen. Otherwise it builds a new
	 * AdDialog with the current price and session timeout and returns the result of tryShow.
	 */
	public boolean showFloatingAd(boolean ignoreTimeout) {
		if (!isProDialogNotShowing()) {
			return false;
		}
		if (UsageStore.isFullVersion(this)) {
			return false;
		}
		if (floatingAdDialog != null && floatingAdDialog.isShowing()) {
			return false;
		}

		floatingAdDialog = new AdDialog(this,getVideoApp().getFloatingAdHolder(), getSubscriptionPriceText(), getVideoApp().getSessionTimeoutMillis());
		// Acting on the floating ad opens the pro dialog with cancel enabled and logs where it was
		// opened from.
		floatingAdDialog.setCallback(new AdDialog.ActionListener() {
			@Override
			public void onAction(AdDialog dialog) {
				showProDialogDefault(true, false);
				getVideoApp().sendEvent("opened_prodialog_floatingad");
			}
		});

		return floatingAdDialog.tryShow(ignoreTimeout);
	}

	/**
	 * With a promo app, batchMessage goes into the extra-message view and is hidden when null.
	 * Without a promo app, it is appended to the buy message after a blank line.
	 */
	protected void showCustomUpgradeDialog(String batchMessage, String batchSku, android.content.DialogInterface.OnClickListener buyListener) {
		PromoApp promoApp = null;

		if (getVideoApp().shouldShowPromo()) {
			promoApp = getVideoApp().getAppsSharedPreferences().getPromoApp();
		}

		View contentView = null;

		String buyMessage = getUpgradeToFullVersionBuyMessage(getUpgradeSku());
		if (promoApp != null) {
			contentView = LayoutInflater.from(this).inflate(AppResources.LayoutResources.upgradePromoContent, null, false);
			TextView buyView = (TextView) contentView.findViewById(AppResources.IdResources.upgradeBuyMessage);
			buyView.setText(buyMessage);
			TextView promoMsg = (TextView) contentView.findViewById(AppResources.IdResources.upgradeExtraMessage);
			promoMsg.setText(batchMessage);
			promoMsg.setVisibility(batchMessage == null ? View.GONE : View.VISIBLE);
			ImageView promoIcon = (ImageView) contentView.findViewById(AppResources.IdResources.upgradePromoIcon);
			promoIcon.setImageResource(promoApp.iconResId);
		}else if (batchMessage != null) {
			buyMessage = StringBuilderUtils.join(buyMessage, "\n\n", batchMessage);
		}

		showUpgradeToFullVersionDialog(getUpgradeSku(), getAmazonSku(), buyMessage, contentView, batchSku, buyListener);
	}

	/**
	 * Process-wide AdMob state: NOT_INITIALIZED until initAdmob starts, INIT_IN_PROGRESS until the
	 * completion callback, then INIT_DONE.
	 */
	public enum AdmobInitStatus {
		NOT_INITIALIZED,
		INIT_IN_PROGRESS,
		INIT_DONE
	}

	/**
	 * A missing view id gives null, and setBannerView then only clears the field.
	 */
	protected void bindBannerView(int viewId){
		View banner = findViewById(viewId);
		setBannerView(banner);
	}

	protected void setBannerView(View bannerView) {
		this.bannerView = bannerView;

		if (this.bannerView != null) {
			// Tapping the banner opens the pro dialog without a cancel option when promo text
			// exists, otherwise the upgrade dialog with the batch link.
			this.bannerView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (getVideoApp().hasPromoText()) {
						showProDialogDefault(false, false);
						getVideoApp().sendEvent(StringBuilderUtils.newBuilder("opened_prodialog_gopro_").append(BaseActivity.this.getClass().getSimpleName()).toString());
					} else {
						showUpgradeDialog(true);
					}
				}
			});
			updateBannerVisibility();
		}
	}

	protected void showRateDialogDefault(boolean hideNever) {
		showRateDialog(hideNever, getVideoApp().getMaxRecentViews());
	}

	protected void showRateDialog(boolean hideNever, int maxRecentViews) {
		String title = getString(AppResources.StringResources.rateDialogTitle);
		String message = getString(AppResources.StringResources.rateDialogMessage);
		String yesText = getString(AppResources.StringResources.rateDialogYes);
		String notText = getString(AppResources.StringResources.rateDialogNo);

		// hideNever is inverted and passed on as showNever.
		showRateDialog(title, message, maxRecentViews, 2000, yesText, notText, !hideNever);
	}

	/**
	 * Loads a banner without hiding the container when it is empty.
	 */
	protected boolean loadBannerAd(String unitId, AdSize size, final ViewGroup adLayout) {
		return loadBannerAdWithListener(unitId, size, adLayout, false);
	}

	/**
	 * Adds a new AdView to adLayout and loads it only while the full version is locked; the return
	 * value says whether loading was started. With showEmptyAsGone, the layout is hidden on load
	 * failure or when no ad is loaded, and shown again on success.
	 */
	protected boolean loadBannerAdWithListener(String unitId, AdSize size, final ViewGroup adLayout, boolean showEmptyAsGone) {
		if (!UsageStore.isFullVersion(this)) {
			adView = new AdView(this);
			adView.setAdSize(size);
			adView.setAdUnitId(unitId);
			adLayout.addView(adView);
			AdRequest.Builder adRequest = new AdRequest.Builder();
			// When GDPR applies and personalised ads were not accepted, the npa=1 extra asks AdMob
			// for non-personalised ads.
			if(isGDPRRequired(this) && !isPersonalizedAdsAccepted(this)) {
				Bundle extras = new Bundle();
				extras.putString("npa", "1");
				adRequest.addNetworkExtrasBundle(AdMobAdapter.class, extras);
			}
			AdRequest request = adRequest.build();

			if (showEmptyAsGone) {
				// The wrapper forwards every callback to any listener already set on the view and
				// adds the layout visibility change.
				final AdListener originalListener = adView.getAdListener();
				adView.setAdListener(new AdListener() {
					@Override
					public void onAdClicked() {
						if (originalListener != null) {
							originalListener.onAdClicked();
						}
					}
					@Override
					public void onAdClosed() {
						if (originalListener != null) {
							originalListener.onAdClosed();
						}
					}
					@Override
					public void onAdFailedToLoad(LoadAdError error) {
						if (originalListener != null) {
							originalListener.onAdFailedToLoad(error);
						}
						adLayout.setVisibility(View.GONE);
					}
					@Override
					public void onAdImpression() {
						if (originalListener != null) {
							originalListener.onAdImpression();
						}
					}
					@Override
					public void onAdLoaded() {
						if (originalListener != null) {
							originalListener.onAdLoaded();
						}
						adLayout.setVisibility(View.VISIBLE);
					}
					@Override
					public void onAdOpened() {
						if (originalListener != null) {
							originalListener.onAdOpened();
						}
					}
				});
			}

			// If loadAd throws, the field is cleared and false is returned.
			try {
				adView.loadAd(request);
				return true;
			} catch (Exception e) {
				adView = null;
				return false;
			}
		}

		if(showEmptyAsGone) {
			adLayout.setVisibility(View.GONE);
		}
		return false;
	}

	protected void setDialogPreference(final int id, final boolean value) {
		// commit writes synchronously, so isDialogPreferenceEnabled sees the value immediately
		// after this call.
		getDialogPreferences().edit().putBoolean(String.valueOf(id), value).commit();
	}

	protected Dialog createConfirmDialog(final int dialogId, String title, String message, DialogInterface.OnClickListener positiveListener, boolean negative) {
		View content = LayoutInflater.from(this).inflate(AppResources.LayoutResources.confirmDialogContent, null);
		CheckBox checkBox = (CheckBox) content.findViewById(AppResources.IdResources.confirmDialogCheckBox);
		// A ticked checkbox stores false for this dialog id, which disables the dialog through
		// isDialogPreferenceEnabled; unticking stores true again.
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setDialogPreference(dialogId, !isChecked);
			}
		});
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this).setView(content).setTitle(title).setMessage(message).setPositiveButton(AppResources.StringResources.confirmDialogPositive, positiveListener);
		if (negative) {
			dialogBuilder.setNegativeButton(AppResources.StringResources.confirmDialogNegative, null);
		}
		return dialogBuilder.create();
	}

	protected void showProDialogAt(boolean showCancel, boolean showDetails, int scroll) {
		// The open event is logged only when the dialog starts without details, so restoring a
		// dialog with details showing sends no event.
		if(!showDetails) {
			getVideoApp().sendEvent("opened_prodialog");
		}
		// Replaces any earlier proDialog reference; the previous dialog is not dismissed here.
		proDialog = createProDialog(getVideoApp().getProFeatureTexts(), getVideoApp().getProIncludedFeatures(), getVideoApp().getProExcludedFeatures(), showCancel, getSubscriptionPriceText(), subscriptionType, showDetails, scroll);
		proDialog.setSubscriptionType(subscriptionType);
		proDialog.setListener(new ProDialog.ProDialogListener() {
			@Override
			public void onHeaderClick(ProDialog dialog) {
				// Tapping the header triggers a purchase restore.
				restorePurchasesAsync();
			}

			@Override
			public void onDismissed(ProDialog dialog) {
				onProDialogDismissed(dialog);
			}

            @Override
            public void onBuyClick(ProDialog dialog) {
				// Buys the subscription SKU matching subscriptionType; it stays null if the type
				// matches none of the branches.
				String sku = null;
				if(subscriptionType == SubscriptionType.NORMAL) {
					sku = getVideoApp().getPromoCode();
				}else if(subscriptionType == SubscriptionType.PROMO){
					sku = getVideoApp().getExportFolder();
				}else if(subscriptionType == SubscriptionType.NEW_USER_PROMO){
					sku = getVideoApp().getAdsFolder();
				}
                purchaseSubscription(sku);
            }

            @Override
            public void onManageClick(ProDialog dialog) {
                String packageName = getApplicationInfo().packageName;
				// Opens the store's subscription management page for the subscription that
				// actually unlocked the app, defaulting to the main one. Locale.US keeps the
				// formatting independent of the device locale.
				String sk = getVideoApp().getPromoCode();
				if(UsageStore.isFullVersionFromPromoSubscription(BaseActivity.this)) {
					sk = getVideoApp().getExportFolder();
				}else if(UsageStore.isFullVersionFromNewUserPromoSubscription(BaseActivity.this)) {
					sk = getVideoApp().getAdsFolder();
				}
                String url = String.format(Locale.US, "https://play.google.com/store/account/subscriptions?sku=%s&package=%s", sk, packageName);
                NetHelper.showPage(BaseActivity.this, url);
            }
        });
		proDialog.show();
	}

	protected ProDialog createProDialog(String[] featureTexts, String[] includedFeatures, String[] excludedFeatures, boolean showCancel, String price, SubscriptionType type, boolean showDetails, int scroll) {
		// With no known price, the subscription URL for the type is passed in the price argument
		// when it is non-empty.
		if(TextUtils.isEmpty(price)) {
			String subUrl = getVideoApp().getSubscriptionUrl(type);
			if(!TextUtils.isEmpty(subUrl)) {
				price = subUrl;
			}
		}
		return getVideoApp().createSubscriptionDialog(this, featureTexts, includedFeatures, excludedFeatures, showCancel, price, type, showDetails, scroll);
	}

	/**
	 * Hook for subclasses, called when the pro dialog is dismissed; it does nothing by default.
	 */
	protected void onProDialogDismissed(ProDialog dialog) {
	}
}
