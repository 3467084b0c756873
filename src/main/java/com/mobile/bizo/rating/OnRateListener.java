/*
 * Receives a chosen rating value and whether to animate it.
 */
package com.mobile.bizo.rating;

public interface OnRateListener {
	void onRate(int rate, boolean animate);
}
