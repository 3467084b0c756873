/*
 * The application object sets up crash reporting, logging and activity tracking at startup, and
 * hands out lazily created shared helpers to the rest of the app. Subclasses override the many
 * hook methods that return null, false or fixed defaults here to supply ad unit ids, URLs and
 * feature switches. Incoming push messages pass through a chain of handlers in
 * createFirebaseMessagingCallback, and the first handler that claims a message stops the rest.
 * Lifecycle callbacks count started activities to detect a return from background and drive the
 * floating ad. They share the appOpenPending flag with setAppOpenPending, so a pending app-open ad
 * suppresses the floating one.
 */
package com.mobile.bizo.videolibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.firebase.messaging.RemoteMessage;
import com.mobile.bizo.ads.AdManager;
import com.mobile.bizo.ads.AppOpenAdmobManager;
import com.mobile.bizo.ads.NativeAdsManager;
import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.FirebaseHelper;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.LoggerSP;
import com.mobile.bizo.common.LoggerSPCrashlytics;
import com.mobile.bizo.common.Util;
import com.mobile.bizo.content.ContentHelper;
import com.mobile.bizo.notifications.NotificationDisplay;
import com.mobile.bizo.promotion.PromotionContentHelper;
import com.mobile.bizo.promotion.PromotionData;
import com.mobile.bizo.social.AppFirebaseMessagingService;
import com.mobile.bizo.social.SocialChecker;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

import adtest.AdTestChecker;
import tracker.ForegroundTracker;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.acra.config.CoreConfigurationBuilder;

public class VideoLibraryApp extends AppLibraryApp {
	/**
	 * Cap on views whose decoded backgrounds cacheViewBackground keeps alive; caching a fourth new
	 * view recycles the oldest one's bitmap.
	 */
	private static final int MAX_RECENT_VIEWS = 3;
	
	/**
	 * One preferences file serves both as LoggerSP storage and as ACRA's additional shared
	 * preferences, so crash reports carry the log kept there.
	 */
	protected static final String LOGGER_PREFERENCES_NAME = "loggerPreferences";
	
	// FCM remote config params
	public static final String EXCEPT_PROCESSING = "exceptProcessing";
	public static final String PRO_V2_ENABLED = "pro_v2_enabled";
	public static final String WATERMARK_TYPE = "watermark_type";
	public static final String NEW_USER_PROMO_SUB_HOURS = "new_user_promo_sub_hours";
	public static final String GO_PRO_BUTTON_ENABLED = "go_pro_button_enabled";
	public static final String MENU_RETURN_PRO_DIALOG_FREQ = "menu_return_pro_dialog_freq";
	public static final String VIDEO_PLAYER_ADS_ENABLED = "video_player_ads_enabled";
	public static final String VIDEO_PLAYER_ADS = "video_player_ads";
	public static final String PLAYER_AD_ON_EXIT = "player_ad_on_exit";
	public static final String PLAYER_FEEDBACK_ENABLED = "player_feedback_enabled";
	public static final String SAVE_ADS_ENABLED = "save_ads_enabled";
	public static final String RATE_PROCESSING_COUNT = "rate_processing_count";
	public static final String RATE_APPLAUNCH_COUNT = "rate_applaunch_count";
	public static final String RATE_GAP_HOURS = "rate_gap_hours";
	public static final String DELAYED_ADS = "delayed_ads";
	public static final String ADAPTIVE_BANNERS = "adaptive_banners";
	public static final String APP_LAUNCH_AD_ENABLED = "app_launch_ad_enabled";
	public static final String REMOVE_WATERMARK_AD_COUNT = "remove_watermark_ad_count";
	public static final String REMOVE_WATERMARK_AD_GAP_HOURS = "remove_watermark_ad_gap_hours";
	public static final String RETENTION_NOTIFICATIONS_ENABLED = "retention_notifications_enabled";
	
	/**
	 * Passed to getSubscriptionUrl and createSubscriptionDialog; the base implementations in this
	 * class do not branch on it.
	 */
	public enum SubscriptionType {
		NORMAL, PROMO, NEW_USER_PROMO
	}
	
