/*
 * One promotion's SKU, active flag and end date, read-only.
 */
package com.mobile.bizo.promotion;

import java.util.Date;

public interface PromotionData {

	String getSku();

	boolean isActive();

	Date getEndDate();
}
