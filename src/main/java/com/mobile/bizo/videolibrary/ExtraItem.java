/*
 * Immutable holder of one listed video's data; every field is set once by the constructor and read
 * through a getter.
 */
package com.mobile.bizo.videolibrary;

/**
 * An example video on YouTube, shown by UsersContentActivity.
 */
public class ExtraItem {
	/**
	 * Id of the video; the thumbnail comes from its own URL field rather than from this id.
	 */
	protected final String videoId;
	protected final String subtitle;
	protected final String title;
	protected final String thumbnailUrl;
	protected final int views;
	protected final boolean popular;
	/**
	 * "yyyy-MM-dd HH:mm:ss", so the text sorts in time order.
	 */
	protected final String date;
	protected final boolean premium;
	protected final boolean trick;

	/**
	 * Values are stored as given, with no checks; date is kept as text and never parsed here.
	 */
	public ExtraItem(String videoId, String subtitle, String title, String thumbnailUrl, int views, boolean popular, String date, boolean premium, boolean trick) {
		this.videoId = videoId;
		this.subtitle = subtitle;
		this.title = title;
		this.thumbnailUrl = thumbnailUrl;
		this.views = views;
		this.popular = popular;
		this.date = date;
		this.premium = premium;
		this.trick = trick;
	}

	public String getVideoId() {
		return videoId;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public String getTitle() {
		return title;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public int getViews() {
		return views;
	}

	public boolean isPopular() {
		return popular;
	}

	public String getDate() {
		return date;
	}

	public boolean isPremium() {
		return premium;
	}

	public boolean isTrick() {
		return trick;
	}
}
