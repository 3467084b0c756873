package com.mobile.bizo.common;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * An app bundled with the library, with its art in resources.
 */
public class DefaultAppData extends AppData {
	protected final int bannerResId;
	protected final int iconResId;
	protected final int nameResId;

	public DefaultAppData(int id, String title, Type type, String link, int bannerResId) {
		this(id, title, type, link, bannerResId, 0, 0);
	}

	public DefaultAppData(int id, String title, Type type, String link, int iconResId, int nameResId) {
		this(id, title, type, link, 0, iconResId, nameResId);
	}

	private DefaultAppData(int id, String title, Type type, String link, int bannerResId, int iconResId, int nameResId) {
		super(id, title, type, link, null);
		this.bannerResId = bannerResId;
		this.iconResId = iconResId;
		this.nameResId = nameResId;
	}

	@Override
	public Drawable getBannerDrawable(Context context) {
		return bannerResId != 0 ? context.getResources().getDrawable(bannerResId) : null;
	}
}
