package com.mobile.bizo.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A promoted app: its banner and the link that opens it.
 */
public class AppData {
	public enum Type {
		MARKET
	}

	public static final String LINK_KEY = "link";
	public static final String BANNER_FILEPATH_KEY = "banner_filepath";

	protected final String link;
	protected final String bannerPath;

	public AppData(int id, String title, Type type, String link, String bannerPath) {
		this.link = link;
		this.bannerPath = bannerPath;
	}

	/**
	 * One entry per config entry that has a link and a downloaded banner, in config order. Entries
	 * whose link names one of the excluded packages are left out.
	 */
	public static List<AppData> fromConfigDataManager(ConfigDataManager manager, Set<String> excludePackages) {
		List<AppData> result = new ArrayList<AppData>();
		for (Map<String, String> entry : manager.getEntries().values()) {
			String link = entry.get(LINK_KEY);
			String bannerPath = entry.get(BANNER_FILEPATH_KEY);
			if (link == null || bannerPath == null || !new File(bannerPath).isFile()) {
				continue;
			}
			String packageName = Uri.parse(link).getQueryParameter("id");
			if (packageName != null && excludePackages.contains(packageName)) {
				continue;
			}
			result.add(new AppData(result.size(), null, Type.MARKET, link, bannerPath));
		}
		return result;
	}

	public Drawable getBannerDrawable(Context context) {
		return Drawable.createFromPath(bannerPath);
	}

	public String getLink() {
		return link;
	}
}
