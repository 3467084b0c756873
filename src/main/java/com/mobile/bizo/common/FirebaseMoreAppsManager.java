package com.mobile.bizo.common;

import android.content.Context;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * More-apps data taken from the remote config value "more_apps", which holds a configuration in
 * ConfigDataManager's format. Banners are downloaded in the background.
 */
public class FirebaseMoreAppsManager extends ConfigDataManager {
	public static final String MORE_APPS_KEY = "more_apps";

	protected final Context context;

	public FirebaseMoreAppsManager(Context context) {
		super(context, new String[0], "firebase_more_apps");
		this.context = context;
		getAdditionalDownloadConfigurations().add(
				new AdditionalDataDownloadConfiguration("banner", new File(context.getFilesDir(), "firebase_more_apps"), true) {
					@Override
					public String getDownloadFilePersistanceLabel() {
						return AppData.BANNER_FILEPATH_KEY;
					}
				});
	}

	/**
	 * The apps whose banners are downloaded, without this app; starts a refresh in the background.
	 */
	public List<AppData> getData() {
		if (!isDownloadInProgress()) {
			downloadConfigurationAsync(null);
		}
		return AppData.fromConfigDataManager(this, Collections.singleton(context.getPackageName()));
	}

	@Override
	protected String fetchConfiguration() {
		return FirebaseHelper.getFCMString(context, MORE_APPS_KEY, null);
	}
}
