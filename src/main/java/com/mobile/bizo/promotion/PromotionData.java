package com.mobile.bizo.promotion;

import java.util.Date;

public class PromotionData {
	protected final String sku;
	protected final boolean active;
	protected final Date endDate;

	public PromotionData(String sku, boolean active, Date endDate) {
		this.sku = sku;
		this.active = active;
		this.endDate = endDate;
	}

	public String getSku() {
		return sku;
	}

	public boolean isActive() {
		return active;
	}

	public Date getEndDate() {
		return endDate;
	}
}
