/*
 * Shows a grid of user-content videos read from a database, or the app's built-in extra items when
 * the query yields nothing, split into example and trick types and ordered by a spinner choice.
 * onCreate wires the views and restores saved state, then loadVideos, detectContentType and
 * updateToggleButtons lead into init, which sorts, filters and wraps the videos and swaps in a new
 * ContentAdapter that mixes native ads into the grid. Tapping a locked premium video opens an
 * upgrade dialog that may offer a rewarded ad whose reward unlocks that video; an unlocked one
 * starts the YouTube standalone player, or falls back to the watch URL. Rewarded ad managers are
 * rebuilt in startAdsSession and follow the activity's pause, resume and destroy calls.
 */
package com.mobile.bizo.videolibrary;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.formats.NativeAd;
import com.mobile.bizo.ads.AbstractAdManager;
import com.mobile.bizo.ads.AdHelper;
import com.mobile.bizo.ads.AdmobRewardedAdManager;
import com.mobile.bizo.ads.EventLoggingAdCallback;
import com.mobile.bizo.ads.IAdManager;
import com.mobile.bizo.ads.NativeAdsComposer;
import com.mobile.bizo.ads.NativeAdsManager;
import com.mobile.bizo.ads.NativeExpressAdapter;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.ShareHelper;
import com.mobile.bizo.common.Util;
import com.mobile.bizo.widget.LabelStyler;
import com.mobile.bizo.widget.TextFitButton;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UsersContentActivity extends BaseMusicActivity {
	protected static final String KEY_LIST_SCROLL_POSITION = "listScrollPosition";
	protected static final String KEY_SORT_ORDER_INDEX = "sortOrderIndex";
	protected static final String KEY_CONTENT_TYPE_NAME = "contentTypeName";
	protected static final int AD_OFFSET = 2;
	/**
	 * Request code that playOnYoutubePlayer passes to startActivityForResult and that
	 * onActivityResult matches to detect the player's return.
	 */
	protected static final int REQUEST_YOUTUBE_PLAYER = 4213;
	protected static final String KEY_LAST_YOUTUBE_VIDEO_ID = "lastYoutubeVideoId";

	/**
	 * matches splits on isTrick alone, so every video belongs to exactly one type, and filtering
	 * by both types partitions the list.
	 */
	enum ContentType {
		EXAMPLE, TRICK;

		public boolean matches(ExtraItem video) {
			switch (this) {
			case EXAMPLE:
				return !video.isTrick();
			case TRICK:
				return video.isTrick();
			default:
				return false;
			}
		}
	}

	/**
	 * The public constructors each set only one of the two fields. hasVideo tells video entries
	 * from ad entries, and the grid's click handler ignores entries without a video.
	 */
	protected static class ListItem {
		public final ExtraItem video;
		public final NativeAd nativeAd;

		public boolean hasVideo() {
			return video != null;
		}

		public ListItem(ExtraItem video) {
			this(video, null);
		}

		public ListItem(NativeAd nativeAd) {
			this(null, nativeAd);
		}

		private ListItem(ExtraItem video, NativeAd nativeAd) {
			this.video = video;
			this.nativeAd = nativeAd;
		}
	}

	protected ViewGroup rootContainer;
	protected GridView gridView;
	protected ContentType contentType = ContentType.EXAMPLE;
	protected int scrollPosition;
	protected LinearLayout toggleLayout;
	protected LinearLayout bannerContainer;
	protected TextFitButton exampleButton;
	protected TextFitButton trickButton;
	protected Spinner sortSpinner;
	protected ContentAdapter adapter;
	protected Bitmap defaultThumb;
	protected int sortOrderIndex;
	protected String lastYoutubeVideoId;

	protected List<AbstractAdManager> adManagers = new ArrayList<AbstractAdManager>();

	/**
	 * The constant order is the spinner order, because onCreate uses values() as the spinner data
	 * and sortOrderIndex indexes into it. The shown label comes from toString, not from the
	 * resource id directly.
	 */
	enum SortOrder {
		MOST_POPULAR(R.string.most_popular), MOST_RECENT(R.string.most_recent), RANDOM_ORDER(R.string.random_order);

		public final int nameStringRes;

		private SortOrder(int nameStringRes) {
			this.nameStringRes = nameStringRes;
		}

		/**
		 * Holds the label set by onCreate through setName. It is null until then, and because enum
		 * constants are shared, the last call to setName wins for the whole process.
		 */
		private String name;

		public void setName(String name) {
			this.name = name;
		}

		/**
		 * Maps popular to 1 and others to 0, so the result is -1, 0 or 1 and is positive only when
		 * o2 alone is popular, which sorts o2 first.
		 */
		protected int comparePopularity(ExtraItem o1, ExtraItem o2) {
			int popularity1 = o1.isPopular() ? 1 : 0;
			int popularity2 = o2.isPopular() ? 1 : 0;
			return popularity2 - popularity1;
		}

		@Override
		public String toString() {
			return name;
		}

		/**
		 * Popular items go first: o1 popular and o2 not gives 0 - 1 = -1. MOST_POPULAR then orders
		 * by views, highest first, and MOST_RECENT by date, newest first. RANDOM_ORDER never
		 * reaches here because sortVideos shuffles instead.
		 */
		public int compare(ExtraItem o1, ExtraItem o2) {
			int ret = comparePopularity(o1, o2);

			switch (this) {
			case MOST_POPULAR:
				// Arguments are swapped to sort descending: o1 with 100 views and o2 with 250
				// compares 250 to 100, which is positive, so o2 comes first.
				return ret == 0 ? Integer.valueOf(o2.getViews()).compareTo(o1.getViews()) : ret;
			case MOST_RECENT:
				return ret == 0 ? o2.getDate().compareTo(o1.getDate()) : ret;
			default:
				return 0;
			}
		}
	}

	protected SortOrder[] sortOrders;

	@Override
	protected void initContent() {
		((VideoLibraryApp) getApplication()).cacheViewBackground(rootContainer, R.drawable.users_content_background);
	}

	@Override
	protected void refreshGrid() {
		super.refreshGrid();
		if (gridView != null) {
			gridView.invalidateViews();
		}
	}

	protected List<ExtraItem> videos;

	/**
	 * A SQLiteException is logged and treated like no result. A missing manager, a null result or
	 * an empty result all fall back to the app's extra items, so the grid still has content when
	 * the database has none.
	 */
	protected List<ExtraItem> loadVideos() {
		UsersContentDbManager dbManager = ((VideoLibraryApp) getApplication()).getUsersContentDbManager();
		List<ExtraItem> ret = null;
		if (dbManager != null) {
			try {
				ret = dbManager.queryVideos(false, false);
			} catch (SQLiteException e) {
				Log.e("UsersContentActivity", "Error creating data", e);
			}
		}
		if (ret == null || ret.isEmpty()) {
			return getVideoApp().getExtraItems();
		}
		return ret;
	}

	/**
	 * Builds a new list on every call. With no rewarded unit id the list is empty, so
	 * requestUnlock never finds a ready ad and offers no free unlock.
	 */
	protected List<AbstractAdManager> createAdManagers() {
		List<AbstractAdManager> adManagers = new ArrayList<AbstractAdManager>();
		String placementId = ((VideoLibraryApp) getApplication()).getUsersContentRewardedAdUnitId();
		if (!TextUtils.isEmpty(placementId)) {
			adManagers.add(new AdmobRewardedAdManager(this, placementId));
		}
		return adManagers;
	}

	/**
	 * A saved index outside the sortOrders range falls back to MOST_POPULAR instead of throwing.
	 */
	protected SortOrder currentSortOrder() {
		if (sortOrderIndex >= 0 && sortOrderIndex < sortOrders.length) {
			return sortOrders[sortOrderIndex];
		} else {
			return SortOrder.MOST_POPULAR;
		}
	}

	/**
	 * Tablets get two wider columns and other devices three.
	 */
	protected int columnCount() {
		return isTablet() ? 2 : 3;
	}

	protected Point computeThumbSize() {
		Display display = getWindowManager().getDefaultDisplay();
		// Each cell takes 85% of its column share of the display width. For a 1080 px wide screen
		// and 3 columns this gives 0.85 / 3 * 1080 = 306 px, and the height is 306 * 0.75 = 229.5,
		// truncated to 229.
		int columnWidth = (int) (0.85f / columnCount() * display.getWidth());
		int columnHeight = (int) (columnWidth * 0.75f);

		return new Point(columnWidth, columnHeight);
	}

	/**
	 * Picks the first type that every video matches and hides the toggle, since the other type
	 * would show nothing. An empty list matches EXAMPLE first (0 == 0).
	 */
	protected void detectContentType() {
		for (ContentType type : ContentType.values()) {
			int matches = filterByType(videos, type).size();
			// A type is chosen only if filtering by it keeps every video, so mixed lists leave the
			// toggle visible and keep the current type.
			if (matches == videos.size()) {
				contentType = type;
				toggleLayout.setVisibility(View.GONE);
				break;
			}
		}
	}

	/**
	 * startAdsSession reads this to decide whether to show a banner on phones.
	 */
	protected boolean isToggleHidden() {
		return toggleLayout.getVisibility() == View.GONE;
	}

	/**
	 * NativeExpressAdapter places the native ads; this subclass binds only the video entries
	 * through getNonAdItemView. Each thumbnail view it inflates is recorded, so clearThumbnails
	 * can drop their images when the adapter is replaced or destroyed.
	 */
	protected static class ContentAdapter extends NativeExpressAdapter<ListItem> {
		protected Activity activity;
		protected Point thumbSize;
		protected Bitmap defaultThumb;
		protected Picasso picasso;
		protected Set<YoutubeThumbImageView> thumbnails;
		protected LayoutInflater inflater;

		public ContentAdapter(Activity activity, Point thumbSize, Bitmap defaultThumb, Picasso picasso, List<ListItem> data, NativeAdsConfig adsConfig,
				NativeAdsManager adsManager, NativeAdsComposer adsComposer) {
			super(activity, data, adsConfig, adsManager, adsComposer);
			this.thumbnails = new HashSet<YoutubeThumbImageView>();
			this.activity = activity;
			this.thumbSize = thumbSize;
			this.defaultThumb = defaultThumb;
			this.picasso = picasso;
			this.inflater = LayoutInflater.from(activity);
		}

		public void clearThumbnails() {
			for (YoutubeThumbImageView view : thumbnails) {
				view.setImageDrawable(null);
			}
		}

		protected View bindItemView(int position, ExtraItem video, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View vi = convertView;
			// A view with no ViewHolder tag cannot be reused here, so the item layout is inflated
			// afresh and its holder attached.
			if (vi == null || vi.getTag() == null) {
				vi = inflater.inflate(R.layout.grid_list_item, null);
				YoutubeThumbImageView thumbnail = (YoutubeThumbImageView) vi.findViewById(R.id.item_thumb);
				ImageView icon = (ImageView) vi.findViewById(R.id.item_icon);
				TextView title = (TextView) vi.findViewById(R.id.item_title);
				TextView subtitle = (TextView) vi.findViewById(R.id.item_subtitle);
				TextView views = (TextView) vi.findViewById(R.id.item_views);
				ImageView badge = (ImageView) vi.findViewById(R.id.item_badge);
				View overlay = vi.findViewById(R.id.overlay);
				holder = new ViewHolder(thumbnail, icon, title, subtitle, views, badge, overlay);
				vi.setTag(holder);
				// The set grows only with newly inflated views, so reused views are not added
				// twice.
				thumbnails.add(thumbnail);
			} else {
				holder = (ViewHolder) vi.getTag();
			}
			// Every cell is given the size from computeThumbSize on each bind, including reused
			// views.
			vi.setLayoutParams(new AbsListView.LayoutParams(thumbSize.x, thumbSize.y));
			// The icon follows isVideoLocked on every bind, so invalidating the grid after an
			// unlock switches it to the play icon.
			int iconResId = isVideoLocked(activity, video) ? R.drawable.lock_icon : R.drawable.play_icon;
			holder.icon.setImageResource(iconResId);

			// Strip the trailing app name suffix from the video title
			String title = video.getTitle();
			if (title != null) {
				int index = title.indexOf("- Reverse Movie FX");
				if (index < 0) {
					index = title.indexOf("- Magic Video");
				}
				if (index < 0) {
					index = title.indexOf("- Android App");
				}
				// The cut happens only for index > 0, so a title that starts with a suffix is kept
				// whole. Text before the suffix keeps its trailing space, for example "Clip - ..."
				// becomes "Clip ".
				if (index > 0) {
					title = title.substring(0, index);
				}
			}
			holder.title.setText(title);
			// Title size is 9% of the cell height in pixels, for example 229 * 0.09 = about 20.6
			// px.
			holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, thumbSize.y * 0.09f);
			holder.subtitle.setText(video.getSubtitle());
			holder.views.setText(String.valueOf(video.getViews()));
			boolean popular = video.isPopular();
			// Popular videos show the badge and hide the overlay; all others show the overlay and
			// hide the badge.
			holder.badge.setVisibility(popular ? View.VISIBLE : View.GONE);
			holder.overlay.setVisibility(popular ? View.GONE : View.VISIBLE);

			// The default bitmap is set before the load starts.
			holder.thumbnail.setDefaultThumbBitmap(defaultThumb);
			// A null or empty URL clears the image, so a reused cell does not keep the previous
			// video's thumbnail.
			if (video.getThumbnailUrl() != null && video.getThumbnailUrl().length() > 0) {
				picasso.load(video.getThumbnailUrl()).into(holder.thumbnail);
			} else {
				holder.thumbnail.setImageBitmap(null);
			}

			return vi;
		}

		@Override
		public View getNonAdItemView(ListItem data, int position, View convertView, ViewGroup parent) {
			return bindItemView(position, data.video, convertView, parent);
		}

		protected static class ViewHolder {
			public final YoutubeThumbImageView thumbnail;
			public final ImageView icon;
			public final TextView title;
			public final TextView subtitle;
			public final TextView views;
			public final ImageView badge;
			public final View overlay;

			public ViewHolder(YoutubeThumbImageView thumbnail, ImageView icon, TextView title, TextView subtitle, TextView views, ImageView badge,
					View overlay) {
				this.thumbnail = thumbnail;
				this.icon = icon;
				this.title = title;
				this.subtitle = subtitle;
				this.views = views;
				this.badge = badge;
				this.overlay = overlay;
			}
		}
	}

	/**
	 * Returns whether there was an adapter to release; a null adapter is a no-op, which covers the
	 * first init call.
	 */
	protected boolean destroyAdapter(ContentAdapter adapter) {
		if (adapter != null) {
			adapter.clearThumbnails();
			adapter.destroyAds();
			return true;
		}
		return false;
	}

	/**
	 * Returns a new list that keeps the input order, so a list sorted before filtering stays
	 * sorted.
	 */
	protected List<ExtraItem> filterByType(List<ExtraItem> videos, ContentType type) {
		List<ExtraItem> filtered = new ArrayList<ExtraItem>();

		for (ExtraItem video : videos) {
			if (type.matches(video)) {
				filtered.add(video);
			}
		}

		return filtered;
	}

	/**
	 * Returns 0 before the grid exists.
	 */
	protected int firstVisiblePosition() {
		return gridView != null ? gridView.getFirstVisiblePosition() : 0;
	}

	/**
	 * Shows the first ready ad among the managers, with events logged under "example". Only a
	 * granted reward unlocks the captured video id.
	 */
	protected void showRewardedAd(final String videoId) {
		AdHelper.showFirstAvailableAd(new EventLoggingAdCallback(getApplicationContext(), "example") {
			@Override
			public void onRewardGranted(IAdManager adManager) {
				grantAccess(videoId);
			}
		}, adManagers.toArray(new AbstractAdManager[0]));
	}

	/**
	 * init rebuilds the adapter, which also re-sorts, so with RANDOM_ORDER each type switch
	 * reshuffles the list.
	 */
	protected void updateToggleButtons() {
		exampleButton.setSelected(contentType == ContentType.EXAMPLE);
		trickButton.setSelected(contentType == ContentType.TRICK);
		init();
	}

	/**
	 * With promo text the pro dialog opens instead of any ad offer. Otherwise, when no manager has
	 * an ad ready, title, message and callback stay null and the upgrade dialog is shown without
	 * the free-example offer.
	 */
	protected void requestUnlock(final String videoId) {
		boolean adReady = false;

		if (getVideoApp().hasPromoText()) {
			showProDialogDefault(true, false);
			getVideoApp().sendEvent("opened_prodialog_examplelocked");
		} else {
			for (AbstractAdManager adManager : adManagers) {
				if (adManager.isAdReady()) {
					adReady = true;
					break;
				}
			}
			String title = null;
			String message = null;
			DialogInterface.OnClickListener callback = null;
			if (adReady) {
				title = getString(R.string.popup_free_example_title);
				message = getString(R.string.popup_free_example_text);
				callback = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showRewardedAd(videoId);
					}
				};
			}
			showCustomUpgradeDialog(message, title, callback);
		}

	}

	/**
	 * Sorts the shared videos list in place. The grid shows the new order only after init builds a
	 * new adapter, which refresh triggers; init itself passes false to avoid recursion.
	 */
	protected void sortVideos(boolean refresh) {
		final SortOrder order = currentSortOrder();
		if (order == SortOrder.RANDOM_ORDER) {
			Collections.shuffle(videos);
		} else {
			Collections.sort(videos, new Comparator<ExtraItem>() {
				@Override
				public int compare(ExtraItem o1, ExtraItem o2) {
					return order.compare(o1, o2);
				}
			});
		}

		if (refresh) {
			init();
		}
	}

	/**
	 * Each call re-sorts, filters by contentType, wraps each video in a ListItem and replaces the
	 * adapter, so any change of type or order goes through here.
	 */
	protected void init() {
		sortVideos(false);
		List<ExtraItem> list = filterByType(videos, contentType);
		List<ListItem> items = new ArrayList<ListItem>(list.size());
		for (ExtraItem video : list) {
			items.add(new ListItem(video));
		}
		Point thumbSize = computeThumbSize();
		// The cell size is converted from pixels to dp, so each native ad has the same size as a
		// video cell.
		int adWidthDp = (int) Util.dpFromPx(getApplicationContext(), thumbSize.x), adHeightDp = (int) Util.dpFromPx(getApplicationContext(), thumbSize.y);
		AdSize adSize = new AdSize(adWidthDp, adHeightDp);
		NativeExpressAdapter.NativeAdsConfig adsConfig = new NativeExpressAdapter.NativeAdsConfig(2, 6, adIndexOffset(), adSize,
				getVideoApp().getNativeAdUnitId());
		NativeAdsManager adsManager = getVideoApp().getNativeAdsManager();
		Picasso picasso = getVideoApp().getPicasso();
		// the replaced adapter's ads and thumbnails are released
		destroyAdapter(adapter);
		adapter = new ContentAdapter(this, thumbSize, defaultThumb, picasso, items, adsConfig, adsManager, new NativeAdsComposer());
		gridView.setAdapter(adapter);
	}

	@Override
	protected void startAdsSession() {
		// A banner is requested only when its container exists and either the device is a tablet
		// or the type toggle is hidden.
		if (bannerContainer != null && (isTablet() || isToggleHidden())) {
			String adKey = null;
			if (isAdaptiveBannersEnabled()) {
				adKey = getVideoApp().getUsersContentAdaptiveBannerId();
			}
			// Without an adaptive banner id, because the feature is off or the id is empty, a
			// fixed standard banner is loaded instead.
			if (!TextUtils.isEmpty(adKey)) {
				// The adaptive banner width is the full screen width in dp.
				int width = (int) Util.dpFromPx(this, getResources().getDisplayMetrics().widthPixels);
				loadBannerAdWithListener(adKey, AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, width), bannerContainer, true);
			} else {
				loadBannerAdWithListener(getVideoApp().getUsersContentBannerId(), AdSize.BANNER, bannerContainer, true);
			}
		}

		// Replaced on every call, before super.startAdsSession().
		adManagers = createAdManagers();

		super.startAdsSession();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_YOUTUBE_PLAYER) {
			// Any result other than RESULT_OK from the player falls back to opening the watch URL
			// for the last started video. That id is kept in saved state, so this also works after
			// the activity is recreated.
			if (resultCode != RESULT_OK) {
				openVideoOrWarn(this, lastYoutubeVideoId);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// An IllegalArgumentException or IllegalStateException from the default back handling is
		// logged, and the activity is finished directly instead.
		try {
			super.onBackPressed();
		} catch (IllegalArgumentException ex) {
			Log.e("UsersContentActivity", "onBackPressed exception", ex);
			finish();
		} catch (IllegalStateException ex) {
			Log.e("UsersContentActivity", "onBackPressed exception", ex);
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout and rootContainer are set before super.onCreate so that initContent(),
		// which reads rootContainer, finds it set if it runs during the base class setup.
		setContentView(R.layout.videos_layout_tablet);
		rootContainer = (ViewGroup) findViewById(R.id.root_container);

		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			scrollPosition = savedInstanceState.getInt(KEY_LIST_SCROLL_POSITION, 0);
			sortOrderIndex = savedInstanceState.getInt(KEY_SORT_ORDER_INDEX, 0);
			lastYoutubeVideoId = savedInstanceState.getString(KEY_LAST_YOUTUBE_VIDEO_ID);
			String contentTypeName = savedInstanceState.getString(KEY_CONTENT_TYPE_NAME, "");
			try {
				// valueOf throws for an unknown or empty name, and the catch keeps the EXAMPLE
				// default. detectContentType can still override the restored type later in
				// onCreate.
				contentType = ContentType.valueOf(contentTypeName);
			} catch (Exception e) {
			}
		}

		toggleLayout = (LinearLayout) findViewById(R.id.toggle_layout);
		exampleButton = (TextFitButton) findViewById(R.id.example_toggle_button);
		exampleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the already selected type does nothing, so the adapter is not rebuilt
				// needlessly.
				if (contentType != ContentType.EXAMPLE) {
					contentType = ContentType.EXAMPLE;
					updateToggleButtons();
				}
			}
		});
		trickButton = (TextFitButton) findViewById(R.id.trick_toggle_button);
		trickButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (contentType != ContentType.TRICK) {
					contentType = ContentType.TRICK;
					updateToggleButtons();
				}
			}
		});
		new LabelStyler().applyTo(exampleButton, trickButton);

		sortOrders = SortOrder.values();
		sortSpinner = (Spinner) findViewById(R.id.sort_spinner);
		// Labels are read from string resources here, before the spinner adapter first calls
		// toString.
		for (SortOrder sortOrder : SortOrder.values()) {
			sortOrder.setName(getString(sortOrder.nameStringRes));
		}

		ArrayAdapter<SortOrder> spinnerArrayAdapter = new ArrayAdapter<SortOrder>(this, android.R.layout.simple_spinner_item, sortOrders) {
		};
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Restores the saved sort choice in the spinner.
		sortSpinner.setSelection(sortOrderIndex);
		sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// A selection event for the position already held is ignored, except under
				// RANDOM_ORDER, where it reshuffles.
				if (sortOrderIndex != position || currentSortOrder() == SortOrder.RANDOM_ORDER) {
					sortOrderIndex = position;
					sortVideos(true);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		sortSpinner.setAdapter(spinnerArrayAdapter);

		gridView = (GridView) findViewById(R.id.videos_list);
		gridView.setNumColumns(columnCount());
		Point thumbSize = computeThumbSize();
		// Rows are spaced by 10% of the cell height, for example 229 * 0.1 = 22 px.
		gridView.setVerticalSpacing((int) (thumbSize.y * 0.1f));
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Maps the grid position back to a ListItem; null results and ad entries are
				// ignored.
				ListItem item = adapter.getUserItemFromAdapterItem(parent.getItemAtPosition(position));
				if (item != null && item.hasVideo()) {
					if (isVideoLocked(UsersContentActivity.this, item.video)) {
						requestUnlock(item.video.getVideoId());
					} else if (!isOnline()) {
						Toast.makeText(getApplicationContext(), R.string.preview_no_internetconnection, Toast.LENGTH_SHORT).show();
					} else {
						// Stored before the player starts so onActivityResult can fall back to
						// this video.
						lastYoutubeVideoId = item.video.getVideoId();
						playOnYoutubePlayer(UsersContentActivity.this, lastYoutubeVideoId);
					}
				}
			}
		});
		// Decoded once and shared by every cell as the placeholder; onDestroy recycles it.
		defaultThumb = BitmapFactory.decodeResource(getResources(), R.drawable.thumb_default);
		// The order matters: detectContentType needs the loaded list, and updateToggleButtons
		// calls init, which creates the adapter read on the next lines.
		videos = loadVideos();
		detectContentType();
		updateToggleButtons();
		// The restored position is applied only if the new adapter has that many entries.
		if (scrollPosition < adapter.getCount()) {
			gridView.setSelection(scrollPosition);
		}
		bannerContainer = (LinearLayout) findViewById(R.id.banner_container);
		ExampleVideosContentHelper.loadExamples(this, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the adapter's ads and thumbnails, recycles the placeholder bitmap and destroys
		// each rewarded ad manager.
		destroyAdapter(adapter);
		if (defaultThumb != null) {
			defaultThumb.recycle();
			defaultThumb = null;
		}
		for (AbstractAdManager adManager : adManagers) {
			adManager.onDestroy();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		for (AbstractAdManager adManager : adManagers) {
			adManager.onPause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		for (AbstractAdManager adManager : adManagers) {
			adManager.onResume();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_LAST_YOUTUBE_VIDEO_ID, lastYoutubeVideoId);
		outState.putString(KEY_CONTENT_TYPE_NAME, contentType.name());
		// Saves the grid's current first visible position rather than the restored scrollPosition
		// field.
		outState.putInt(KEY_LIST_SCROLL_POSITION, firstVisiblePosition());
		outState.putInt(KEY_SORT_ORDER_INDEX, sortOrderIndex);
	}

	/**
	 * A video is locked only if it is premium and none of three unlocks applies: the full version,
	 * all examples unlocked, or this video unlocked by id.
	 */
	protected static boolean isVideoLocked(Context context, ExtraItem video) {
		return video.isPremium() && !UsageStore.isFullVersion(context) && !UsageStore.areExamplesUnlocked(context)
				&& !UsageStore.isExampleUnlocked(context, video.getVideoId());
	}

	/**
	 * Returns true only when the view intent resolves and starts. A SecurityException shows a
	 * toast and returns false, so openVideoOrWarn then shows its own toast as well.
	 */
	private static boolean openInYoutube(Activity activity, String videoId) {
		String baseUri = "http://www.youtube.com/watch?v=";
		Uri videoUri = Uri.parse(baseUri + videoId);
		Intent openUriIntent = new Intent(Intent.ACTION_VIEW, videoUri);
		if (ShareHelper.canResolveActivity(activity, openUriIntent)) {
			try {
				activity.startActivity(openUriIntent);
				return true;
			} catch (SecurityException ex) {
				Toast.makeText(activity, R.string.cannot_open_link, Toast.LENGTH_SHORT).show();
			}
		}
		return false;
	}

	@Override
	protected void onDataRefreshed(boolean success, boolean wasInitial) {
		super.onDataRefreshed(success, wasInitial);
		// Invalidation is posted to the UI thread, so it works whichever thread reports the
		// refresh.
		runOnUiThread(new Runnable() {
			public void run() {
				if (gridView != null) {
					gridView.invalidateViews();
				}
			}
		});
	}

	/**
	 * Stores the unlock for this id, then invalidates the grid so isVideoLocked is checked again
	 * and the cell shows the play icon.
	 */
	protected void grantAccess(String videoId) {
		UsageStore.setExampleUnlocked(this, videoId, true);
		Toast.makeText(this.getApplicationContext(), R.string.example_unlocked, Toast.LENGTH_SHORT).show();
		if (gridView != null) {
			gridView.invalidateViews();
		}
	}

	private static void openVideoOrWarn(Activity activity, String videoId) {
		// A null id skips the attempt and goes straight to the warning.
		boolean opened = (videoId != null) && openInYoutube(activity, videoId);
		if (!opened) {
			Toast.makeText(activity, R.string.failed_to_browse_or_need_internet_browse, Toast.LENGTH_LONG).show();
		}
	}

	// Starts the YouTube app's standalone player, falling back to opening the video URL
	public static void playOnYoutubePlayer(Activity activity, String videoId) {
		String developerKey = ((VideoLibraryApp) (activity.getApplication())).getYoutubeDeveloperKey();

		String videoIdLabel = "video_id";
		String developerLabel = "developer_key";
		String appPackageName = "app_package";
		String appVersionName = "app_version";
		String autoplayLabel = "autoplay";
		String lightboxModeLabel = "lightbox_mode";
		String startTimeLabel = "start_time_millis";

		// Both checks throw before any intent is built, so a null id or key never reaches the
		// player.
		if (videoId == null) {
			throw new NullPointerException("The videoId cannot be null");
		}
		if (developerKey == null) {
			throw new NullPointerException("The developerKey cannot be null");
		}

		// The player is started through its action string, with the video id, the caller's package
		// and app version as extras.
		Intent intent = new Intent("com.google.android.youtube.api.StandalonePlayerActivity.START").putExtra(videoIdLabel, videoId);
		intent.putExtra(appPackageName, activity.getPackageName());
		intent.putExtra(appVersionName, com.google.android.youtube.player.internal.c.c(activity));

		String version = "1.2.2";

		intent.putExtra("client_library_version", version).putExtra(developerLabel, developerKey).putExtra(autoplayLabel, true)
				.putExtra(lightboxModeLabel, false);
		intent.putExtra(startTimeLabel, 0);
		// True when the window is not fullscreen, that is, when FLAG_FULLSCREEN is not set in the
		// window flags.
		boolean windowHasStatusBar = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0;
		intent.putExtra("window_has_status_bar", windowHasStatusBar);

		// If no activity handles the player intent, the watch URL is tried instead, and a toast
		// appears if that fails too.
		if (ShareHelper.canResolveActivity(activity, intent)) {
			activity.startActivityForResult(intent, REQUEST_YOUTUBE_PLAYER);
		} else {
			openVideoOrWarn(activity, videoId);
		}
	}

	/**
	 * Passed to NativeAdsConfig in init; returns 0 here, and subclasses can override it.
	 */
	protected int adIndexOffset() {
		return 0;
	}
}