	private NativeAdsManager nativeAdsManager;
	private LoggerSP loggerSP;
	/**
	 * Boxed so that null means not yet decided; isACRAEenabled fills it once and returns the
	 * cached value afterwards.
	 */
	private Boolean acraEnabled;

	private ConfigDataManager examplesConfigManager;
	private ConfigDataManager trailersConfigManager;
	private UsersContentDbManager usersContentDbManager;
	private Picasso picasso;
	
	/**
	 * Created in setupActivityTracking only when getFloatingAdUnitId is non-empty, so it stays
	 * null otherwise and every user must check for null.
	 */
	private ForegroundTracker floatingAdHolder;

	private AppOpenAdmobManager appOpenAdManager;
	private AppOpenAdmobManager appOpenAdManagerAlt;
	/**
	 * Set through setAppOpenPending and cleared on every onActivityStarted, so it only affects the
	 * next foreground transition.
	 */
	private boolean appOpenPending;
	/**
	 * Read and reset by the callback in createAppOpenAdManager, so one call to
	 * setSkipNextAppOpen(true) blocks exactly one app-open ad.
	 */
	private boolean skipNextAppOpen;
	
	private SocialChecker socialManager;
	
	private AppsSharedPreferences appsSharedPreferences;
	private AppSettings appSettings;
	private InviteHelper inviteHelper;
	private ExampleVideosContentHelper exampleVideosManager;
	private PromotionContentHelper promotionContentHelper;
	/**
	 * Ordered least recently used first; cacheViewBackground moves touched views to the tail.
	 */
	private LinkedList<View> recentViews = new LinkedList<View>();
	
	public Class<? extends Activity> getVideoEditorActivityClass() {
		return VideoEditor.class;
	}
	
	/**
	 * Builds the two app-open managers, which differ only in the first flag, each at most once;
	 * repeated calls keep the existing instances.
	 */
	public void initAdManagers() {
		if(appOpenAdManager == null) {
			appOpenAdManager = createAppOpenAdManager(true);
		}
		if(appOpenAdManagerAlt == null) {
			appOpenAdManagerAlt = createAppOpenAdManager(false);
		}
	}
	
	public ExtraTrailersContentHelper createExtraTrailersHelper() {
		// Returns null when getTrailerKeys gives no keys, so callers must handle a missing helper.
		return hasTrailerContent() ? (new ExtraTrailersContentHelper(30)) : null;
	}
	
	protected void setupActivityTracking() {
		// Class name of the launcher activity, captured once; onActivityCreated compares against
		// it to treat a re-created launcher as a fresh launch.
		final String launcherClass = getPackageManager().getLaunchIntentForPackage(getPackageName()).getComponent().getClassName();
		
		if(!TextUtils.isEmpty(getFloatingAdUnitId())) {
			floatingAdHolder = new ForegroundTracker(this, getFloatingAdUnitId());
		}
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			boolean firstLaunch = true;
			// Whether the most recently created activity was restored from saved state; set in
			// onActivityCreated, read in the following onActivityStarted.
			boolean savedState;
			// Activities started but not yet stopped; 0 means the app is in the background.
			int startedCount = 0;
			
			@Override
			public void onActivityStopped(Activity activity) {
				startedCount--;
				if(startedCount == 0) {
					Log.i("test", "background");
				}
			}
			
			@Override
			public void onActivityStarted(Activity activity) {
				// A count of 0 here means the app is coming to the foreground. The floating ad
				// appears only on a genuine return: not the first launch, not a re-creation from
				// saved state, not while an app-open ad is pending, and only for a BaseActivity.
				// Example: leaving from the editor drops the count from 1 to 0, and returning
				// starts it with firstLaunch and savedState false, so the ad shows.
				if(startedCount == 0) {
					if(!firstLaunch && !savedState && !appOpenPending && activity instanceof BaseActivity) {
						((BaseActivity) activity).showFloatingAd(false);
					}
				}
				startedCount++;
				
				// Each start resets all three flags, so they only describe the transition just
				// handled.
				firstLaunch = false;
				savedState = false;
				appOpenPending = false;
			}
			
			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
				// Nothing to do
			}
			
