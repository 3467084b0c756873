package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Cross-promotion state: buying the pro version is offered together with a sister app (the promo
 * app) until a purchase redeems the offer.
 */
public class AppsSharedPreferences {
	private static final String PREFS_NAME = "appsSharedPreferences";
	private static final String PURCHASED_KEY = "purchased";
	private static final String PROMO_REDEEMED_KEY = "promoRedeemed";

	public static class PromoApp {
		public final String name;
		public final int iconResId;

		public PromoApp(String name, int iconResId) {
			this.name = name;
			this.iconResId = iconResId;
		}
	}

	protected final Context context;

	public AppsSharedPreferences(Context context) {
		this.context = context;
	}

	protected SharedPreferences getPreferences() {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public void setPurchased(boolean purchased) {
		getPreferences().edit().putBoolean(PURCHASED_KEY, purchased).apply();
	}

	public void onPurchaseCompleted() {
		getPreferences().edit().putBoolean(PROMO_REDEEMED_KEY, true).apply();
	}

	/**
	 * The sister app offered with the pro version, or null once the offer is redeemed.
	 */
	public PromoApp getPromoApp() {
		if (getPreferences().getBoolean(PROMO_REDEEMED_KEY, false)) {
			return null;
		}
		return new PromoApp(context.getString(AppResources.StringResources.tattooAppName), AppResources.DrawableResources.tattooAppIcon);
	}

	/**
	 * The promo sku is sold only to users who have not bought yet.
	 */
	public boolean isPromoSkuEnabled() {
		return !getPreferences().getBoolean(PURCHASED_KEY, false) && getPromoApp() != null;
	}
}
