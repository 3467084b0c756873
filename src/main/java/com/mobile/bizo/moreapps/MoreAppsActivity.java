/*
 * Shows a screen of tappable app banners and owns the process-wide data manager that downloads
 * their configuration. Static helpers lazily build that ConfigDataManager, queue its download, and
 * turn its stored data into AppData entries. onCreate prefers Firebase Remote Config data when the
 * application enables it, then the downloaded data, and falls back to three built-in entries. Each
 * entry becomes a centered row, and tapping a banner opens its link. MoreAppsFragment reuses the
 * package-visible static list builders.
 */
package com.mobile.bizo.moreapps;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import com.mobile.bizo.applibrary.R;
import com.mobile.bizo.common.AppData;
import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.ConfigDataManager.ConfigDataListener;
import com.mobile.bizo.common.DefaultAppData;
import com.mobile.bizo.widget.TextFitTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MoreAppsActivity extends Activity {
	protected static final String MORE_APPS_PREFERENCES_NAME = "more_apps_preferences_2";
	private static final String MORE_APPS_BANNERS_DIRECTORY_NAME = "more_apps";
	public static final String MORE_APPS_TITLE_KEY = "more_apps_title_key";
	public static final String DEFAULT_MORE_APPS_TITLE = "More apps";

	/**
	 * Used when the application is not an AppLibraryApp, or when the Context-only overload creates
	 * the manager.
	 */
	public static final String[] DEFAULT_CONFIG_ADDRESSES = { "https://" + AppLibraryApp.HOMECLOUD_IP + "/zmasowany/more_apps/config.txt",
			"https://" + AppLibraryApp.HOMECLOUD_IP + "/zmasowany/more_apps/config.txt" };

	/**
	 * Created by the first createMoreAppsDataManager call and reused after that, so the context
	 * and addresses of that first call stay in effect for every later caller.
	 */
	protected static ConfigDataManager moreAppsDataManager;

	protected LinearLayout mainLayout;
	protected TextFitTextView titleTextView;

	protected LinearLayout bannersLayout;
	private static final int LANDSCAPE_PERCENTAGE_WIDTH = 50;
	private static final int PORTRAIT_PERCENTAGE_WIDTH = 80;

	/**
	 * Takes the addresses the application supplies when it is an AppLibraryApp, otherwise the
	 * defaults; they only matter if the shared manager does not exist yet.
	 */
	private static ConfigDataManager createMoreAppsDataManager(Application application) {
		String[] configAddresses = null;

		if (application instanceof AppLibraryApp) {
			configAddresses = ((AppLibraryApp) application).getMoreAppsConfigAddresses();
		} else {
			configAddresses = DEFAULT_CONFIG_ADDRESSES;
		}

		return createMoreAppsDataManager(application.getApplicationContext(), configAddresses);
	}

	private static ConfigDataManager createMoreAppsDataManager(Context context) {
		return createMoreAppsDataManager(context, DEFAULT_CONFIG_ADDRESSES);
	}

	/**
	 * Builds the shared manager on first use and registers one additional download labelled
	 * banner, whose files go under a more_apps folder in internal storage and whose stored path is
	 * kept under the label banner_filepath.
	 */
	private static ConfigDataManager createMoreAppsDataManager(Context context, String[] configAddresses) {
		if (moreAppsDataManager == null) {
			moreAppsDataManager = new ConfigDataManager(context, configAddresses, MORE_APPS_PREFERENCES_NAME);

			File additionalDataBaseDir = new File(context.getFilesDir(), MORE_APPS_BANNERS_DIRECTORY_NAME);
			moreAppsDataManager.getAdditionalDownloadConfigurations().add(
					new ConfigDataManager.AdditionalDataDownloadConfiguration("banner", additionalDataBaseDir, true) {
						@Override
						public String getDownloadFilePersistanceLabel() {
							return "banner_filepath";
						}
					});
		}

		return moreAppsDataManager;
	}
	
	/**
	 * Goes through the Context overload, so a manager it creates uses the default addresses, and
	 * the download runs without a listener.
	 */
	@Deprecated
	public static void downloadData(Context context) {
		downloadMoreAppsAsync(createMoreAppsDataManager(context), null);
	}

	/**
	 * Downloads more apps data asynchronously. If download is in progress no new download will be queued and false is returned.
	 * 
	 * @param application Application context to create data manager if needed
	 * @param listener Listener notified about the download
	 * @return Whether a new download has been started
	 */
	public static boolean downloadMoreAppsAsync(Application application, ConfigDataListener listener) {
		return downloadMoreAppsAsync(createMoreAppsDataManager(application), listener);
	}

	/**
	 * Downloads more apps data asynchronously. If download is in progress no new download will be queued and false is returned.
	 * 
	 * @param dataManager Data manager used for the download
	 * @param listener Listener notified about the download
	 * @return Whether a new download has been started
	 */
	private static boolean downloadMoreAppsAsync(ConfigDataManager dataManager, ConfigDataListener listener) {
		// Skips queueing while a download runs, so of two quick calls only the first starts a
		// download and the second returns false.
		if (!dataManager.isDownloadInProgress()) {
			dataManager.downloadConfigurationAsync(listener);
			return true;
		} else {
			return false;
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_apps);

		mainLayout = (LinearLayout) findViewById(R.id.main_layout);

		String title = null;

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			title = extras.getString(MORE_APPS_TITLE_KEY);
		}

		if (title == null) {
			title = DEFAULT_MORE_APPS_TITLE;
		}

		titleTextView = (TextFitTextView) findViewById(R.id.title_text_view);
		titleTextView.setText(title);

		bannersLayout = (LinearLayout) findViewById(R.id.banners_parent_layout);

		// A null or empty result falls back to the built-in list, which always has three entries,
		// so the screen always gets banners.
		List<? extends AppData> appDataList = createDownloadedMoreAppsData();

		if (appDataList == null || appDataList.isEmpty()) {
			appDataList = createDefaultMoreAppsData();
		}

		int percentageWidth;
		// check which orientation is in use now
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			percentageWidth = LANDSCAPE_PERCENTAGE_WIDTH;
		} else {
			percentageWidth = PORTRAIT_PERCENTAGE_WIDTH;
		}

		// Each row has a weight sum of 100 and holds a zero-width image weighted 50 in landscape
		// or 80 in portrait. The banner therefore spans that percentage of the row, centered, with
		// the rest left empty on both sides.
		for (final AppData appData : appDataList) {
			LinearLayout layout = new LinearLayout(MoreAppsActivity.this);
			bannersLayout.addView(layout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			layout.setOrientation(LinearLayout.HORIZONTAL);
			layout.setGravity(Gravity.CENTER);
			layout.setWeightSum(100);

			StrechableImageView image = new StrechableImageView(MoreAppsActivity.this);
			layout.addView(image, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, percentageWidth));

			image.setImageDrawable(appData.getBannerDrawable(getApplicationContext()));

			image.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					showPage(appData.getLink());
				}
			});
		}
	}

	protected List<DefaultAppData> createDefaultMoreAppsData() {
		return createDefaultMoreAppsData(this);
	}

	/**
	 * Builds the fallback entries in a fixed order with ids 0, 1 and 2, each a MARKET-type entry
	 * whose link is a market details URI for its package and whose banner is a bundled drawable.
	 */
	static List<DefaultAppData> createDefaultMoreAppsData(Activity activity) {
		String packageName;
		String marketLink;
		int bannerResourceId;

		List<DefaultAppData> data = new ArrayList<DefaultAppData>();
		int id = 0;

		bannerResourceId = R.drawable.ecb_banner;
		packageName = "com.example.app1";
		marketLink = "market://details?id=" + packageName;
		data.add(new DefaultAppData(id++, "", AppData.Type.MARKET, marketLink, bannerResourceId));

		bannerResourceId = R.drawable.magic_booth_banner;
		packageName = "com.example.app2";
		marketLink = "market://details?id=" + packageName;
		data.add(new DefaultAppData(id++, "", AppData.Type.MARKET, marketLink, bannerResourceId));

		bannerResourceId = R.drawable.coloreffect_banner;
		packageName = "com.example.app3";
		marketLink = "market://details?id=" + packageName;
		data.add(new DefaultAppData(id++, "", AppData.Type.MARKET, marketLink, bannerResourceId));

		return data;
	}

	protected List<AppData> createDownloadedMoreAppsData() {
		return createDownloadedMoreAppsData(this);
	}

	/**
	 * Returns Firebase Remote Config data only when the application is an AppLibraryApp with that
	 * feature on and the list is not empty. Otherwise it reads from the shared data manager,
	 * creating it if needed, and passes a filter set holding this app's own package name.
	 */
	public static List<AppData> createDownloadedMoreAppsData(Activity activity) {
		AppLibraryApp app = null;
		if (activity.getApplication() instanceof AppLibraryApp) {
			app = (AppLibraryApp) activity.getApplication();
		}

		// If Firebase Remote Config is enabled, try reading data from it first
		if (app != null && app.isFirebaseRemoteConfigEnabled()) {
			List<AppData> data = app.getFirebaseMoreAppsManager().getData();
			if (!data.isEmpty()) {
				return data;
			}
		}

		// Fallback to regular, direct remote config

		return AppData.fromConfigDataManager(createMoreAppsDataManager(activity.getApplication()), createMoreAppsFilterPackages(activity));
	}

	protected Set<String> createMoreAppsFilterPackages() {
		return createMoreAppsFilterPackages(this);
	}

	static Set<String> createMoreAppsFilterPackages(Activity activity) {
		Set<String> filterPackages = new HashSet<String>();

		filterPackages.add(activity.getPackageName());

		return filterPackages;
	}

	/**
	 * Starts the view intent only when queryIntentActivities finds a handler, so a link no
	 * installed app can open makes the tap do nothing instead of throwing
	 * ActivityNotFoundException.
	 */
	private void showPage(String goStr) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(goStr));
		PackageManager pm = getPackageManager();
		if (pm.queryIntentActivities(intent, 0).size() > 0) {
			startActivity(intent);
		}
	}
}
