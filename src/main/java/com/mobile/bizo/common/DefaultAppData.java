/*
 * Keeps the banner as a resource id and builds the drawable from resources on request; an id of 0
 * means no banner and gives null.
 */
package com.mobile.bizo.common;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * An app bundled with the library, with its art in resources.
 */
public class DefaultAppData extends AppData {
	protected final int bannerResId;

	public DefaultAppData(int id, String title, Type type, String link, int bannerResId) {
		super(id, title, type, link, null);
		this.bannerResId = bannerResId;
	}

	public DefaultAppData(int id, String title, Type type, String link, int iconResId, int nameResId) {
		// The icon and name resource ids are ignored, and the banner id is 0, so such an app has
		// no banner.
		this(id, title, type, link, 0);
	}

	@Override
	public Drawable getBannerDrawable(Context context) {
		return bannerResId != 0 ? context.getResources().getDrawable(bannerResId) : null;
	}
}