			@Override
			public void onActivityResumed(Activity activity) {
				if(floatingAdHolder != null) {
					floatingAdHolder.resumeAd();
				}
			}
			
			@Override
			public void onActivityPaused(Activity activity) {
				if(floatingAdHolder != null) {
					floatingAdHolder.pauseAd();
				}
			}
			
			@Override
			public void onActivityDestroyed(Activity activity) {
			}
			
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				savedState = savedInstanceState != null;
				// Re-creating the launcher activity counts as a new launch, so no floating ad
				// follows it.
				if(launcherClass.equals(activity.getComponentName().getClassName())) {
					firstLaunch = true;
				}
			}
		});		
	}

	public synchronized ConfigDataManager getTrailersConfigManager() {
		// Built only when trailer keys exist; otherwise the field stays null and null is returned.
		// Downloaded "video" items go to the app video directory, and their local path is saved
		// under "video_filepath".
		if(trailersConfigManager == null && hasTrailerContent()) {
			trailersConfigManager = new ConfigDataManager(this, getTrailerKeys(), "trailersPrefs");
			trailersConfigManager.getAdditionalDownloadConfigurations().add(
					new ConfigDataManager.AdditionalDataDownloadConfiguration("video", StorageDirs.getAppVideoDir(this), true) {
						@Override
						public boolean onDownloadingError(Map<String, String> dataFromKey) {
							return false;
						}
						@Override
						public String getDownloadFilePersistanceLabel() {
							return "video_filepath";
						}
					});
		}
		return trailersConfigManager;
	}
	
	public String getPrivacyPolicyUrl() {
		throw new NotImplementedException();
	}
	
	public boolean hasTrailerContent() {
		String[] trailerKeys = getTrailerKeys();
		// Null and an empty array both mean there is no trailer content.
		return trailerKeys != null && trailerKeys.length > 0;
	}
	
	public String getSupportUrl() {
		return getTermsUrl();
	}
	
	public String getTermsUrl() {
		throw new NotImplementedException();
	}
	
	public boolean hasNativeAdUnitId() {
		return getNativeAdUnitId() != null;
	}
	
	public boolean isGoProButtonEnabled() {
		return FirebaseHelper.getFCMBoolean(this, GO_PRO_BUTTON_ENABLED, false);
	}
	
	public String getSupportEmail() {
		return getContactEmail();
	}
	
	public ForegroundTracker getFloatingAdHolder() {
		return floatingAdHolder;
	}
	
	public boolean isBetaBuild() {
		return false;
	}
	
	public boolean hasPromoText() {
		return !TextUtils.isEmpty(getPromoCode());
	}
	
	public Intent createFrameChooserIntent() {
		return new Intent(getApplicationContext(), FrameChooser.class);
	}
	
	public boolean isFrameChooserOpen() {
		return FrameChooser.isSaveTaskRunning();
	}
	
	public String getHdRewardedAdUnitId() {
		throw new NotImplementedException();
	}
	
	public void showInitialDialog() {
		// The ad test check runs only when a subclass supplies test values.
		Integer[] adTestValues = getAdTestValues();
		if(adTestValues != null) {
			new AdTestChecker(adTestValues).check(this);
		}
	}
	
	public SocialChecker getSocialManager() {
		if(socialManager == null) {
			socialManager = new SocialChecker(getApplicationContext());
		}
		
		return socialManager;
	}
	
	public LoggerSP getLogger() {
		return loggerSP;
	}
	
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// SplitCompat must be installed right after the base context is attached so code and
		// resources from installed split modules can be loaded.
		SplitCompat.install(this);
		
		// Unless a subclass defers it, shouldInitialize runs here, before onCreate.
		if (!shouldDeferInit()) {
			shouldInitialize();
		}
	}
	
	public boolean shouldDeferInit() {
		return false;
	}
	
	public String getAppName() {
		throw new NotImplementedException();
	}
	
	@Override
	protected CoreConfigurationBuilder configureACRA() {
		return configureACRAFormUri()
                .setAdditionalSharedPreferences(LOGGER_PREFERENCES_NAME);
	}
	
	@Override
	protected AppFirebaseMessagingService.MessagingCallback createFirebaseMessagingCallback() {
		// Gets every message no handler below claims; may be null, in which case such messages are
		// reported as unhandled.
		final AppFirebaseMessagingService.MessagingCallback defaultCallback = super.createFirebaseMessagingCallback();
		
		return new AppFirebaseMessagingService.MessagingCallback() {
			@Override
			public boolean handleMessage(RemoteMessage remoteMessage) {
				
				// Social check
				SocialChecker socialChecker = getSocialManager();
				// The order matters: the social checker sees every message first, then the
				// showForeground marker, push messages, the autoload pro check and promo
				// notifications; the first that returns true consumes the message.
				if(socialChecker != null && socialChecker.handleMessage(getApplicationContext(), remoteMessage)) {
					return true;
				}
				
				// Exception for processing
				Map<String, String> data = remoteMessage.getData();
				// A message whose showForeground equals EXCEPT_PROCESSING, in any case, is always
				// consumed, but it is displayed only while no frame save task is running.
				if(EXCEPT_PROCESSING.equalsIgnoreCase(data.get("showForeground"))) {
					if (!isFrameChooserOpen()) {
						NotificationDisplay.show(getApplicationContext(), 1000, remoteMessage);
					}
					return true;
				}
				
				// Push messages
				if(PushMessageHandler.handleMessage(getApplicationContext(), remoteMessage)) {
					return true;
				}
				
				// Autopopup pro
				if(AutoloadProDialogHelper.isAutoloadMessage(getApplicationContext(), remoteMessage)) {
					return true;
				}
				
				// Promo notification
				if(PromoNotificationHandler.handleMessage(getApplicationContext(), remoteMessage)) {
					return true;
				}
				
				// Default callback behaviour
				return defaultCallback != null ? defaultCallback.handleMessage(remoteMessage) : false;
			}
		};
	}
	
	public boolean isProV2DefaultEnabled() {
		return false;
	}
	
	@Override
	protected Map<String, Object> getFirebaseRemoteConfigDefaults() {
		// Adds to the inherited defaults; these apply until Remote Config supplies values.
		// RATE_GAP_HOURS is 365.0 * 24 = 8760 hours, one year.
		Map<String, Object> defaults = super.getFirebaseRemoteConfigDefaults();
		defaults.put(VIDEO_PLAYER_ADS_ENABLED, true);
		defaults.put(VIDEO_PLAYER_ADS, "aat , fb , admob , unity");
		defaults.put(SAVE_ADS_ENABLED, false);
		defaults.put(RATE_PROCESSING_COUNT, 10);
		defaults.put(RATE_APPLAUNCH_COUNT, 10);
		defaults.put(RATE_GAP_HOURS, 365.0 * 24);
		defaults.put(DELAYED_ADS, 0);
		defaults.put(ADAPTIVE_BANNERS, 0);
		return defaults;
	}
	
	public Picasso getPicasso() {
		if (picasso == null) {
			// The memory cache holds 6291456 bytes, which is 6 * 1024 * 1024, or 6 MiB of decoded
			// images; built once and reused.
			picasso = new Picasso.Builder(this).memoryCache(new LruCache(6291456)).build();
		}
		return picasso;
	}
	
	@Override
	protected boolean isACRAEenabled() {
		if (acraEnabled == null) {
			final Integer[] testValues = getAdTestValues();
			Random r = new Random();
			// When test values exist, a random draw below 0.95 lets AdTestChecker decide, so about
			// 95% of processes follow it; otherwise the inherited setting applies. The result is
			// cached, so the draw happens once per app instance.
			if (testValues != null && r.nextFloat() < 0.95f) {
				acraEnabled = new AdTestChecker(testValues).shouldEnableAcra(this);
			} else {
				acraEnabled = super.isACRAEenabled();
			}
		}
		
		return acraEnabled;
	}
	
	public Set<FFmpegManager.Filter> getVideoFilters() {
		// A new empty set on each call; subclasses override to offer filters.
		return new LinkedHashSet<FFmpegManager.Filter>();
	}
	
	public List<ExtraItem> getExtraItems() {
		return new LinkedList<ExtraItem>();
	}
	
	
	public String[] getProFeatureTexts() {
		return new String[] { getString(AppResources.StringResources.app_keyword) };
	}
	
	public String[] getProIncludedFeatures() {
		return new String[] { getString(AppResources.StringResources.app_label) };
	}
	
	public String[] getProExcludedFeatures() {
		return new String[] { getString(AppResources.StringResources.app_keyword) };
	}
	
	public String getShareUrl() {
		return getAppUrl();
	}
	
	public String getAppUrl() {
		return null;
	}
	
	public String getUsersContentAdaptiveBannerId() {
		return null;
	}
	
	public String getAnalyticsKey() {
		throw new NotImplementedException();
	}
	
	public String getMarketUrl() {
		throw new NotImplementedException();
	}
	
	public String getBackupKey() {
		return null;
	}
	
	public String getFolderName() {
		return getString(AppResources.StringResources.app_folder_name);
	}
	
	public String getStorageName() {
		return null;
	}
	
	public String getAppOpenAdUnitId() {
		return null;
	}
	
	public String getPromoCode() {
		return null;
	}
	
	@Override
	protected String getAcraFormUri() {
		return "https://collector.tracepot.com/TRACEPOT_APP_ID";
	}
	
	public String getDefaultCategory() {
		return null;
	}
	
	public String getProVersionKey() {
		return "proversion";
	}
	
	public String getContactEmail() {
		return "contact@videoapp.example";
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Runs before the logger exists, so it must not log through getLogger.
		UsageStore.initExamplesUnlocked(this);
		
		// Until this line getLogger returns null, so nothing earlier in startup may use it.
		loggerSP = createLogger();
		setupLogger(getLogger());
		
		// Logi
		String processName = Util.getProcessName(this);
		getLogger().log("VideoLibraryApp onCreate, process=" + processName);
		
		// Activity tracking is set up only in the main process. Other processes on Android 9 and
		// later need their own WebView data directory suffix, because processes may not share one
		// WebView data directory; a missing process name falls back to "unknown_process".
		if(Util.isMainProcess(getApplicationContext())) {
			if(shouldTrackActivities()) {
				setupActivityTracking();
			}
		} else {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				WebView.setDataDirectorySuffix(TextUtils.isEmpty(processName) ? "unknown_process" : processName);
			}
		}
	}

	protected LoggerSP createLogger() {
        if(isFirebaseCrashlyticsEnabled()) {
            // The Crashlytics-backed logger is chosen when Firebase Crashlytics is enabled; both
            // variants use the same preferences file and the same size argument.
            return new LoggerSPCrashlytics(getApplicationContext(), LOGGER_PREFERENCES_NAME, 100);
        } else {
            return new LoggerSP(getApplicationContext(), LOGGER_PREFERENCES_NAME, 100);
        }
	}
	
	protected void setupLogger(LoggerSP logger) {
	}
	
	public String getOutputFilePath() {
		// DIRECTORY_MOVIES is the folder name "Movies", not an absolute path, so the result is
		// relative, such as "Movies/<folder name>".
		return new File(Environment.DIRECTORY_MOVIES, getFolderName()).getPath();
	}
	
	public String getMainUrl() {
		return null;
	}
	
	public String getVideoBannerUrl() {
		return null;
	}
	
	public String getPromoMessage(Activity activity) {
		return buildPromoMessage(activity, false, shouldShowPromo());
	}
	
	protected String buildPromoMessage(Activity activity, boolean isNotification, boolean showProduct) {
		String promoMessage = getString(AppResources.StringResources.promo_message);
		// The promo app is added only when showProduct and shouldShowPromo are both true and the
		// stored preferences hold one. A notification text is the title, a space and the message;
		// otherwise promo_message is used; a present promo app appends a space and its formatted
		// name.
		AppsSharedPreferences.PromoApp promoApp = showProduct && shouldShowPromo() ? getAppsSharedPreferences().getPromoApp() : null;
		return (isNotification ? getString(AppResources.StringResources.promo_notification_title) + " " + getString(AppResources.StringResources.promo_notification_message) : promoMessage)
			    + (promoApp != null ? " " + getString(AppResources.StringResources.promo_app_format, promoApp.name) : "");
	}
	
	public boolean shouldShowPromo() {
		return false;
	}
	
	public AppsSharedPreferences getAppsSharedPreferences() {
		if(appsSharedPreferences == null) {
			appsSharedPreferences = new AppsSharedPreferences(getApplicationContext());
		}
		
		return appsSharedPreferences;
	}
	
	public String getSecondaryUrl() {
		if (hasProfileSupport()) {
			throw new NotImplementedException();
		}
		return null;
	}
	
	public String getBannerUrl() {
		if (hasProfileSupport()) {
			throw new NotImplementedException();
		}
		return null;
	}
	
	public String getDefaultSourceName() {
		return getDefaultSourceType();
	}
	
	public String getProVersionName() {
		return getProVersionKey();
	}
	
	public String getDefaultSourceType() {
		return "video";
	}
	
	public boolean hasProfileSupport() {
		return false;
	}
	
	public synchronized UsersContentDbManager getUsersContentDbManager() {
		// Re-creates the manager whenever it is missing or reports itself closed, closing the
		// stale one first. If opening fails, null is returned and the failed instance stays in the
		// field, so callers must handle null.
		if(usersContentDbManager == null || !usersContentDbManager.isOpen()) {
			if(usersContentDbManager != null) {
				usersContentDbManager.close();
			}
			usersContentDbManager = new UsersContentDbManager(getApplicationContext());
			try {
				usersContentDbManager.open();
			} catch(Throwable e) {
				Log.e("ReverseApp", "Opening usersContentDBManager has failed", e);
				return null;
			}
		}
		return usersContentDbManager;
	}

	public Intent createVideoPlayerIntent() {
		return new Intent(getApplicationContext(), VideoPlayer.class);
	}
	
	public String getNativeAdUnitId() {
		return null;
	}
	
	public String getTermsKey() {
		return null;
	}
	
	public String getWatermarkRewardedAdUnitId() {
		return null;
	}
	
	public boolean isTestMode() {
		return false;
	}
	
	protected String getDefaultFileName() {
		return null;
	}
	
	public String getUsersContentUrl() {
		return "TODO";
	}
	
	public String getYoutubeDeveloperKey() {
		return "TODO";
	}

	public String getAdsFolder() {
		return null;
	}
	
	public String getExportFolder() {
		return null;
	}
	
	public String getMainKey() {
		return null;
	}
	
	public String getBackupUrl() {
		return null;
	}
	
	public String getRateKey() {
		return null;
	}
	
	public NativeAdsManager getNativeAdsManager() {
		if (nativeAdsManager == null) {
			nativeAdsManager = new NativeAdsManager(getApplicationContext(), 0, getNativeAdsConfigUrls());
		}

		return nativeAdsManager;
	}
	
	protected String[] getNativeAdsConfigUrls() {
		// The native ads config list is fetched over HTTPS from the host given by the inherited
		// HOMECLOUD_IP.
		return new String[] { "https://" + HOMECLOUD_IP + "/reklamyNatywne/native_ads_config.txt" };
	}
	
	public String getUsersContentRewardedAdUnitId() {
		throw new NotImplementedException();
	}
	
	public String getDefaultMediaType() {
		return "video";
	}
	
	public String getHelpUrl() {
		return null;
	}
	
	protected String getFeedbackUrl() {
		return null;
	}

	public String getAboutUrl() {
		return null;
	}
	
	public String getNativeAdKey() {
		return null;
	}
	
	public String getDonateUrl() {
		return null;
	}
	
	public String getSignupUrl() {
		return null;
	}
	
	public String getFaqUrl() {
		return null;
	}
	
	public String getTrackingId() {
		return null;
	}
	
	public String getExtraConfigUrl() {
		return null;
	}
	
	public String[] getTrailerKeys() {
		return null;
	}
	
	public boolean isAdSupportEnabled() {
		return true;
	}
	
	public Integer[] getAdTestValues() {
		return null;
	}
	
	public String getFloatingAdUnitId() {
		return null;
	}
	
	public List<ExtraProducts.ProductInfo> getExtraProducts() {
		return null;
	}
	
	public String getSubscriptionUrl(SubscriptionType type) {
		return null;
	}
	
	public String getBuildTag() {
		return null;
	}
	
	public int getMinVersion() {
		return 1;
	}
	
	public boolean isNetworkRequired() {
		return true;
	}
	
	public boolean shouldTrackActivities() {
		return false;
	}
	
	protected boolean shouldInitialize() {
		return true;
	}
	
	public long getSessionTimeoutMillis() {
		// 30 * 60 * 1000 = 1,800,000 ms, thirty minutes.
		return 30 * 60 * 1000;
	}
	
	public ConfigDataManager getExamplesConfigManager() {
		if(examplesConfigManager == null) {
			// Example videos download into an "examples" subfolder of the app video directory, and
			// each local path is saved under VIDEO_FILE_LABEL so ExampleVideosContentHelper can
			// find it.
			examplesConfigManager = new ConfigDataManager(this, new String[]{}, false, "examplesPrefs");
			examplesConfigManager.getAdditionalDownloadConfigurations().add(
					new ConfigDataManager.AdditionalDataDownloadConfiguration("video", new File(StorageDirs.getAppVideoDir(this), "examples"), true) {
						@Override
						public String getDownloadFilePersistanceLabel() {
							return ExampleVideosContentHelper.VIDEO_FILE_LABEL;
						}
					});
		}
		
		return examplesConfigManager;
	}
	
	public String getDefaultFolder() {
		return "video";
	}
	
	public synchronized ExampleVideosContentHelper getExampleVideosManager() {
		if(exampleVideosManager == null) {
			exampleVideosManager = new ExampleVideosContentHelper();
		}
		return exampleVideosManager;
	}
	
	/**
	 * Downloaded example videos in the editor and the menu preview; an app that enables them
	 * supplies getContentHelper.
	 */
	public boolean isExampleVideosEnabled() {
		return false;
	}
	
	public ContentHelper getContentHelper() {
		return null;
	}
	
	/**
	 * The example videos screen (UsersContentActivity) and its menu tile.
	 */
	public boolean isUsersContentEnabled() {
		return true;
	}
	
	/**
	 * The rate and random app buttons of the main menu.
	 */
	public boolean isExtraMenuButtonsEnabled() {
		return true;
	}
	
	public boolean isInviteEnabled() {
		return false;
	}
	
	public synchronized InviteHelper getInviteHelper() {
		if(inviteHelper == null) {
			inviteHelper = new InviteHelper(this);
		}
		return inviteHelper;
	}
	
	public String getInviteMessage() {
		return getString(R.string.invite_message);
	}
	
	/**
	 * The running in-app promotion, or null when there is none.
	 */
	public PromotionData getPromotionData() {
		return null;
	}
	
	public synchronized PromotionContentHelper getPromotionContentHelper() {
		if(promotionContentHelper == null) {
			promotionContentHelper = new PromotionContentHelper();
		}
		return promotionContentHelper;
	}
	
	public synchronized AppSettings getAppSettings() {
		if(appSettings == null) {
			appSettings = new AppSettings(getApplicationContext());
		}
		return appSettings;
	}
	
	public void startSession() {
		sendEvent("started_session");
	}
	
	/**
	 * Runs before the main menu is laid out, after the launch count has grown.
	 */
	public void prepareMainMenu() {
		NewUserPromoHelper.applyNewUserPromo(this);
	}
	
	/**
	 * Launcher shortcuts published by ShortcutHelper, or null for none.
	 */
	public List<ShortcutInfo> getShortcutsData() {
		return null;
	}
	
	@Override
	protected boolean isAppAdButtonEnabled() {
		return true;
	}
	
	public void setSkipNextAppOpen(boolean skip) {
		skipNextAppOpen = skip;
	}
	
	public void setAppOpenPending(boolean pending) {
		appOpenPending = pending;
		
	}
	
	public StorageMigrationTask createStorageMigrationTask(BaseActivity activity) {
		return new StorageMigrationTask(activity);
	}
	
	
	protected AppOpenAdmobManager createAppOpenAdManager(boolean first) {
		AppOpenAdmobManager admobManager = new AppOpenAdmobManager(this, getAppOpenAdUnitId(), first);
		// Decides whether an app-open ad may show. A pending skip is consumed and blocks this one
		// ad, a running frame save blocks it, and otherwise only users without the full version
		// see it.
		admobManager.setAdAboutToShowCallback(() -> {
			if(skipNextAppOpen) {
				setSkipNextAppOpen(false);
				return false;
			}
			
			if(isFrameChooserOpen()) {
				return false;
			}
			
			return !UsageStore.isFullVersion(VideoLibraryApp.this);
		});
		
		return admobManager;
	}
	
	public AdManager createAdManager(Activity activity, String gapSettingName) {
		return new VideoLibraryAdManager(activity, gapSettingName);
	}
	
	public ProDialog createSubscriptionDialog(Activity activity, String[] featureTexts, String[] includedFeatures, String[] excludedFeatures, boolean showCancel, String price, SubscriptionType type, boolean showDetails, int scroll) {
		// The remote flag picks the scrolling dialog, which also takes the included and excluded
		// feature lists and the scroll position; isProV2DefaultEnabled gives the value used when
		// the flag is not set. The plain ProDialog receives neither those nor the subscription
		// type.
		if(FirebaseHelper.getFCMBoolean(this, PRO_V2_ENABLED, isProV2DefaultEnabled())) {
			return new ScrollProDialog(activity, featureTexts, includedFeatures, excludedFeatures, showCancel, price, showDetails, scroll);
		} else {
			return new ProDialog(activity, featureTexts, showCancel, price, showDetails);
		}
	}
	
	public void resetFrameChooser() {
		FrameChooser.cancelSaveTask();
	}
	
	private void setBackgroundFromRaw(View v, int rawId) {
		// Decodes the whole raw resource into one bitmap; a failure while closing the stream is
		// ignored because the bitmap is already decoded.
		InputStream in = getResources().openRawResource(rawId);
		Bitmap b = BitmapFactory.decodeStream(in);
		try {
			in.close();
		} catch (IOException e) {
		}
		v.setBackgroundDrawable(new BitmapDrawable(b));
	}
	
	/**
	 * Detaches the background before recycling it, so the view never draws a recycled bitmap; a
	 * null view is allowed and does nothing.
	 */
	private void recycleBackground(View v) {
		Drawable bgDrawable = null;
		if(v != null) {
			bgDrawable = v.getBackground();
			v.setBackgroundDrawable(null);							
		}
		
		if(bgDrawable instanceof BitmapDrawable) {
			BitmapDrawable bmpDrawable = (BitmapDrawable) bgDrawable;
			if (bmpDrawable != null && bmpDrawable.getBitmap() != null) {
				bmpDrawable.getBitmap().recycle();
			}
		}
	}
	
	public int getMaxRecentViews() {
		return 3;
	}
	
	public void cacheViewBackground(View v, int rawId) {
		// Keeps at most MAX_RECENT_VIEWS decoded backgrounds in least-recently-used order. A view
		// already cached only moves to the tail and keeps its current bitmap, ignoring rawId. A
		// new view evicts and recycles the oldest until there is room, then loads. Example: with
		// [A, B, C], caching D recycles A and gives [B, C, D]; caching B then gives [C, D, B].
		int idx = recentViews.indexOf(v);
		if(idx > -1) {
			recentViews.remove(idx);
			recentViews.addLast(v);
		} else {
			while(recentViews.size() >= MAX_RECENT_VIEWS) {
				View oldest = recentViews.pollFirst();
				recycleBackground(oldest);
			}
			recentViews.addLast(v);
			setBackgroundFromRaw(v, rawId);
		}
	}
}
