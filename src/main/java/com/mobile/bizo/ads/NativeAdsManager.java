package com.mobile.bizo.ads;

import android.content.Context;

import com.mobile.bizo.common.ConfigDataManager;

import java.util.Map;

/**
 * Says how many native ads a list may hold. The config, downloaded on creation, may give this app
 * (entry named by its package) a "max_ads" value; until then the default applies.
 */
public class NativeAdsManager {
	protected static final String NATIVE_ADS_PREFERENCES_NAME = "native_ads_preferences";
	protected static final String MAX_ADS_KEY = "max_ads";

	protected Context context;
	protected int defaultMaxAdsCount;
	protected ConfigDataManager configDataManager;

	public NativeAdsManager(Context context, int defaultMaxAdsCount, String[] configUrls) {
		this.context = context;
		this.defaultMaxAdsCount = defaultMaxAdsCount;
		this.configDataManager = new ConfigDataManager(context, configUrls, NATIVE_ADS_PREFERENCES_NAME);
		configDataManager.downloadConfigurationAsync(null);
	}

	public int getMaxAdsCount() {
		Map<String, String> entry = configDataManager.getEntries().get(context.getPackageName());
		if (entry != null && entry.get(MAX_ADS_KEY) != null) {
			try {
				return Integer.parseInt(entry.get(MAX_ADS_KEY));
			} catch (NumberFormatException e) {
			}
		}
		return defaultMaxAdsCount;
	}
}
