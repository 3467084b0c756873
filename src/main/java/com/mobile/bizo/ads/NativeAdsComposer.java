package com.mobile.bizo.ads;

import java.util.ArrayList;
import java.util.List;

/**
 * Decides where native ads go between the user's items.
 */
public class NativeAdsComposer {

	/**
	 * Adapter positions of the ads: the first after startOffset + firstAdPosition items, then one
	 * after every adInterval items, never after the last item, at most maxAds.
	 */
	public List<Integer> getAdPositions(int userItemCount, NativeExpressAdapter.NativeAdsConfig config, int maxAds) {
		List<Integer> positions = new ArrayList<Integer>();
		int itemsBefore = config.startOffset + config.firstAdPosition;
		while (positions.size() < maxAds && itemsBefore < userItemCount) {
			positions.add(itemsBefore + positions.size());
			itemsBefore += config.adInterval;
		}
		return positions;
	}
}
