package com.mobile.bizo.promotion;

import android.content.Context;

import java.util.Date;

public class PromotionContentHelper {

	/**
	 * The date promotions are checked against.
	 */
	public Date getCurrentDate(Context context) {
		return new Date();
	}
}
