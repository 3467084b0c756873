/*
 * Promotes one app from downloaded config data in a window. downloadAdsAsync fetches the ads
 * config and a banner file for each entry, using one process-wide ConfigDataManager that is
 * created lazily and shared with the activity. onCreate picks the entry whose link matches the
 * intent's APP_LINK_KEY, or the first entry when no link is given, and shows its banner. A tap on
 * the banner opens the link and closes the window. If no entry matches, a given link is opened
 * directly and the window closes without showing anything.
 */
package com.mobile.bizo.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.mobile.bizo.applibrary.R;
import com.mobile.bizo.common.AppData;
import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.ConfigDataManager.ConfigDataListener;
import com.mobile.bizo.common.NetHelper;

import java.io.File;
import java.util.Collections;

/**
 * A window promoting one app from the downloaded ads data: its banner opens the app's link. The
 * app is picked by the link in APP_LINK_KEY, else the first one is shown.
 */
public class AdsWindowActivity extends Activity {
	protected static final String ADS_WINDOW_PREFERENCES_NAME = "ads_window_preferences";
	private static final String ADS_WINDOW_BANNERS_DIRECTORY_NAME = "ads_window";
	public static final String APP_LINK_KEY = "ads_window_app_link";

	public static final String[] CONFIG_ADDRESSES = { "https://" + AppLibraryApp.HOMECLOUD_IP + "/zmasowany/ads_window/config.txt" };

	/**
	 * Static and created once, so later calls and activities reuse the same manager and its state.
	 */
	protected static ConfigDataManager adsDataManager;

	private static ConfigDataManager createAdsDataManager(Context context) {
		if (adsDataManager == null) {
			// Built with the application context so the static field holds no activity.
			adsDataManager = new ConfigDataManager(context.getApplicationContext(), CONFIG_ADDRESSES, ADS_WINDOW_PREFERENCES_NAME);

			// Banner files go in a subdirectory of the app's internal files directory.
			File bannersDir = new File(context.getFilesDir(), ADS_WINDOW_BANNERS_DIRECTORY_NAME);
			// Added only once, when the manager is created: the "banner" field is downloaded into
			// bannersDir and its saved file is labelled "banner_filepath".
			adsDataManager.getAdditionalDownloadConfigurations().add(
					new ConfigDataManager.AdditionalDataDownloadConfiguration("banner", bannersDir, true) {
						@Override
						public String getDownloadFilePersistanceLabel() {
							return "banner_filepath";
						}
					});
		}

		return adsDataManager;
	}

	/**
	 * Downloads the ads window data unless a download is already running; a failed download
	 * leaves the data as it was.
	 *
	 * @return Whether a new download has been started
	 */
	public static boolean downloadAdsAsync(Application application, ConfigDataListener listener) {
		ConfigDataManager dataManager = createAdsDataManager(application);
		// A second caller during a running download gets false, and its listener is not attached
		// to the running download.
		if (!dataManager.isDownloadInProgress()) {
			dataManager.downloadConfigurationAsync(listener);
			return true;
		}
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without the extra, link is null and the first entry is chosen.
		String link = getIntent().getStringExtra(APP_LINK_KEY);
		AppData shown = null;
		for (AppData appData : AppData.fromConfigDataManager(createAdsDataManager(this), Collections.singleton(getPackageName()))) {
			if (link == null || link.equals(appData.getLink())) {
				shown = appData;
				break;
			}
		}
		// When the data has no entry for the requested link, the link is still opened, so the user
		// reaches the target anyway.
		if (shown == null) {
			if (link != null) {
				NetHelper.showPage(this, link);
			}
			finish();
			return;
		}

		setContentView(R.layout.ads_window);
		// Captured as a final local so the click listener can use it.
		final String appLink = shown.getLink();
		ImageView banner = (ImageView) findViewById(R.id.ads_window_banner);
		banner.setImageDrawable(shown.getBannerDrawable(getApplicationContext()));
		banner.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NetHelper.showPage(AdsWindowActivity.this, appLink);
				finish();
			}
		});
		findViewById(R.id.ads_window_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
