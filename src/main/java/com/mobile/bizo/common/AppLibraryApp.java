/*
 * Base Application that wires optional services through hook methods that subclasses override; the
 * defaults here turn them off or return null. attachBaseContext, which Android runs before
 * onCreate, starts ACRA crash reporting with an HTTP sender when enabled. onCreate then sets
 * Firebase Remote Config defaults and hands a messaging callback to AppFirebaseMessagingService.
 * Two helpers are built lazily and cached under the instance lock: a more-apps manager and a
 * ConfigDataManager that downloads ad-button entries with their icons and banners.
 * getRandomAppAdButtonData picks one of those entries.
 */
package com.mobile.bizo.common;

import android.app.Application;
import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.mobile.bizo.adbutton.AdButtonData;
import com.mobile.bizo.moreapps.MoreAppsActivity;
import com.mobile.bizo.social.AppFirebaseMessagingService;

import org.acra.ACRA;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.config.HttpSenderConfigurationBuilder;
import org.acra.data.StringFormat;
import org.acra.sender.HttpSender;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class AppLibraryApp extends Application {
	/**
	 * Host of the content server, taken from the system property "homecloud.ip".
	 */
	public static final String HOMECLOUD_IP = System.getProperty("homecloud.ip", "localhost");

	/**
	 * Created on first call to getFirebaseMoreAppsManager and reused afterwards.
	 */
	private FirebaseMoreAppsManager firebaseMoreAppsManager;
	/**
	 * Created and configured on first call to getAdButtonsDownloader; later calls return the same
	 * instance.
	 */
	private ConfigDataManager adButtonsDownloader;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Off by default, so configureACRA is reached only when a subclass returns true.
		if (isACRAEenabled()) {
			ACRA.init(this, configureACRA());
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (isFirebaseRemoteConfigEnabled()) {
			// The defaults map is empty unless getFirebaseRemoteConfigDefaults is overridden.
			FirebaseRemoteConfig.getInstance().setDefaultsAsync(getFirebaseRemoteConfigDefaults());
		}
		// Set on every start; the default hook passes null.
		AppFirebaseMessagingService.setMessagingCallback(createFirebaseMessagingCallback());
	}

	protected boolean isACRAEenabled() {
		return false;
	}

	protected CoreConfigurationBuilder configureACRA() {
		// Unless overridden, reports go through the form-URI setup below, which needs
		// getAcraFormUri to be overridden with a real address.
		return configureACRAFormUri();
	}

	protected String getAcraFormUri() {
		return null;
	}

	protected CoreConfigurationBuilder configureACRAFormUri() {
		// JSON reports sent by POST to getAcraFormUri without credentials.
		CoreConfigurationBuilder builder = new CoreConfigurationBuilder(this).setReportFormat(StringFormat.JSON);
		builder.getPluginConfigurationBuilder(HttpSenderConfigurationBuilder.class).setUri(getAcraFormUri())
				.setHttpMethod(HttpSender.Method.POST).setEnabled(true);
		return builder;
	}

	protected CoreConfigurationBuilder configureACRAlyzer(String formUri, String login, String password) {
		// JSON reports sent by PUT with basic auth, for a CouchDB-style update handler.
		CoreConfigurationBuilder builder = new CoreConfigurationBuilder(this).setReportFormat(StringFormat.JSON);
		builder.getPluginConfigurationBuilder(HttpSenderConfigurationBuilder.class).setUri(formUri)
				.setBasicAuthLogin(login).setBasicAuthPassword(password).setHttpMethod(HttpSender.Method.PUT).setEnabled(true);
		return builder;
	}

	protected String getACRAlyzerFormUri(String appName) {
		return "https://" + HOMECLOUD_IP + "/" + appName + "/_design/acra-storage/_update/report";
	}

	protected AppFirebaseMessagingService.MessagingCallback createFirebaseMessagingCallback() {
		return null;
	}

	protected Map<String, Object> getFirebaseRemoteConfigDefaults() {
		return new HashMap<String, Object>();
	}

	public boolean isFirebaseRemoteConfigEnabled() {
		return true;
	}

	public boolean isFirebaseCrashlyticsEnabled() {
		return false;
	}

	public void sendEvent(String event) {
		FirebaseAnalytics.getInstance(this).logEvent(event, null);
	}

	public String[] getMoreAppsConfigAddresses() {
		return MoreAppsActivity.DEFAULT_CONFIG_ADDRESSES;
	}

	/**
	 * Synchronized, so callers on different threads share one instance.
	 */
	public synchronized FirebaseMoreAppsManager getFirebaseMoreAppsManager() {
		if (firebaseMoreAppsManager == null) {
			firebaseMoreAppsManager = new FirebaseMoreAppsManager(this);
		}
		return firebaseMoreAppsManager;
	}

	protected boolean isAppAdButtonEnabled() {
		return false;
	}

	/**
	 * Downloads the ad buttons' config (nothing when ad buttons are off). Each entry has a "label",
	 * a "link", an "icon" and optionally a "banner" for the ads window.
	 */
	public synchronized ConfigDataManager getAdButtonsDownloader() {
		if (adButtonsDownloader == null) {
			// When ad buttons are off, an empty address list is passed, so no config is fetched
			// from the server.
			String[] urls = isAppAdButtonEnabled() ? new String[] { "https://" + HOMECLOUD_IP + "/zmasowany/ad_buttons/config.txt" } : new String[0];
			adButtonsDownloader = new ConfigDataManager(this, urls, "adButtonsPrefs");
			File dir = new File(getFilesDir(), "ad_buttons");
			// Downloads each entry's "icon" URL into files/ad_buttons/icons and stores the local
			// path under "icon_filepath", the key that getRandomAppAdButtonData checks.
			adButtonsDownloader.getAdditionalDownloadConfigurations().add(new ConfigDataManager.AdditionalDataDownloadConfiguration("icon", new File(dir, "icons"), true) {
				@Override
				public String getDownloadFilePersistanceLabel() {
					return "icon_filepath";
				}
			});
			// The banner path is stored under AppData.BANNER_FILEPATH_KEY so
			// AppData.fromConfigDataManager and the code below can find it.
			adButtonsDownloader.getAdditionalDownloadConfigurations().add(new ConfigDataManager.AdditionalDataDownloadConfiguration("banner", new File(dir, "banners"), true) {
				@Override
				public String getDownloadFilePersistanceLabel() {
					return AppData.BANNER_FILEPATH_KEY;
				}
			});
		}
		return adButtonsDownloader;
	}

	/**
	 * A random downloaded ad button for an app other than this one, or null when there is none.
	 */
	public AdButtonData getRandomAppAdButtonData() {
		List<Map<String, String>> entries = new ArrayList<Map<String, String>>();
		for (Map<String, String> entry : getAdButtonsDownloader().getEntries().values()) {
			String link = entry.get(AppData.LINK_KEY);
			// This is a substring test on the whole link. If this app's package is "com.a.b", a
			// link to "com.a.b.pro" is skipped as well.
			if (entry.get("icon_filepath") != null && link != null && !link.contains(getPackageName())) {
				entries.add(entry);
			}
		}
		if (entries.isEmpty()) {
			return null;
		}
		// Uniform pick: with 3 eligible entries, the index is 0, 1 or 2.
		Map<String, String> entry = entries.get(new Random().nextInt(entries.size()));
		String bannerPath = entry.get(AppData.BANNER_FILEPATH_KEY);
		// The ads-window AppData is built only when a banner path was stored; otherwise the button
		// carries null.
		AppData appData = bannerPath != null ? new AppData(0, entry.get("label"), AppData.Type.MARKET, entry.get(AppData.LINK_KEY), bannerPath) : null;
		return new AdButtonData(entry.get("label"), entry.get("icon_filepath"), entry.get(AppData.LINK_KEY), appData);
	}

	public String getBannerId() {
		// Falls back to getAdUnitId, so overriding that alone also changes the banner id.
		return getAdUnitId();
	}

	public String getAdaptiveBannerId() {
		return null;
	}

	public String getSmallAdUnitId() {
		return null;
	}

	/**
	 * Banner id of the example videos screen.
	 */
	public String getUsersContentBannerId() {
		return null;
	}

	public String getInterstitialId() {
		// Falls back to getAlternativeAdUnitId unless overridden.
		return getAlternativeAdUnitId();
	}

	public String getDelayedInterstitialId() {
		return null;
	}

	public String getAppLaunchAdId() {
		return null;
	}

	public String getUnityGameId() {
		return null;
	}

	public String getFacebookPageId() {
		return null;
	}

	public String getInstagramProfileName() {
		return null;
	}

	public String getAdUnitId() {
		return null;
	}

	public String getAlternativeAdUnitId() {
		return null;
	}

	public String getProKey() {
		return null;
	}

	public String getSecondaryKey() {
		return null;
	}

	public String getAltPromoCode() {
		return null;
	}

	// Ad ids of the video player: Facebook banner, Facebook interstitial (from the gallery / after a
	// save) and Unity placements (from the gallery / after a save).
	public boolean isFacebookAdsEnabled() {
		return false;
	}

	public String getFacebookBannerId() {
		return null;
	}

	public String getFacebookGalleryInterstitialId() {
		return null;
	}

	public String getFacebookSaveInterstitialId() {
		return null;
	}

	public String getUnityGalleryPlacementId() {
		return null;
	}

	public String getUnitySavePlacementId() {
		return null;
	}
}
