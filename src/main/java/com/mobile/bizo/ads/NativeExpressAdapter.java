/*
 * A list adapter that mixes the caller's items with AdMob banner views. The constructor copies the
 * user items and inserts placeholders at the positions NativeAdsComposer returns, capped by
 * NativeAdsManager's maximum, and the list stays fixed after that. Each placeholder creates and
 * loads its own AdView the first time it is displayed and then keeps it, so scrolling back does
 * not reload the ad. destroyAds releases the views, and the subclass draws every other row in
 * getNonAdItemView.
 */
package com.mobile.bizo.ads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the user's items with ads of the configured size placed between them.
 */
public abstract class NativeExpressAdapter<T> extends BaseAdapter {

	/**
	 * firstAdPosition and startOffset together give the number of user items before the first ad.
	 * adInterval is the number of user items between ads.
	 */
	public static class NativeAdsConfig {
		public final int firstAdPosition;
		public final int adInterval;
		public final int startOffset;
		public final AdSize adSize;
		public final String adUnitId;

		public NativeAdsConfig(int firstAdPosition, int adInterval, int startOffset, AdSize adSize, String adUnitId) {
			this.firstAdPosition = firstAdPosition;
			this.adInterval = adInterval;
			this.startOffset = startOffset;
			this.adSize = adSize;
			this.adUnitId = adUnitId;
		}
	}

	/**
	 * Stands in for one ad row. Its AdView is created on first display.
	 */
	private static class AdItem {
		AdView adView;
	}

	private final Activity adsActivity;
	private final NativeAdsConfig adsConfig;
	/**
	 * User items of type T and AdItem placeholders, in display order.
	 */
	private final List<Object> items;

	public NativeExpressAdapter(Activity activity, List<T> userItems, NativeAdsConfig adsConfig, NativeAdsManager adsManager, NativeAdsComposer adsComposer) {
		this.adsActivity = activity;
		this.adsConfig = adsConfig;
		this.items = new ArrayList<Object>(userItems);
		// Without an ad unit no placeholders are added, and the adapter shows only the user items.
		if (adsConfig.adUnitId != null) {
			for (int position : adsComposer.getAdPositions(userItems.size(), adsConfig, adsManager.getMaxAdsCount())) {
				// Positions come in rising order and already count the ads placed before them, so
				// inserting them in order is correct. Example: offset 0, first 2, interval 3, 8
				// items give positions 2 and 6, so the order is u0 u1 ad u2 u3 u4 ad u5 u6 u7.
				items.add(position, new AdItem());
			}
		}
	}

	public abstract View getNonAdItemView(T item, int position, View convertView, ViewGroup parent);

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an id does not stay with its item.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Each ad keeps its own view, so ad views are never recycled.
		return items.get(position) instanceof AdItem ? AdapterView.ITEM_VIEW_TYPE_IGNORE : 0;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object item = items.get(position);
		if (item instanceof AdItem) {
			AdItem adItem = (AdItem) item;
			// The view is built and loaded only once per placeholder.
			if (adItem.adView == null) {
				adItem.adView = new AdView(adsActivity);
				adItem.adView.setAdSize(adsConfig.adSize);
				adItem.adView.setAdUnitId(adsConfig.adUnitId);
				// The request follows the same GDPR non-personalized rule as the other ads.
				adItem.adView.loadAd(AdHelper.createAdRequest(adsActivity, null));
			}
			return adItem.adView;
		}
		// The cast holds because every entry that is not an AdItem came from userItems.
		return getNonAdItemView((T) item, position, convertView, parent);
	}

	/**
	 * Returns null for an ad.
	 */
	@SuppressWarnings("unchecked")
	public T getUserItemFromAdapterItem(Object item) {
		return item instanceof AdItem ? null : (T) item;
	}

	public void destroyAds() {
		for (Object item : items) {
			// The field is nulled after destroy, so a later getView for that row builds and loads
			// a new AdView.
			if (item instanceof AdItem && ((AdItem) item).adView != null) {
				((AdItem) item).adView.destroy();
				((AdItem) item).adView = null;
			}
		}
	}
}
